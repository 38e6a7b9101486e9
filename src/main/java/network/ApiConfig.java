/*
 * Static accessors with no state of their own. getBaseUrl reads ServerConfig on every call, so a
 * property set later takes effect at once.
 */
package network;

/** Settings of ApiClient; the base URL is ServerConfig's. */
public final class ApiConfig {
  private ApiConfig() {}

  public static String getBaseUrl() {
    return ServerConfig.getBaseUrl();
  }

  /** Certificates and host names are checked as usual. */
  public static boolean useDefaultSslSocketFactory() {
    return false;
  }
}

/*
 * Reads the base URL from a JVM system property on every call. A System.setProperty made before a
 * request is therefore picked up, and an unset property yields getBaseUrl's default.
 */
package network;

/**
 * The app server's base URL, ending in "/". A setting: the system property "app.server.url"; the
 * start and the tests point it at the local stand-in.
 */
public final class ServerConfig {
  public static final String PROPERTY = "app.server.url";

  private ServerConfig() {}

  public static String getBaseUrl() {
    return System.getProperty(PROPERTY, "");
  }
}

/*
 * Null guard that throws NullPointerException carrying the caller's message. Unlike a returning
 * check, it yields nothing.
 */
package utils;

public final class ArgumentChecks {

  private ArgumentChecks() {}

  public static void checkNotNull(Object value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
  }
}

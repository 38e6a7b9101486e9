/*
 * Static holder written by setup. Each call replaces the stored Context.
 */
package utils;

import android.content.Context;

/** Holds the application context the ads SDK was set up with. */
public final class ContextUtils {

  private static Context context;

  private ContextUtils() {}

  public static void setup(Context context) {
    ContextUtils.context = context;
  }
}

/*
 * Eagerly created singleton that stores the Context passed to initialize. Each later call replaces
 * the one stored before.
 */
package core;

import android.content.Context;

public final class TrackerRegistry {

  private static final TrackerRegistry INSTANCE = new TrackerRegistry();

  private Context context;

  private TrackerRegistry() {}

  public static TrackerRegistry getInstance() {
    return INSTANCE;
  }

  public void initialize(Context context) {
    this.context = context;
  }
}

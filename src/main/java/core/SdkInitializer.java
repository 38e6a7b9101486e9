/*
 * Eagerly created singleton that stores the Context passed to initialize. Each later call replaces
 * the one stored before.
 */
package core;

import android.content.Context;

public final class SdkInitializer {

  private static final SdkInitializer INSTANCE = new SdkInitializer();

  private Context context;

  private SdkInitializer() {}

  public static SdkInitializer getInstance() {
    return INSTANCE;
  }

  public void initialize(Context context) {
    this.context = context;
  }
}

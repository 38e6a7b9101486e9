/*
 * Eagerly created singleton that stores the Context passed to register. Each later call replaces
 * the one stored before.
 */
package core;

import android.content.Context;

public final class ServiceRegistry {

  private static final ServiceRegistry INSTANCE = new ServiceRegistry();

  private Context context;

  private ServiceRegistry() {}

  public static ServiceRegistry getInstance() {
    return INSTANCE;
  }

  public void register(Context context) {
    this.context = context;
  }
}

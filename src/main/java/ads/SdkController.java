/*
 * Holds one enabled flag that the first init call turns on, then starts the core initializer,
 * service registry, context utilities and tracker registry, in that order, with the context it was
 * given.
 */
package ads;

import core.SdkInitializer;
import core.ServiceRegistry;
import core.TrackerRegistry;

import android.content.Context;

import utils.ArgumentChecks;
import utils.ContextUtils;

public class SdkController {

  private boolean enabled;

  private void validateContext(Context context) {
    ArgumentChecks.checkNotNull(context, "Application Context cannot be null");
  }

  String getVersion() {
    return "1.3.16-Mopub";
  }

  void init(Context context) {
    validateContext(context);
    // The flag is set before the collaborators start, so every later init call skips straight past
    // them and returns.
    if (!isEnabled()) {
      setEnabled(true);
      SdkInitializer.getInstance().initialize(context);
      ServiceRegistry.getInstance().register(context);
      ContextUtils.setup(context);
      TrackerRegistry.getInstance().initialize(context);
    }
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  boolean isEnabled() {
    return enabled;
  }
}

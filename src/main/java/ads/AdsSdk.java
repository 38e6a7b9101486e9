package ads;

import android.content.Context;

public final class AdsSdk {

  private static SdkController controller = new SdkController();

  //initialize the sdk
  public static void init(Context context) {
    // Only the application context reaches the controller; a null one fails its null check.
    controller.init(context.getApplicationContext());
  }

  //report our version
  public static String getVersion() {
    return controller.getVersion();
  }

  //are we enabled?
  public static boolean isEnabled() {
    return controller.isEnabled();
  }
}

// Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (not served): initialisation
// completes on the next main-loop turn.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
  private MobileAds() {}

  /**
   * Initializes nothing; only posts completion to the main thread.
   */
  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    new Handler(Looper.getMainLooper())
        .post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
  }
}

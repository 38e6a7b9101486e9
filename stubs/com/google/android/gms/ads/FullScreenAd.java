// Stand-in for the Google Mobile Ads SDK (not served): what the stand-in's interstitial, app-open and
// rewarded ads share (not an SDK class). show() reports "showed" at once and "dismissed" on the next
// main-loop turn, as if the user closed the ad; an ad shows once.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
  private FullScreenContentCallback callback;
  private boolean shown;

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  protected void present(Runnable whileOpen) {
    if (shown) return;
    shown = true;
    FullScreenContentCallback cb = callback;
    if (cb != null) cb.onAdShowedFullScreenContent();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (whileOpen != null) whileOpen.run();
      if (cb != null) cb.onAdDismissedFullScreenContent();
    });
  }
}

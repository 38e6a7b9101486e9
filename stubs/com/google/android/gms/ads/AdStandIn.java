// Stand-in for the Google Mobile Ads SDK (not served): this class is the stand-in's own switch, not an SDK
// class. Every load is answered on the main thread with an ad, or with a LoadAdError while failLoads is set.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdStandIn {
  public static volatile boolean failLoads;

  private AdStandIn() {}

  public static <T> void answer(AdLoadCallback<T> callback, T ad) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (failLoads) callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
      else callback.onAdLoaded(ad);
    });
  }
}

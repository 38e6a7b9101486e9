// Stand-in for com.google.android.gms.ads.AdLoader of the Google Mobile Ads SDK (not served): loadAds hands
// each requested native ad to the listener on the main thread (none while AdStandIn.failLoads is set).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
  private final NativeAd.OnNativeAdLoadedListener listener;
  private int pending;

  private AdLoader(NativeAd.OnNativeAdLoadedListener listener) {
    this.listener = listener;
  }

  public boolean isLoading() {
    return pending > 0;
  }

  /**
   * Makes no request, unlike the SDK: posts maxNumberOfAds made-up ads to the main thread, or none
   * while AdStandIn.failLoads is set.
   */
  public void loadAds(AdRequest request, int maxNumberOfAds) {
    if (AdStandIn.failLoads) return;
    Handler main = new Handler(Looper.getMainLooper());
    pending += maxNumberOfAds;
    for (int i = 1; i <= maxNumberOfAds; i++) {
      NativeAd ad = new NativeAd("Test Ad " + i);
      main.post(() -> {
        pending--;
        listener.onNativeAdLoaded(ad);
      });
    }
  }

  public static final class Builder {
    private NativeAd.OnNativeAdLoadedListener listener;

    public Builder(Context context, String adUnitId) {}

    public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
      this.listener = listener;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(listener);
    }
  }
}

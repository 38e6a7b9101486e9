// Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (not served).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** An anchored adaptive banner: the given width (dp), a height of about a 15th of it, 50..90 dp. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width, Math.max(50, Math.min(90, width / 15)));
  }

  public int getWidth() { return width; }

  public int getHeight() { return height; }
}

// Stand-in for com.google.android.gms.ads.nativead.NativeAd of the Google Mobile Ads SDK (not served): a text
// ad (headline, body, call to action) with no images.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.MediaContent;
import java.util.Collections;
import java.util.List;

public class NativeAd {
  private final String headline;

  public NativeAd(String headline) {
    this.headline = headline;
  }

  public String getHeadline() { return headline; }

  /**
   * Body and "Open" action are fixed here; icon, images and media are always absent.
   */
  public String getBody() { return "An ad served by the stand-in."; }

  public String getCallToAction() { return "Open"; }

  public Image getIcon() { return null; }

  public List<Image> getImages() { return Collections.emptyList(); }

  public MediaContent getMediaContent() { return null; }

  public abstract static class Image {
    public abstract Drawable getDrawable();
  }

  public interface OnNativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd nativeAd);
  }
}

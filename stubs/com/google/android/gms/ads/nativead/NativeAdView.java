// Stand-in for com.google.android.gms.ads.nativead.NativeAdView of the Google Mobile Ads SDK (not served): a
// FrameLayout holding the asset views registered with it.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
  private AdChoicesView adChoicesView;
  private View iconView, headlineView, bodyView, starRatingView, callToActionView, imageView;
  private NativeAd nativeAd;

  public NativeAdView(Context context) {
    super(context);
  }

  public NativeAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdChoicesView getAdChoicesView() { return adChoicesView; }

  public void setAdChoicesView(AdChoicesView v) { adChoicesView = v; }

  public View getIconView() { return iconView; }

  public void setIconView(View v) { iconView = v; }

  public View getHeadlineView() { return headlineView; }

  public void setHeadlineView(View v) { headlineView = v; }

  public View getBodyView() { return bodyView; }

  public void setBodyView(View v) { bodyView = v; }

  public View getStarRatingView() { return starRatingView; }

  public void setStarRatingView(View v) { starRatingView = v; }

  public View getCallToActionView() { return callToActionView; }

  public void setCallToActionView(View v) { callToActionView = v; }

  public View getImageView() { return imageView; }

  public void setImageView(View v) { imageView = v; }

  /**
   * Only stores the ad; the SDK also registers the asset views to track clicks and impressions.
   */
  public void setNativeAd(NativeAd ad) { nativeAd = ad; }
}

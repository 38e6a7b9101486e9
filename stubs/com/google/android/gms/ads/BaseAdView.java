// Stand-in for com.google.android.gms.ads.BaseAdView of the Google Mobile Ads SDK (not served): a banner view
// that shows a labelled test banner of its size once loadAd is called (nothing while loads fail).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class BaseAdView extends ViewGroup {
  private AdSize adSize;
  private String adUnitId;
  private final TextView banner;

  protected BaseAdView(Context context) {
    super(context);
    banner = new TextView(context);
    banner.setGravity(Gravity.CENTER);
    banner.setBackgroundColor(Color.LTGRAY);
    banner.setTextColor(Color.BLACK);
  }

  public void setAdSize(AdSize adSize) { this.adSize = adSize; }

  public AdSize getAdSize() { return adSize; }

  public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

  public String getAdUnitId() { return adUnitId; }

  /**
   * Fetches nothing: shows a local grey "Test Ad" label, and a failing load just empties the view
   * and reports nothing.
   */
  public void loadAd(AdRequest request) {
    post(() -> {
      removeAllViews();
      if (AdStandIn.failLoads) return;
      banner.setText("Test Ad");
      addView(banner);
      requestLayout();
    });
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    float density = getResources().getDisplayMetrics().density;
    int w = adSize == null ? 0 : (int) (adSize.getWidth() * density);
    int h = getChildCount() == 0 || adSize == null ? 0 : (int) (adSize.getHeight() * density);
    w = resolveSize(w, widthSpec);
    if (getChildCount() > 0)
      banner.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (getChildCount() > 0) banner.layout(0, 0, r - l, b - t);
  }
}

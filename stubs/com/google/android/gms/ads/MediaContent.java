// Stand-in for com.google.android.gms.ads.MediaContent of the Google Mobile Ads SDK (not served).
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
  Drawable getMainImage();
}

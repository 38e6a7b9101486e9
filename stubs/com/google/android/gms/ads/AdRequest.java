// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (not served).
package com.google.android.gms.ads;

public class AdRequest {
  public static final class Builder {
    public AdRequest build() { return new AdRequest(); }
  }
}

// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of the Google Mobile Ads SDK.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}

// Stand-in for com.google.android.gms.internal.measurement.v2_2, the measurement SDK's client factory as
// AnalyticsImpl names it: u(context, origin, appId, appIdOrigin, params) gives the client, r() its
// measurement service. The collecting is handed on to Firebase Analytics 21.3.0 (served): the params'
// "dataCollectionDefaultEnabled" and each later switch set its analytics collection.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import measurement.MeasurementService;

public final class v2_2 {
  private final MeasurementService service;

  private v2_2(MeasurementService service) {
    this.service = service;
  }

  public static v2_2 u(Context context, String origin, String appId, String appIdOrigin, Bundle params) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    boolean enabled = params == null || params.getBoolean("dataCollectionDefaultEnabled", true);
    if (params != null && params.containsKey("dataCollectionDefaultEnabled")) {
      analytics.setAnalyticsCollectionEnabled(enabled);
    }
    return new v2_2(new MeasurementService(enabled, analytics::setAnalyticsCollectionEnabled));
  }

  public MeasurementService r() {
    return service;
  }
}

// Stand-in for com.google.android.ump.ConsentInformation of Google's UMP SDK (not served).
package com.google.android.ump;

import android.app.Activity;

/**
 * Unlike the UMP SDK's ConsentInformation, this stub interface declares no reset() method.
 */
public interface ConsentInformation {
  void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
      OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

  boolean canRequestAds();

  int getConsentStatus();

  boolean isConsentFormAvailable();

  PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

  @interface ConsentStatus {
    int UNKNOWN = 0;
    int NOT_REQUIRED = 1;
    int REQUIRED = 2;
    int OBTAINED = 3;
  }

  enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

  interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }
}

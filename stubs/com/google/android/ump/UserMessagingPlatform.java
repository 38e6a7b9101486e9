// Stand-in for com.google.android.ump.UserMessagingPlatform of Google's UMP SDK (not served): the user is in a
// region where consent is not required, ads may be requested, no privacy options are needed, and every
// form call completes at once with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
  private static final ConsentInformation INFO = new ConsentInformation() {
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
        OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
      // Succeeds at once on the caller's thread and never fails; the SDK first asks its server.
      onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() { return true; }

    public int getConsentStatus() { return ConsentStatus.NOT_REQUIRED; }

    public boolean isConsentFormAvailable() { return false; }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
      return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
  };

  private UserMessagingPlatform() {}

  public static ConsentInformation getConsentInformation(Context context) {
    return INFO;
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity,
      ConsentForm.OnConsentFormDismissedListener listener) {
    // Shows no form; reports dismissal at once.
    listener.onConsentFormDismissed(null);
  }

  public static void showPrivacyOptionsForm(Activity activity,
      ConsentForm.OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(null);
  }
}

/*
 * Wraps UMP consent state for the app. requestConsent refreshes the state and chains into
 * showConsentForm, which shows a form only when UMP says one is required. Every path, failures
 * included, ends in a call to onDone. The query methods read the state cached by the last
 * completed update.
 */
package app.messaging.sms;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import kotlin.jvm.functions.Function0;

/** Ad consent over Google's UMP API. Each callback runs once the step ends, with or without error. */
public final class ConsentManager {
  private final ConsentInformation consentInformation;

  public ConsentManager(Context context) {
    consentInformation = UserMessagingPlatform.getConsentInformation(context);
  }

  /** Updates the consent state, then shows the consent form if one is required. */
  public void requestConsent(Activity activity, Function0<?> onDone) {
    // The update is built with default request parameters.
    consentInformation.requestConsentInfoUpdate(activity,
        new ConsentRequestParameters.Builder().build(),
        () -> showConsentForm(activity, onDone),
        error -> onDone.invoke());
  }

  public boolean hasConsent() {
    return consentInformation.canRequestAds();
  }

  public boolean isConsentRequired() {
    return consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
  }

  public boolean canShowConsentForm() {
    return isConsentRequired() && consentInformation.isConsentFormAvailable();
  }

  public void showConsentForm(Activity activity, Function0<?> onDone) {
    // The error argument is ignored; onDone runs whether the form was shown, skipped or failed.
    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> onDone.invoke());
  }

  /** Shows the privacy options form (ad preferences). */
  public void showPrivacyOptionsForm(Activity activity, Function0<?> onDone) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> onDone.invoke());
  }

  /** Whether the privacy options (ad preferences) must be offered. */
  public boolean isPrivacyOptionsRequired() {
    return consentInformation.getPrivacyOptionsRequirementStatus()
        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
  }
}

package com.evtavia.schedule.android.activities;

import app.AdsApplication;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import app.messaging.sms.AdEventLogger;

// Runs after the consent request has completed
final class ConsentCheckTask extends Lambda<Unit> implements Function0<Unit> {

    final AdEventLogger eventLogger;
    final SplashActivity activity;

    ConsentCheckTask(AdEventLogger eventLogger, SplashActivity activity) {
        super(0);
        this.eventLogger = eventLogger;
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        // Consent handling runs when this callback is invoked.
        checkConsentAndShowAd();
        return Unit.INSTANCE;
    }

    public final void checkConsentAndShowAd() {
        // Without consent the ad is skipped and navigation follows at once. With consent the ad
        // step waits until AdsApplication is initialized.
        if (eventLogger.hasConsent()) {
            final SplashActivity splashActivity = activity;
            AdsApplication.getInstance().runWhenInitialized(() -> showAdThenContinue(splashActivity));
        } else {
            SplashActivity.proceedToNext(activity);
        }
    }

    private static final void showAdThenContinue(SplashActivity activity) {
        SplashActivity.showAdOrContinue(activity);
    }
}

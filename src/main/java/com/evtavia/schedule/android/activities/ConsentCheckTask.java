package com.evtavia.schedule.android.activities;

import app.AdsApplication;

import ha.s_2;

import sa.a_2;

import ta.h_2;

import app.messaging.sms.AdEventLogger;

// Runs after the consent request has completed
final class ConsentCheckTask extends h_2 implements a_2<s_2> {

    final AdEventLogger eventLogger;
    final SplashActivity activity;

    ConsentCheckTask(AdEventLogger eventLogger, SplashActivity activity) {
        super(0);
        this.eventLogger = eventLogger;
        this.activity = activity;
    }

    @Override
    public s_2 a() {
        // Consent handling runs when this callback is invoked.
        checkConsentAndShowAd();
        return s_2.a;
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

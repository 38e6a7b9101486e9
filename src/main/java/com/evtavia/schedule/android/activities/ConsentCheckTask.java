/*
 * Decides how splash startup continues once a consent request finishes: with consent it waits for
 * the ad application to initialise and then lets SplashActivity show an ad or move on, and without
 * consent it skips ads and navigates straight away.
 */
package com.evtavia.schedule.android.activities;

import app.AdsApplication;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import app.messaging.sms.ConsentManager;

// Runs after the consent request has completed
final class ConsentCheckTask extends Lambda<Unit> implements Function0<Unit> {

    final ConsentManager consentManager;
    final SplashActivity activity;

    ConsentCheckTask(ConsentManager consentManager, SplashActivity activity) {
        // Kotlin's Lambda base class takes the function's arity, which is zero for a Function0.
        super(0);
        this.consentManager = consentManager;
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        checkConsentAndShowAd();
        return Unit.INSTANCE;
    }

    public final void checkConsentAndShowAd() {
        if (consentManager.hasConsent()) {
            AdsApplication.getInstance().runWhenInitialized(() -> showAdThenContinue(activity));
        } else {
            SplashActivity.proceedToNext(activity);
        }
    }

    private static final void showAdThenContinue(SplashActivity activity) {
        SplashActivity.showAdOrContinue(activity);
    }
}

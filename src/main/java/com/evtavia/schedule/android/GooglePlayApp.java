/*
 * Application subclass that creates the consent and billing helpers at startup and then starts the
 * Mobile Ads SDK. Until the SDK reports completion, runWhenInitialized queues work. The completion
 * callback sets the initialized flag, runs the queue in order and loads a native ad.
 * onPurchasesFetched turns the fetched purchases into both the stored ad state and the observed ad
 * state.
 */
package com.evtavia.schedule.android;

import app.AdsApplication;
import app.messaging.sms.ConsentManager;
import app.messaging.sms.Prefs;

import billing.BillingManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

/** The Application: consent, billing and the ads SDK; work queued until the SDK is ready. */
public class GooglePlayApp extends AdsApplication {
  private final List<Runnable> pending = new ArrayList<>();

  @Override
  public void onCreate() {
    super.onCreate();
    consentManager = new ConsentManager(this);
    dialogHelper = new BillingManager();
    MobileAds.initialize(this, status -> onAdsInitialized());
  }

  private void onAdsInitialized() {
    initialized = true;
    // The loop runs over a snapshot and the queue is emptied first, so nothing queued runs twice
    // and the loop isn't disturbed if a runnable touches pending.
    List<Runnable> queued = new ArrayList<>(pending);
    pending.clear();
    for (Runnable runnable : queued) runnable.run();
    loadNativeAd();
  }

  @Override
  public void runWhenInitialized(Runnable runnable) {
    if (initialized) runnable.run();
    else pending.add(runnable);
  }

  /** The lifetime "remove_ads" purchase among the verified ones sets ads_removed; none clears it. */
  public void onPurchasesFetched(List<Purchase> purchases) {
    boolean removed = false;
    // An OR over all purchases: one remove_ads match is enough, and an empty list leaves the value
    // false.
    for (Purchase purchase : purchases) removed |= dialogHelper.hasRemoveAds(purchase);
    Prefs.getInstance().putBoolean("ads_removed", removed);
    // postValue hands the value to the main thread, so this works even when purchases arrive on a
    // background thread.
    adsEnabledState.postValue(removed);
  }
}

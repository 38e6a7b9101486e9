/*
 * Adds rewarded ads to BaseActivity. loadRewardedAd either shows an ad that has already loaded or
 * starts one load at a time, with the inherited pendingAction flag blocking duplicates. A loaded
 * ad is kept in rewardedAd until it is shown. It is cleared when shown, so each ad plays once.
 */
package com.evtavia.schedule.android.activities;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import app.AdsApplication;

import com.evtavia.schedule.android.R;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import kotlin.jvm.internal.Intrinsics;

public final class FlavourMainActivity extends BaseActivity {
    private RewardedAd rewardedAd;

    /**
     * Static setter used by the anonymous callbacks below to change this activity's field.
     */
    public static final void setRewardedAd(FlavourMainActivity activity, RewardedAd ad) {
        activity.rewardedAd = ad;
    }

    /**
     * Stores the reward amount in the shared BaseActivity.removedAdsCount.
     */
    private static final void storeRewardAmount(RewardItem rewardItem) {
        Intrinsics.checkNotNullParameter(rewardItem, "rewardItem");
        BaseActivity.removedAdsCount = rewardItem.getAmount();
    }

    @Override
    public void showRewardedAd() {
        RewardedAd ad = rewardedAd;
        if (ad != null) {
            // Showing the ad clears the cached ad and zeroes removedAdsCount, so only the reward
            // callback of this showing sets a new count. Dismissal then calls
            // checkRemoveAdsPurchase.
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdDismissedFullScreenContent() {
                    checkRemoveAdsPurchase();
                }

                public void onAdShowedFullScreenContent() {
                    FlavourMainActivity.setRewardedAd(FlavourMainActivity.this, null);
                    BaseActivity.removedAdsCount = 0;
                }
            });
            ad.show(this, rewardItem -> storeRewardAmount(rewardItem));
        }
    }

    public void showAdsConsent() {
        purchasedLifetime = true;
        AdsApplication.getInstance().dialogHelper.show(this);
    }

    /**
     * Loading does not show the ad: a successful load only caches it and calls
     * closeRemoveAdsDialog, so a later call to this method shows it. A call made while a load is
     * pending does nothing.
     */
    public void loadRewardedAd() {
        if (rewardedAd != null) {
            showRewardedAd();
        } else if (!pendingAction) {
            pendingAction = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            Intrinsics.checkNotNullExpressionValue(adRequest, "Builder().build()");
            RewardedAd.load(this, getString(R.string.rewarded_ads_id), adRequest, new RewardedAdLoadCallback() {
                public void onAdFailedToLoad(LoadAdError loadError) {
                    Intrinsics.checkNotNullParameter(loadError, "loadError");
                    FlavourMainActivity.setRewardedAd(FlavourMainActivity.this, null);
                    pendingAction = false;
                    refreshRemoveAdsDialog();
                }

                public void onAdLoaded(RewardedAd ad) {
                    Intrinsics.checkNotNullParameter(ad, "ad");
                    FlavourMainActivity.setRewardedAd(FlavourMainActivity.this, ad);
                    pendingAction = false;
                    closeRemoveAdsDialog();
                }
            });
        }
    }
}

package com.evtavia.schedule.android.activities;

import a5.k_2;
import a5.l_2;

import app.AdsApplication;

import com.evtavia.schedule.android.R;

import r5.b_2;

import ta.g_2;

public final class FlavourMainActivity extends BaseMainActivity {
    private r5.c_2 rewardedAd;

    public static final void setRewardedAd(FlavourMainActivity activity, r5.c_2 ad) {
        activity.rewardedAd = ad;
    }

    private static final void storeRewardAmount(b_2 rewardItem) {
        g_2.e(rewardItem, "rewardItem");
        BaseMainActivity.rewardAmount = rewardItem.getAmount();
    }

    @Override
    public void showRewardedAd() {
        r5.c_2 ad = rewardedAd;
        if (ad != null) {
            ad.c(new k_2() {
                public void b() {
                    onRewardedAdDismissed();
                }

                public void e() {
                    FlavourMainActivity.setRewardedAd(FlavourMainActivity.this, null);
                    BaseMainActivity.rewardAmount = 0;
                }
            });
            ad.d(this, rewardItem -> storeRewardAmount(rewardItem));
        }
    }

    public void showAdsConsent() {
        dialogShown = true;
        AdsApplication.getInstance().dialogHelper.show(this);
    }

    public void loadRewardedAd() {
        if (rewardedAd != null) {
            showRewardedAd();
        } else if (!rewardedAdLoading) {
            rewardedAdLoading = true;
            a5.f_2 adRequest = new a5.f_2.a_2().c();
            g_2.d(adRequest, "Builder().build()");
            r5.c_2.b(this, getString(R.string.rewarded_ads_id), adRequest, new r5.d_2() {
                public void a(l_2 loadError) {
                    g_2.e(loadError, "loadError");
                    FlavourMainActivity.setRewardedAd(FlavourMainActivity.this, null);
                    rewardedAdLoading = false;
                    onRewardedAdFailedToLoad();
                }

                public void b(r5.c_2 ad) {
                    g_2.e(ad, "ad");
                    FlavourMainActivity.setRewardedAd(FlavourMainActivity.this, ad);
                    rewardedAdLoading = false;
                    onRewardedAdLoaded();
                }
            });
        }
    }
}

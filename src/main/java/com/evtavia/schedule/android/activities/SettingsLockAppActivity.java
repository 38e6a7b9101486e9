/*
 * Shows the app lock settings with a banner ad and, on leaving, at most one interstitial ad.
 * onCreate preloads the interstitial; a back press shows it if it is ready and ads are not
 * removed, and the actual exit happens when the ad is closed.
 */
package com.evtavia.schedule.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.AdsApplication;

import com.evtavia.schedule.android.R;

import ads.AdCallback;

import app.screens.AppLockSettingsFragment;

public class SettingsLockAppActivity extends AppCompatActivity {

    private AdsApplication adsManager;

    @Override
    public void onBackPressed() {
        // Show the interstitial once; leaving happens when it is closed
        if (!AdsApplication.areAdsRemoved() && adsManager != null && adsManager.isInterstitialLoaded()) {
            adsManager.showInterstitialAd(this, new AdCallback() {
                @Override
                public void onAdClosed() {
                    SettingsLockAppActivity.this.onBackPressed();
                }
            });
            // Clearing the field makes the second onBackPressed call, from onAdClosed, skip the ad
            // branch and leave the screen.
            adsManager = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_lock_app);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AppLockSettingsFragment()).commit();
        }

        adsManager = AdsApplication.getInstance();
        adsManager.loadBannerAd(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
        adsManager.preloadInterstitialAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every item is consumed; only the up button acts, by running the back handling above.
        return true;
    }

}

/*
 * Hosts the preference screens: a root SettingsFragment tagged "default_settings", and for each
 * nested PreferenceScreen a further SettingsFragment added on top and put on the back stack under
 * its key. Back from the cookies screen pops it and restores the activity title.
 */
package com.evtavia.schedule.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.AdsApplication;

import com.evtavia.schedule.android.R;

import app.screens.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the cookies subscreen is handled here, because it is the only one whose title is
        // changed on entry.
        final Fragment fragment = fragmentManager.findFragmentByTag("cookies_settings");
        if (fragment != null && fragment.isVisible()) {
            fragmentManager.popBackStack();
            setTitle(R.string.settings);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // After recreation the fragment manager restores its fragments itself, so the root is
        // added only on first start.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("default_settings");
            if (fragment == null) {
                fragment = new SettingsFragment();
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "default_settings").commit();
        }

        AdsApplication ads = AdsApplication.getInstance();
        ads.loadBannerAd(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no item is passed on to other handlers.
        return true;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Bundle args = new Bundle();
        // ARG_PREFERENCE_ROOT makes the new fragment show the chosen subscreen instead of the
        // root.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());

        String key = pref.getKey();
        if (key.equals("cookies_settings")) {
            setTitle(R.string.cookies_settings);
        }

        Fragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        // The key is both the fragment tag and the back stack name, which is how onBackPressed
        // finds "cookies_settings"; add keeps the root fragment underneath.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, key).addToBackStack(key).commit();
        return true;
    }

}

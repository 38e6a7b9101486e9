/*
 * Runs the first-run setup in one fragment container: the default SMS step, then the privacy step,
 * then the main screen. The privacy step comes first when the app already is the default SMS app.
 * showFragment selects a step by the fragment class name, and openMainScreen ends the setup.
 */
package com.evtavia.schedule.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evtavia.schedule.android.R;

import app.screens.AcceptPrivacyFragment;
import app.screens.DefaultSmsFragment;

import app.camera.SmsProvider;

public class SetupAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_app);

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The status bar colour can only be set from Lollipop on, and drawing the system bar
        // backgrounds is required for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor("#198bd2"));
        }

        Class<?> cls = DefaultSmsFragment.class;
        if (SmsProvider.isDefaultSmsApp(this)) {
            cls = AcceptPrivacyFragment.class;
        }

        showFragment(cls.getName());
    }

    public void showFragment(final String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction;

        Fragment fragment;
        if (tag.equals(DefaultSmsFragment.class.getName())) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new DefaultSmsFragment();
        } else if (tag.equals(AcceptPrivacyFragment.class.getName())) {
            // Only the privacy step fades in over the previous fragment.
            fragmentTransaction = fragmentManager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            fragment = new AcceptPrivacyFragment();
        } else {
            return;
        }

        fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
    }

    public void openMainScreen() {
        startActivity(new Intent(this, FlavourMainActivity.class));
        // Finishing removes setup from the task, so back from the main screen does not return
        // here.
        finish();
    }

}

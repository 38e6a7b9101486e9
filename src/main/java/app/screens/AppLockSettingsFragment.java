/*
 * Runs the app-lock preference screen: a PIN switch, a switch that records invalid PIN attempts
 * with the camera, and an entry that lists recorded attempts. Turning the PIN switch either way
 * opens PinActivity. onActivityResult then brings the switch back in line with the saved PIN and
 * stops attempt recording whenever the PIN switch is off. The attempts switch asks for camera
 * permission through Dexter, and its listener turns recording on only when permission is granted
 * and a PIN is saved; otherwise it flips the switch back. onCreatePreferences sets the fields that
 * the result handler and the listener read.
 */
package app.screens;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.PinActivity;
import com.evtavia.schedule.android.activities.PinAttemptsActivity;
import com.evtavia.schedule.android.models.PinAttempt;

import java.io.File;

import app.AdsApplication;
import app.messaging.sms.PermissionDialogs;
import app.messaging.sms.Prefs;

public class AppLockSettingsFragment extends PreferenceFragmentCompat {

    private SwitchPreference pinSwitch;
    private SwitchPreference attemptsSwitch;
    private Prefs settings;

    /**
     * Handles every result started here regardless of request code. Only RESULT_CANCELED changes
     * the PIN switch; other results keep the state it was toggled to.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled PIN screen leaves the switch as the saved PIN says, whichever way it was
        // being toggled: on while a PIN is saved.
        if (resultCode == Activity.RESULT_CANCELED)
            pinSwitch.setChecked(!settings.getString("password").isEmpty());

        // Recording invalid attempts needs a PIN to be set
        if (!pinSwitch.isChecked()) {
            attemptsSwitch.setChecked(false);
            settings.putBoolean("record_invalid_attempt", false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_app_lock);
        settings = Prefs.getInstance();

        pinSwitch = findPreference("set_pin");
        // Returning true lets the switch show its new value before the PIN screen answers; a
        // cancel puts it back in onActivityResult.
        pinSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            Intent intent = new Intent(requireActivity(), PinActivity.class);
            // Turning the switch off adds the "current_state" extra with value 3; turning it on
            // starts PinActivity without it.
            if (!((boolean) newValue)) intent.putExtra("current_state", 3);
            startActivityForResult(intent, 0);
            return true;
        });

        attemptsSwitch = findPreference("enable_pin_attempts");
        // When AdsApplication reports no camera, the attempts switch is hidden and gets no
        // listener.
        if (AdsApplication.getInstance().hasCamera(true)) {
            attemptsSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                // Enabling only requests the permission here, and the stored flag is set later by
                // permissionListener. Disabling clears the flag at once.
                if ((boolean) newValue) {
                    Dexter.withContext(requireActivity())
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(permissionListener)
                        .check();
                } else {
                    settings.putBoolean("record_invalid_attempt", false);
                }
                return true;
            });
        } else {
            attemptsSwitch.setVisible(false);
        }

        // Only offer the attempts list when recorded attempts exist
        Preference attemptsBtn = findPreference("show_pin_attempts");
        File dir = new File(PinAttempt.getDirectory(requireActivity()));
        // listFiles returns null when the directory is missing or cannot be read, and that case is
        // treated like an empty directory.
        if (dir.listFiles() == null || dir.listFiles().length == 0) {
            attemptsBtn.setVisible(false);
        } else {
            attemptsBtn.setOnPreferenceClickListener(v -> {
                startActivity(new Intent(requireActivity(), PinAttemptsActivity.class));
                return true;
            });
        }

        // All three icons get the text color, including the attempts switch when it is hidden.
        int tint = requireActivity().getResources().getColor(R.color.color_text);
        DrawableCompat.setTint(pinSwitch.getIcon(), tint);
        DrawableCompat.setTint(attemptsSwitch.getIcon(), tint);
        DrawableCompat.setTint(attemptsBtn.getIcon(), tint);
    }

    private final PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
            String savedPin = settings.getString("password");
            // An empty saved PIN means no PIN is set. Recording then stays off, the user is told a
            // PIN is required, and the switch is unticked when that dialog is dismissed.
            if (savedPin.isEmpty()) {
                PermissionDialogs
                    .showMessageDialog(requireActivity(),
                        R.string.pin_required, R.string.pin_required_text,
                        (di, i) -> onPinRequiredDismissed(di, i));
            } else {
                settings.putBoolean("record_invalid_attempt", true);
            }
        }

        private void onPinRequiredDismissed(DialogInterface di, int i) {
            di.dismiss();
            attemptsSwitch.setChecked(false);
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
            // Undoes the switch change that the listener had already accepted.
            attemptsSwitch.setChecked(false);
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
            // The token is passed on so the rationale dialog can continue or cancel the pending
            // request.
            PermissionDialogs.showPermissionRationale(requireActivity(), permissionToken, 2);
        }
    };
}

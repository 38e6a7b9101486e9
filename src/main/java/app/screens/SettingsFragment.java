/*
 * Backs both the main settings screen and a nested cookie screen, which load from the same XML and
 * are told apart by rootKey. The fragment itself listens for changes and clicks on its preferences
 * and dispatches on each preference's key. The default SMS switch launches the system request
 * through a result launcher and is flipped back if that request is cancelled. The two cookie
 * checkboxes follow the same rules as the privacy screen: marketing implies analytics, and
 * clearing analytics clears marketing. Each change is written to Prefs and Firebase Analytics at
 * once. Attaching to any activity other than SettingsActivity throws.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SettingsActivity;

import kotlin.Unit;
import app.AdsApplication;
import app.camera.SmsProvider;
import app.messaging.sms.Prefs;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Prefs settings;
    private FirebaseAnalytics analytics;
    /**
     * Loaded from Prefs when the cookie screen is built, defaulting to true when unset, which
     * matches the setup screen enabling both cookie kinds when no choice was saved.
     */
    private boolean analyticsEnabled;
    private boolean marketingEnabled;
    /**
     * Set only when the nested cookie screen is built; on the root screen it stays null, and there
     * only the default SMS switch reaches onPreferenceChange.
     */
    private CheckBoxPreference analyticsPref;
    private CheckBoxPreference marketingPref;
    /**
     * Set only on the root screen.
     */
    private SwitchPreference defaultSmsPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsActivity) {
            settings = Prefs.getInstance();
            analytics = FirebaseAnalytics.getInstance(context);
        } else {
            throw new ClassCastException("Context must be instance of " + SettingsActivity.class.getName());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.color_bg
            )
        );
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each preference wired to this listener is a switch or checkbox; a value of any other
        // type is accepted without action.
        if (newValue instanceof Boolean) {
            boolean enabled = (boolean) newValue;
            String key = preference.getKey();

            switch (key) {
                case "default_sms":
                    // Enabling asks for this app's own package; disabling passes the package name
                    // saved under "default_sms_app".
                    String packageName = enabled ? requireActivity().getPackageName() : settings.getString("default_sms_app");
                    Intent intent = AdsApplication.getInstance().getDefaultSmsAppIntent(packageName);
                    // A null intent means no request intent is available, and the user gets a
                    // short toast instead.
                    if (intent != null) {
                        smsRoleLauncher.launch(intent);
                    } else {
                        Toast.makeText(requireContext(), "Default SMS is not supported on your device.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "analytical_cookies":
                    analyticsEnabled = enabled;
                    settings.putBoolean("analytical_cookies_enabled", analyticsEnabled);
                    if (!enabled) {
                        // setChecked called from code does not run the change listener, so the
                        // marketing value and the ads property are written here directly rather
                        // than through the "marketing_cookies" case.
                        marketingPref.setChecked(false);
                        settings.putBoolean("marketing_cookies_enabled", false);
                        analytics.setUserProperty("allow_personalized_ads", "false");
                    }
                    // Example: unticking analytics while marketing is on leaves both stored as
                    // false, personalized ads set to "false" and collection off.
                    analytics.setAnalyticsCollectionEnabled(analyticsEnabled);
                    break;

                case "marketing_cookies":
                    marketingEnabled = enabled;
                    settings.putBoolean("marketing_cookies_enabled", marketingEnabled);
                    if (enabled) {
                        analytics.setUserProperty("allow_personalized_ads", "true");
                        analytics.setAnalyticsCollectionEnabled(true);
                        // As above, ticking analytics from code skips the listener, so its stored
                        // value is set on the next line.
                        analyticsPref.setChecked(true);
                        settings.putBoolean("analytical_cookies_enabled", true);
                    } else {
                        analytics.setUserProperty("allow_personalized_ads", "false");
                    }
                    break;
            }
        }

        // Returning true for every change lets the preference keep its new value; the default SMS
        // switch is flipped back later if the prompt is cancelled.
        return true;
    }

    // Revert the switch when the default SMS prompt was cancelled
    private void onDefaultSmsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            // The switch already shows the new state, so inverting it restores the old one.
            // Example: off to on is tapped, the prompt is cancelled, and isChecked goes from true
            // back to false.
            defaultSmsPref.setChecked(!defaultSmsPref.isChecked());
        }
    }

    /**
     * Registered as a field initializer so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> smsRoleLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> onDefaultSmsResult(result)
    );

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case "terms_of_use":
                // Both links come from string resources and open in whatever app handles
                // ACTION_VIEW for them.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_link))));
                break;

            case "privacy_policy":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link))));
                break;

            case "support":
                // fromParts builds a mailto URI for the support address, and ACTION_SENDTO limits
                // the chooser to apps that handle that scheme.
                Intent emailIntent = new Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.support_email), null)
                );
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.support_email_subject)
                );
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        ""
                    )
                );
                break;

            case "ad_preferences":
                // The form's completion callback must return Kotlin's Unit, so doNothing is passed
                // and nothing runs when the form closes.
                AdsApplication
                    .getInstance()
                    .consentManager
                    .showPrivacyOptionsForm(requireActivity(), () -> doNothing());
                break;
        }

        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        int tint = requireActivity().getResources().getColor(R.color.color_text);

        // The root screen holds the main settings, the nested screen holds the cookie options
        if (rootKey == null) {
            defaultSmsPref = findPreference("default_sms");
            defaultSmsPref.setOnPreferenceChangeListener(this);
            // The switch starts from the system's current default SMS state, not from a stored
            // preference.
            defaultSmsPref.setChecked(SmsProvider.isDefaultSmsApp(requireActivity()));
            DrawableCompat.setTint(defaultSmsPref.getIcon(), tint);

            PreferenceScreen cookiesSettingsPref = findPreference("cookies_settings");
            DrawableCompat.setTint(cookiesSettingsPref.getIcon(), tint);

            Preference adPreferences = findPreference("ad_preferences");
            DrawableCompat.setTint(adPreferences.getIcon(), tint);
            adPreferences.setOnPreferenceClickListener(this);
            // The ad preferences entry appears only when the consent manager reports that privacy
            // options are required.
            adPreferences.setVisible(AdsApplication.getInstance().consentManager.isPrivacyOptionsRequired());

            Preference supportPref = findPreference("support");
            DrawableCompat.setTint(supportPref.getIcon(), tint);
            supportPref.setOnPreferenceClickListener(this);

            Preference privacyPref = findPreference("privacy_policy");
            DrawableCompat.setTint(privacyPref.getIcon(), tint);
            privacyPref.setOnPreferenceClickListener(this);

            Preference termsPref = findPreference("terms_of_use");
            DrawableCompat.setTint(termsPref.getIcon(), tint);
            termsPref.setOnPreferenceClickListener(this);
        } else {
            // Both checkboxes start from Prefs; with no stored value they appear ticked.
            analyticsEnabled = settings.getBooleanOr("analytical_cookies_enabled", true);
            marketingEnabled = settings.getBooleanOr("marketing_cookies_enabled", true);
            analyticsPref = findPreference("analytical_cookies");
            analyticsPref.setOnPreferenceChangeListener(this);
            analyticsPref.setChecked(analyticsEnabled);
            marketingPref = findPreference("marketing_cookies");
            marketingPref.setOnPreferenceChangeListener(this);
            marketingPref.setChecked(marketingEnabled);
        }
    }

    /**
     * Returns Kotlin's Unit, the value a Kotlin callback with no result expects from Java code.
     */
    private static Unit doNothing() {
        return Unit.INSTANCE;
    }
}

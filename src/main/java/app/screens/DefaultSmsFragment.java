/*
 * Setup screen that asks the user to make this app the default SMS handler and then moves on. The
 * primary button launches the role request intent from AdsApplication through an activity result
 * launcher, and only an OK result moves on; the secondary button moves on at once. The next screen
 * depends on the privacy_accepted preference, and onAttach requires a SetupAppActivity host.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SetupAppActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import app.AdsApplication;
import app.messaging.sms.Prefs;

public class DefaultSmsFragment extends Fragment
{
    private SetupAppActivity setupActivity;
    /**
     * Registered as a field initializer, since the Activity Result API needs registration before
     * the fragment is created.
     */
    private final ActivityResultLauncher<Intent> defaultSmsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onDefaultSmsResult(result));

    /**
     * Goes to the main screen when privacy was accepted earlier, otherwise to the privacy
     * fragment.
     */
    private void openNextScreen()
    {
        if (Prefs.getInstance().getBoolean("privacy_accepted"))
        {
            setupActivity.openMainScreen();
        }
        else
        {
            setupActivity.showFragment(AcceptPrivacyFragment.class.getName());
        }
    }

    private void onDefaultSmsResult(ActivityResult result)
    {
        // A cancelled or refused request leaves the user on this screen to retry or skip.
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            openNextScreen();
        }
    }

    private void onSetDefaultClick(View view)
    {
        Intent defaultSmsIntent = AdsApplication.getInstance().getDefaultSmsRoleIntent();
        // A null intent means no role request is available, so only a message is shown.
        if (defaultSmsIntent == null)
        {
            Toast.makeText(setupActivity, "Default SMS is not supported on your device.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            defaultSmsLauncher.launch(defaultSmsIntent);
        }
    }

    private void onSkipClick(View view)
    {
        openNextScreen();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Any other host fails at once, because the navigation and the toast use SetupAppActivity.
        if (context instanceof SetupAppActivity)
        {
            setupActivity = (SetupAppActivity) context;
        }
        else
        {
            throw new ClassCastException(context + " must be instance of SetupAppActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_default_sms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        AppCompatButton setDefaultButton = view.findViewById(R.id.button_primary);
        setDefaultButton.setOnClickListener(button -> onSetDefaultClick(button));

        AppCompatButton skipButton = view.findViewById(R.id.button_secondary);
        skipButton.setOnClickListener(button -> onSkipClick(button));
    }
}

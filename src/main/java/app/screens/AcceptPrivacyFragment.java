/*
 * Shows the privacy consent step of setup and records the user's cookie choices. The policy text
 * carries a link with the URL "cookies_settings", which is turned into a span that opens a
 * two-item cookie dialog. The dialog is built on the first tap and reused after that, and each
 * tick in it is written at once to Prefs and to Firebase Analytics. The accept button enables both
 * cookie kinds when the dialog was never saved, marks privacy as accepted and hands control back
 * to the host activity. onAttach must run first, since every handler uses the activity and
 * settings fields it sets.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SetupAppActivity;

import app.messaging.sms.Prefs;

public class AcceptPrivacyFragment extends Fragment {

    private SetupAppActivity activity;
    private Prefs settings;
    /**
     * Created by showCookiesDialog on the first tap and kept, so reopening shows the same dialog
     * with the ticks the user left.
     */
    private AlertDialog cookiesDialog;
    /**
     * The dialog's list, used to tick or untick the other item when the two options are kept in
     * sync.
     */
    private ListView cookiesList;
    /**
     * Set by Save. The dialog cannot be cancelled, so Save is its only way out and this turns true
     * once the dialog has been closed.
     */
    private boolean cookiesSaved;

    /**
     * Only builds and stores the dialog; the span's click handler shows it afterwards.
     */
    private void showCookiesDialog() {
        // Both items start unticked, so the stored values are reset to false to match them before
        // the user sees the list.
        settings.putBoolean("analytical_cookies_enabled", false);
        settings.putBoolean("marketing_cookies_enabled", false);
        boolean[] options = { false, false };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
            .setTitle(getString(R.string.cookies_settings))
            .setMultiChoiceItems(getResources().getStringArray(R.array.cookies_settings), options, (di, idx, isChecked) -> onCookieOptionChanged(di, idx, isChecked))
            .setCancelable(false)
            .setPositiveButton(R.string.save, (di, i) -> onCookiesDialogSaved(di, i));

        cookiesDialog = builder.create();
        cookiesList = cookiesDialog.getListView();
    }

    // Marketing cookies depend on analytical cookies, so the two items are kept in sync
    private void onCookieOptionChanged(DialogInterface di, int idx, boolean isChecked) {
        if (idx == 0) {
            settings.putBoolean("analytical_cookies_enabled", isChecked);
            if (!isChecked) {
                settings.putBoolean("marketing_cookies_enabled", false);
                // A simulated tap flips item 1 so its visible tick follows the cleared value. It
                // is sent only while the item is still ticked, because a tap on an unticked item
                // would tick it on.
                if (cookiesList.isItemChecked(1)) {
                    cookiesList.performItemClick(cookiesList, 1, 0);
                }
                FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "false");
            }
            // Collection follows the analytical option both ways. Example: unticking item 0 while
            // marketing is on stores both as false, sets personalized ads to "false" and turns
            // collection off.
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(isChecked);
        } else {
            settings.putBoolean("marketing_cookies_enabled", isChecked);
            // Ticking marketing implies analytics, so analytics is enabled in Prefs and Firebase
            // and item 0 is ticked by a simulated tap if it is not ticked yet.
            if (isChecked) {
                FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "true");
                FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
                settings.putBoolean("analytical_cookies_enabled", true);
                if (!cookiesList.isItemChecked(0)) {
                    cookiesList.performItemClick(cookiesList, 0, 0);
                }
            } else {
                FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "false");
            }
        }
    }

    private void onCookiesDialogSaved(DialogInterface di, int i) {
        cookiesSaved = true;
    }

    private void onAcceptClicked(View view) {
        // Without a saved cookie choice all cookies are enabled
        if (!cookiesSaved) {
            settings.putBoolean("analytical_cookies_enabled", true);
            settings.putBoolean("marketing_cookies_enabled", true);
            FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "true");
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
        }
        // The acceptance flag is written after the cookie values, and only then does the activity
        // move on to the main screen.
        Prefs.getInstance().putBoolean("privacy_accepted", true);
        activity.openMainScreen();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be the setup activity, because openMainScreen is called on it; any other
        // host fails at attach time.
        if (context instanceof SetupAppActivity) {
            activity = (SetupAppActivity) context;
            settings = Prefs.getInstance();
        } else {
            throw new ClassCastException(context.toString() + " must be instance of SetupAppActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accept_privacy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView desc = view.findViewById(R.id.desc);
        // Lets the links already in the first text respond to taps.
        desc.setMovementMethod(LinkMovementMethod.getInstance());

        // Replace the "cookies_settings" link with a span that opens the cookies dialog
        CharSequence text = getText(R.string.privacy_policy_desc_2);
        Spannable spans = new SpannableStringBuilder(text);
        // Only a span whose URL is exactly "cookies_settings" is replaced. Other URL spans stay
        // and open as normal links through the movement method.
        for (URLSpan span : spans.getSpans(0, text.length(), URLSpan.class)) {
            String url = span.getURL();
            if (url.equals("cookies_settings")) {
                int spanStart = spans.getSpanStart(span);
                int spanEnd = spans.getSpanEnd(span);
                int spanFlags = spans.getSpanFlags(span);
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (cookiesDialog == null) showCookiesDialog();
                        cookiesDialog.show();
                    }
                };
                // The new span takes the old one's range and flags. The URL span is removed so a
                // tap does not also try to open "cookies_settings" as a link.
                spans.setSpan(clickSpan, spanStart, spanEnd, spanFlags);
                spans.removeSpan(span);
            }
        }

        TextView desc2 = view.findViewById(R.id.desc2);
        desc2.setText(spans);
        // Without LinkMovementMethod the clickable span would still be drawn but would never
        // receive taps.
        desc2.setMovementMethod(LinkMovementMethod.getInstance());

        AppCompatButton btnAccept = view.findViewById(R.id.button_primary);
        btnAccept.setOnClickListener(v -> onAcceptClicked(v));
    }
}

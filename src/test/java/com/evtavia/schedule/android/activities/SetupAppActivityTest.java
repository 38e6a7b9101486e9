/*
 * Steps SetupAppActivity through its fragments, read by step from the fragment container:
 * DefaultSmsFragment requests the SMS role, and AcceptPrivacyFragment takes consent and opens
 * FlavourMainActivity. The first test refuses the role once, grants it, then accepts everything.
 * The second opens the cookie dialog from a link in the privacy text and shows that marketing
 * cookies depend on analytical cookies. idle runs the main looper's queued tasks after each answer
 * so that fragment changes are applied.
 */
package com.evtavia.schedule.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.messaging.sms.Prefs;
import app.screens.AcceptPrivacyFragment;
import app.screens.DefaultSmsFragment;

import com.evtavia.schedule.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Setup: the SMS role request, the privacy step and its cookie dialog. */
@RunWith(RobolectricTestRunner.class)
public class SetupAppActivityTest {

  /**
   * Runs every task queued on the main looper without moving its clock.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Class<?> step(SetupAppActivity setup) {
    return setup.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass();
  }

  @Test
  public void roleRequestThenAcceptOpensMainWithAllCookies() {
    SetupAppActivity setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
    assertEquals(DefaultSmsFragment.class, step(setup));
    setup.findViewById(R.id.button_primary).performClick();
    Intent role = shadowOf(setup).getNextStartedActivity();
    assertEquals("android.app.role.SMS", role.getStringExtra("android.intent.extra.ROLE_NAME"));
    // A cancelled role request with no data keeps the first step; only RESULT_OK moves on to the
    // privacy step.
    shadowOf(setup).receiveResult(role, Activity.RESULT_CANCELED, null);
    idle();
    assertEquals(DefaultSmsFragment.class, step(setup));
    setup.findViewById(R.id.button_primary).performClick();
    shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK, null);
    idle();
    assertEquals(AcceptPrivacyFragment.class, step(setup));

    setup.findViewById(R.id.button_primary).performClick();
    Prefs prefs = Prefs.getInstance();
    assertTrue(prefs.getBoolean("privacy_accepted"));
    // Accepting from the primary button turns on both cookie kinds, then starts the main screen
    // and finishes setup.
    assertTrue(prefs.getBoolean("analytical_cookies_enabled") && prefs.getBoolean("marketing_cookies_enabled"));
    assertEquals(FlavourMainActivity.class.getName(),
        shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    assertTrue(setup.isFinishing());
  }

  @Test
  public void cookieDialogKeepsMarketingOnlyWithAnalytics() {
    SetupAppActivity setup = Robolectric.buildActivity(SetupAppActivity.class).setup().get();
    // The secondary button leads to the privacy step without the role, which desc2 belongs to.
    setup.findViewById(R.id.button_secondary).performClick();
    idle();
    TextView desc2 = setup.findViewById(R.id.desc2);
    Spanned text = (Spanned) desc2.getText();
    // Calls the first clickable span in desc2 directly, as a tap on the link would.
    text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc2);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = dialog.getListView();
    Prefs prefs = Prefs.getInstance();

    // Checking marketing (item 1) also checks analytics (item 0), and each click writes its pref
    // at once.
    items.performItemClick(items, 1, 1);
    assertTrue(items.isItemChecked(0) && prefs.getBoolean("analytical_cookies_enabled"));
    assertTrue(prefs.getBoolean("marketing_cookies_enabled"));
    // Unchecking analytics also unchecks marketing and clears both prefs.
    items.performItemClick(items, 0, 0);
    assertFalse(items.isItemChecked(1) || prefs.getBoolean("marketing_cookies_enabled"));
    assertFalse(prefs.getBoolean("analytical_cookies_enabled"));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Accepting after the dialog keeps the choice made there instead of turning all cookies on.
    setup.findViewById(R.id.button_primary).performClick();
    assertTrue(prefs.getBoolean("privacy_accepted"));
    assertFalse(prefs.getBoolean("analytical_cookies_enabled") || prefs.getBoolean("marketing_cookies_enabled"));
  }
}

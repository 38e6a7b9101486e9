package com.evtavia.schedule.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.messaging.sms.Prefs;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.PinAttempt;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J19 settings, J20 app lock, J21 intruder photos. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void press(Activity pin, int... keys) {
    for (int key : keys) {
      pin.findViewById(pin.getResources().getIdentifier("digit_" + key, "id", pin.getPackageName())).performClick();
    }
  }

  private static PinActivity pinScreen(int state) {
    Intent intent = new Intent().putExtra("current_state", state);
    return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
  }

  private static PreferenceFragmentCompat screen(androidx.fragment.app.FragmentActivity activity) {
    return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  @Test
  public void settingsCookiesAndLinks() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    PreferenceFragmentCompat root = screen(settings);
    assertFalse(root.findPreference("ad_preferences").isVisible()); // the consent stand-in needs no options
    root.findPreference("privacy_policy").performClick();
    assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    root.findPreference("support").performClick();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());

    root.findPreference("cookies_settings").performClick();
    idle();
    assertEquals(settings.getString(R.string.cookies_settings), settings.getTitle().toString());
    PreferenceFragmentCompat cookies = (PreferenceFragmentCompat)
        settings.getSupportFragmentManager().findFragmentByTag("cookies_settings");
    CheckBoxPreference analytics = cookies.findPreference("analytical_cookies");
    CheckBoxPreference marketing = cookies.findPreference("marketing_cookies");
    analytics.performClick();
    assertFalse(analytics.isChecked() || marketing.isChecked());
    marketing.performClick();
    assertTrue(analytics.isChecked() && Prefs.getInstance().getBoolean("analytical_cookies_enabled"));
    settings.onBackPressed();
    idle();
    assertEquals(settings.getString(R.string.settings), settings.getTitle().toString());
  }

  @Test
  public void defaultSmsSwitchRevertsWhenPromptCancelled() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    SwitchPreference defaultSms = screen(settings).findPreference("default_sms");
    assertFalse(defaultSms.isChecked());
    defaultSms.performClick();
    Intent role = shadowOf(settings).getNextStartedActivity();
    assertEquals("android.app.role.SMS", role.getStringExtra("android.intent.extra.ROLE_NAME"));
    assertTrue(defaultSms.isChecked());
    shadowOf(settings).receiveResult(role, Activity.RESULT_CANCELED, null);
    idle();
    assertFalse(defaultSms.isChecked());
  }

  @Test
  public void pinSetTwiceThenUnlocksLaunch() {
    PinActivity pin = pinScreen(0);
    press(pin, 1, 2, 3, 4);
    assertEquals(pin.getString(R.string.confirm_new_pin), ((android.widget.TextView) pin.findViewById(R.id.title)).getText().toString());
    press(pin, 4, 3, 2, 1); // mismatch: cleared, still confirming
    assertEquals("", ((EditText) pin.findViewById(R.id.pin)).getText().toString());
    assertFalse(pin.isFinishing());
    press(pin, 1, 2, 3, 4);
    assertTrue(pin.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    int[] emojis = pin.getResources().getIntArray(R.array.emojis);
    assertEquals("" + emojis[1] + emojis[2] + emojis[3] + emojis[4], Prefs.getInstance().getString("password"));

    PinActivity launch = pinScreen(2);
    press(launch, 1, 2, 3, 4);
    assertEquals(SetupAppActivity.class.getName(),
        shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void keyCodesBackspaceAndDecoding() {
    PinActivity pin = pinScreen(0);
    EditText input = pin.findViewById(R.id.pin);
    pin.findViewById(R.id.switch_keyboard).performClick(); // digits
    press(pin, 7, 8);
    assertEquals("000007000008", input.getText().toString());
    pin.findViewById(R.id.backspace).performClick();
    assertEquals("000007", input.getText().toString());
    pin.findViewById(R.id.switch_keyboard).performClick(); // emoji again
    press(pin, 1);
    int emoji = pin.getResources().getIntArray(R.array.emojis)[1];
    assertEquals("7" + new String(Character.toChars(emoji)),
        new PinAttempt(input.getText().toString()).getDecodedValue());
  }

  @Test
  public void cancelledPinScreenTurnsRecordingOff() {
    Prefs.getInstance().putString("password", "000001000002000003000004");
    Prefs.getInstance().putBoolean("record_invalid_attempt", true);
    SettingsLockAppActivity lock = Robolectric.buildActivity(SettingsLockAppActivity.class).setup().get();
    SwitchPreference pinSwitch = screen(lock).findPreference("set_pin");
    pinSwitch.setChecked(true);
    pinSwitch.performClick(); // off: asks for the current PIN
    Intent ask = shadowOf(lock).getNextStartedActivity();
    assertEquals(3, ask.getIntExtra("current_state", 0));
    shadowOf(lock).receiveResult(ask, Activity.RESULT_CANCELED, null);
    assertFalse(((SwitchPreference) screen(lock).findPreference("enable_pin_attempts")).isChecked());
    assertFalse(Prefs.getInstance().getBoolean("record_invalid_attempt"));
  }
}

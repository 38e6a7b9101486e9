/*
 * Robolectric tests of the settings screens, the PIN lock and the photos taken on wrong PIN
 * entries. PinActivity is opened through pinScreen with a current_state extra: 0 to set a new PIN,
 * 2 to unlock at launch, and 3 when the lock settings ask for the current one. Keys are pressed
 * through press, and each digit key adds a zero-padded six-digit code to the input, so a PIN is
 * stored in Prefs under password as a run of codes. PinAttempt decodes that run into digits or
 * emoji from R.array.emojis, which the emojis helper rebuilds for comparison.
 */
package com.evtavia.schedule.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings, the app lock and the intruder photos. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void press(Activity pin, int... keys) {
    for (int key : keys) {
      // Keys are looked up by the resource name digit_N; getIdentifier returns 0 for an unknown
      // name, which matches no key.
      pin.findViewById(pin.getResources().getIdentifier("digit_" + key, "id", pin.getPackageName())).performClick();
    }
  }

  private static ActivityController<PinActivity> pinScreen(int state) {
    // Returns the controller before create, so a test can run the lifecycle steps itself.
    return Robolectric.buildActivity(PinActivity.class, new Intent().putExtra("current_state", state));
  }

  private static String emojis(Activity activity, int... keys) {
    StringBuilder codes = new StringBuilder();
    for (int key : keys) {
      // Key n maps to the code point at index n of R.array.emojis; appendCodePoint writes code
      // points beyond the basic plane as two chars.
      codes.appendCodePoint(activity.getResources().getIntArray(R.array.emojis)[key]);
    }
    return codes.toString();
  }

  private static PreferenceFragmentCompat screen(FragmentActivity activity) {
    return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  private static void lockWithRecording() {
    // Four six-digit codes, the ones digit keys 1, 2, 3 and 4 produce, as
    // keyCodesBackspaceAndDecoding shows for 7 and 8; this replaces any PIN set earlier in the
    // test.
    Prefs.getInstance().putString("password", "000001000002000003000004");
    Prefs.getInstance().putBoolean("record_invalid_attempt", true);
    // Recording of wrong attempts is turned on and the camera permission granted, so a wrong entry
    // can take a photo.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
  }

  @Test
  public void settingsCookiesAndLinks() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
    PreferenceFragmentCompat root = screen(settings);
    assertFalse(root.findPreference("ad_preferences").isVisible()); // the consent stand-in requires none
    // The privacy policy opens a view intent, and support wraps its intent in a chooser.
    root.findPreference("privacy_policy").performClick();
    assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    root.findPreference("support").performClick();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());

    // The cookies screen is added under the tag cookies_settings and takes over the title until
    // back is pressed.
    root.findPreference("cookies_settings").performClick();
    idle();
    assertEquals(settings.getString(R.string.cookies_settings), settings.getTitle().toString());
    PreferenceFragmentCompat cookies = (PreferenceFragmentCompat)
        settings.getSupportFragmentManager().findFragmentByTag("cookies_settings");
    CheckBoxPreference analytics = cookies.findPreference("analytical_cookies");
    CheckBoxPreference marketing = cookies.findPreference("marketing_cookies");
    // The test expects a click on analytics to leave both boxes unchecked, and a click on
    // marketing to check analytics again and save analytical_cookies_enabled.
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
    // The switch stays on while the SMS role request is open and goes back off once the request is
    // cancelled.
    defaultSms.performClick();
    Intent role = shadowOf(settings).getNextStartedActivity();
    assertEquals("android.app.role.SMS", role.getStringExtra("android.intent.extra.ROLE_NAME"));
    assertTrue(defaultSms.isChecked());
    shadowOf(settings).receiveResult(role, Activity.RESULT_CANCELED, null);
    idle();
    assertFalse(defaultSms.isChecked());
  }

  @Test
  public void pinSetTwiceThenLaunchAsksForIt() {
    PinActivity pin = pinScreen(0).setup().get();
    // The first four keys move the screen on to confirming the new PIN.
    press(pin, 1, 2, 3, 4);
    assertEquals(pin.getString(R.string.confirm_new_pin), ((TextView) pin.findViewById(R.id.title)).getText().toString());
    press(pin, 4, 3, 2, 1); // mismatch: shaken and cleared, still confirming
    assertEquals("", ((EditText) pin.findViewById(R.id.pin)).getText().toString());
    // A matching confirmation finishes with RESULT_OK and stores the PIN, which decodes to the
    // four emoji pressed.
    press(pin, 1, 2, 3, 4);
    assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    assertEquals(emojis(pin, 1, 2, 3, 4), new PinAttempt(Prefs.getInstance().getString("password")).getDecodedValue());

    // launch with recording on (camera2, front): a wrong PIN is captured, the right one opens the app
    lockWithRecording();
    // A front-facing camera with id 1 is registered with camera2 so the launch screen has a camera
    // to capture with.
    CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    shadowOf(cameras).addCamera("1", front);
    PinActivity launch = pinScreen(2).setup().get();
    idle();
    // The wrong emoji PIN triggers the capture and its toast.
    press(launch, 4, 3, 2, 1);
    assertEquals(launch.getString(R.string.intruder_captured), ShadowToast.getTextOfLatestToast());
    // Switching to digits is needed because the PIN from lockWithRecording is made of digit codes.
    launch.findViewById(R.id.switch_keyboard).performClick();
    press(launch, 1, 2, 3, 4);
    // The right PIN leads on to SetupAppActivity.
    assertEquals(SetupAppActivity.class.getName(),
        shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void keyCodesBackspaceAndDecoding() {
    PinActivity pin = pinScreen(0).setup().get();
    EditText input = pin.findViewById(R.id.pin);
    pin.findViewById(R.id.switch_keyboard).performClick(); // digits
    press(pin, 7, 8);
    // Each digit key adds its zero-padded six-digit code, here 000007 and then 000008.
    assertEquals("000007000008", input.getText().toString());
    pin.findViewById(R.id.backspace).performClick();
    // Backspace removes a whole code, not one character.
    assertEquals("000007", input.getText().toString());
    pin.findViewById(R.id.switch_keyboard).performClick(); // emoji again
    press(pin, 1);
    // Decoding keeps digit codes as digits and emoji codes as their emoji within the same value.
    assertEquals("7" + emojis(pin, 1), new PinAttempt(input.getText().toString()).getDecodedValue());
  }

  @Test
  public void recordingNeedsThePin() {
    lockWithRecording();
    SettingsLockAppActivity lock = Robolectric.buildActivity(SettingsLockAppActivity.class).setup().get();
    assertEquals("App lock", lock.getSupportActionBar().getTitle().toString());
    SwitchPreference pinSwitch = screen(lock).findPreference("set_pin");
    SwitchPreference recording = screen(lock).findPreference("enable_pin_attempts");
    // Both switches are set directly, without the prompts, to start from a locked state with
    // recording on.
    pinSwitch.setChecked(true);
    recording.setChecked(true);
    pinSwitch.performClick(); // off: asks for the current PIN, then cancelled
    Intent ask = shadowOf(lock).getNextStartedActivity();
    // Turning the lock off opens PinActivity in state 3 to ask for the current PIN.
    assertEquals(3, ask.getIntExtra("current_state", 0));
    shadowOf(lock).receiveResult(ask, Activity.RESULT_CANCELED, null);
    // the PIN stays saved, and with it the switch and the recording
    assertTrue(pinSwitch.isChecked() && recording.isChecked() && Prefs.getInstance().getBoolean("record_invalid_attempt"));
    pinSwitch.performClick(); // off, and this time the PIN is removed
    // The test clears the password itself before answering RESULT_OK; with no PIN left, the
    // recording switch and its preference go off too.
    Prefs.getInstance().putString("password", "");
    shadowOf(lock).receiveResult(shadowOf(lock).getNextStartedActivity(), Activity.RESULT_OK, null);
    assertFalse(recording.isChecked() || Prefs.getInstance().getBoolean("record_invalid_attempt"));
  }

  /** Robolectric's camera2 hands out no frames; its old Camera API does, as used before Lollipop. */
  @Test
  public void wrongPinSavesPhotoAndAttempt() {
    lockWithRecording();
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
    ActivityController<PinActivity> launch = pinScreen(2);
    // SDK_INT is lowered to KITKAT only for create, where the activity chooses the old Camera API;
    // finally restores it even if create throws, so the later lifecycle steps and other tests run
    // at the newer level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
    try {
      launch.create();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }
    PinActivity pin = launch.start().resume().visible().get();
    press(pin, 4, 3, 2, 1);
    // Idling lets the photo callback run and save the attempt.
    idle();
    List<PinAttempt> saved = PinAttempt.loadAll();
    assertEquals(1, saved.size());
    assertTrue(saved.get(0).getFile().exists());
    // The saved attempt keeps the wrong PIN, which decodes to the four emoji pressed.
    assertEquals(emojis(pin, 4, 3, 2, 1), saved.get(0).getDecodedValue());
  }

  @Test
  public void attemptsGridOpensDetailSelectsAndDeletes() throws Exception {
    for (int day = 0; day < 3; day++) { // newest first: 2, 1, 0
      // Three empty photos are modified one day apart, each saved with the single code 00000 plus
      // the day, so day 0 decodes to 0.
      File photo = new File(PinAttempt.getDirectory(RuntimeEnvironment.getApplication()), day + ".jpg");
      photo.getParentFile().mkdirs();
      photo.createNewFile();
      photo.setLastModified(1_700_000_000_000L + day * DateUtils.DAY_IN_MILLIS);
      new PinAttempt(photo, "00000" + day).save();
    }
    List<PinAttempt> all = PinAttempt.loadAll();
    PinAttemptsActivity attempts = Robolectric.buildActivity(PinAttemptsActivity.class).setup().get();
    assertEquals("Invalid PIN attempts", attempts.getSupportActionBar().getTitle().toString());
    RecyclerView grid = attempts.findViewById(R.id.recycler_view);
    idle();
    // Tapping row 1 starts the detail screen, whose pager opens on the same position and takes
    // that attempt's date as its title.
    grid.getChildAt(1).performClick();
    PinAttemptsDetailActivity detail = Robolectric.buildActivity(PinAttemptsDetailActivity.class,
        shadowOf(attempts).getNextStartedActivity()).setup().get();
    ViewPager pager = detail.findViewById(R.id.view_pager);
    assertEquals(1, pager.getCurrentItem());
    assertEquals(all.get(1).formatDate(), detail.getSupportActionBar().getTitle().toString());
    pager.setCurrentItem(0);
    assertEquals(all.get(0).formatDate(), detail.getSupportActionBar().getTitle().toString());

    // A long click starts selection with row 0, and a click adds row 1, so the title reads two
    // selected.
    grid.getChildAt(0).performLongClick();
    grid.getChildAt(1).performClick();
    assertEquals(attempts.getString(R.string.selected_items, 2), attempts.getSupportActionBar().getTitle().toString());
    // Deleting removes the two newest attempts and their files, leaving day 0.
    shadowOf(attempts).clickMenuItem(0); // delete
    List<PinAttempt> left = PinAttempt.loadAll();
    assertEquals(1, left.size());
    assertEquals("0", left.get(0).getDecodedValue());
    assertFalse(all.get(0).getFile().exists());
  }
}

/*
 * Runs the whole app start under Robolectric with native graphics: the splash fetches the stub
 * config from a local ConfigServer and routes to setup, and two button presses lead to the next
 * screen. next() and waitFor() poll the main looper until a screen starts another or a condition
 * holds, and SplashActivityTest uses them too. show() records each screen reached, as a line of
 * its visible texts and as a numbered PNG, counting with shot.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.messaging.sms.Prefs;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.FlavourMainActivity;
import com.evtavia.schedule.android.activities.SetupAppActivity;
import com.evtavia.schedule.android.activities.SplashActivity;

import device.DeviceStandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import network.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ConfigServer;

/**
 * The start: the app as Android launches it (GooglePlayApp, then SplashActivity) with the device and
 * config-server stand-ins; prints every screen reached and saves it as target/start/NN-Screen.png.
 * It fetches the config and its files, routes to setup (not the default SMS app), skips the SMS role
 * and accepts the privacy policy, which opens the main screen. Run: mvn -o -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private static final File DATA = new File("stubs/server/config-data");
  /**
   * Counts saved screenshots so file names follow the order the screens were reached.
   */
  private int shot;

  @Test
  public void start() throws Exception {
    DeviceStandIns.registerProviders();
    // The server closes with the try block and the finally clears the property, so later tests do
    // not reach it.
    try (ConfigServer server = new ConfigServer(new File(DATA, "app-data.json"),
        new File(DATA, "uploads/external-apps"), 0)) {
      System.setProperty(ServerConfig.PROPERTY, server.baseUrl());
      Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
      show(screen);
      Activity setup = next(screen);
      assertTrue(setup instanceof SetupAppActivity);
      // The stub config yields one external app, whose icon must have been downloaded into the
      // files dir.
      assertEquals(1, Prefs.getInstance().getJsonArray("external_apps").length());
      assertTrue(new File(setup.getFilesDir(), "gifem_icon.png").isFile());
      show(setup);

      // The secondary button skips the SMS role step; waiting for desc2 makes sure the next step
      // is shown before the primary click.
      setup.findViewById(R.id.button_secondary).performClick();
      waitFor(() -> setup.findViewById(R.id.desc2) != null);
      show(setup);
      setup.findViewById(R.id.button_primary).performClick();
      show(next(setup));
    } finally {
      System.clearProperty(ServerConfig.PROPERTY);
    }
  }

  /** Waits until the screen starts another, and creates that one. */
  public static Activity next(Activity from) {
    Intent[] started = new Intent[1];
    waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
    try {
      // The started intent names the class; building it with that intent hands its extras to the
      // new activity, and an unknown class fails the test.
      Class<? extends Activity> cls =
          Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
      return Robolectric.buildActivity(cls, started[0]).setup().get();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Checks first, so it returns at once when the condition already holds; otherwise each round
   * advances the main looper clock by 50 ms, running tasks due by then, and sleeps 20 ms so
   * background threads progress, failing after 20 seconds.
   */
  public static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private void show(Activity activity) throws Exception {
    // Pending main-thread work runs first so layout and texts are current.
    shadowOf(Looper.getMainLooper()).idle();
    String name = activity.getClass().getSimpleName();
    StringBuilder line = new StringBuilder(name);
    if (activity instanceof FragmentActivity)
      for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
        line.append(" / ").append(f.getClass().getSimpleName());
    List<String> texts = new ArrayList<>();
    View root = activity.getWindow().getDecorView();
    collect(root, texts);
    System.out.println("[start] " + line + ": " + texts);
    // Sized from the laid-out decor view; createBitmap throws if either side is 0.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/start");
    dir.mkdirs();
    // The counter rises before use, so the third screen shown, say SetupAppActivity, is saved as
    // 03-SetupAppActivity.png.
    try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, name)))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  private static void collect(View view, List<String> texts) {
    // A hidden view is skipped with all its children; the rest are walked depth first, so texts
    // appear in tree order.
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        collect(((ViewGroup) view).getChildAt(i), texts);
  }
}

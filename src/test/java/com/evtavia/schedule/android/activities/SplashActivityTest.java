/*
 * Drives SplashActivity under Robolectric against a local ConfigServer that serves a per-test JSON
 * file and two copied images. Each test then checks what the launch stored in Prefs, which files
 * it downloaded and which screen it started. Tests write the config and launch through launch(),
 * and where the background file sync matters they wait for it with syncDone(). Prefs persist
 * between launches inside one test, so a later launch sees the flags and timestamps an earlier one
 * left.
 */
package com.evtavia.schedule.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.DateUtils;

import app.AdsApplication;
import app.messaging.sms.Prefs;

import device.DeviceStandIns;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import network.ServerConfig;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ConfigServer;
import start.AppStart;

/** Launch: remote config, its fields and files, the refresh rule, and the three routes. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  /**
   * A well-formed external app entry whose image and icon both exist in the uploads folder, so it
   * passes the file check.
   */
  private static final String GOOD = "{\"package\":\"a.b\",\"image\":\"gifem.png\",\"icon\":\"gifem_icon.png\"}";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ConfigServer server;
  private File config;
  private Prefs prefs;

  @Before
  public void setUp() throws Exception {
    // Providers are registered before any launch so the app's telephony and contacts queries have
    // something to answer.
    DeviceStandIns.registerProviders();
    prefs = Prefs.getInstance();
    // The server serves uploads from a temporary copy of the stub images, so each test starts from
    // the same two files.
    File uploads = tmp.newFolder("uploads");
    for (String name : new String[] {"gifem.png", "gifem_icon.png"})
      Files.copy(new File("stubs/server/config-data/uploads/external-apps", name).toPath(),
          new File(uploads, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Starts empty; launch() writes each test's config into it before the activity is built.
    config = tmp.newFile("app-data.json");
    // Port 0 lets the server take any free port, whose address is then handed to the app through
    // the system property.
    server = new ConfigServer(config, uploads, 0);
    System.setProperty(ServerConfig.PROPERTY, server.baseUrl());
  }

  @After
  public void tearDown() {
    server.close();
    // Cleared so a later test does not send requests to this closed server.
    System.clearProperty(ServerConfig.PROPERTY);
  }

  /**
   * Writes the config, runs the splash through create, start and resume, and polls until it starts
   * another activity, returning that intent; a launch that starts nothing fails at the waitFor
   * deadline.
   */
  private Intent launch(String data) throws Exception {
    Files.write(config.toPath(), data.getBytes());
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Intent[] started = new Intent[1];
    AppStart.waitFor(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
    return started[0];
  }

  /** Lets the file sync of the last fetch end and report back. */
  private static void syncDone() throws Exception {
    // Shutting down first makes awaitTermination return once the queued sync tasks end; the
    // executor takes no new work after this, so this is called only once per test, at its end.
    AdsApplication.getInstance().executor.shutdown();
    assertTrue(AdsApplication.getInstance().executor.awaitTermination(20, TimeUnit.SECONDS));
    // Runs what the finished tasks posted back to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firstLaunchStoresConfigAndFilesThenRoutesToSetup() throws Exception {
    prefs.putInt("adFrequency", 7);
    // adFrequency is not a number here, so the stored 7 has to survive; the second app has no
    // package and an image path climbing out of the uploads folder, so only GOOD may be kept.
    Intent next = launch("{\"adFrequency\":\"often\",\"startAdFrequency\":2,\"displayAdBanner\":false,"
        + "\"external_apps\":[" + GOOD + ",{\"image\":\"../../x.png\",\"icon\":\"i.png\"}]}");
    syncDone();
    // Routes to setup because this test never makes the app the default SMS app.
    assertEquals(SetupAppActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(7, prefs.getInt("adFrequency"));
    assertEquals(2, prefs.getInt("startAdFrequency"));
    assertFalse(prefs.getBooleanOr("displayAdBanner", true));
    JSONArray apps = prefs.getJsonArray("external_apps");
    assertEquals(1, apps.length());
    assertEquals("a.b", apps.getJSONObject(0).getString("package"));
    assertFalse(prefs.getBooleanOr("force_app_update", true));
    // A successful fetch clears the force flag and stamps the update time.
    assertTrue(prefs.getLong("last_app_update") > 0);
    assertTrue(new File(AdsApplication.getInstance().getFilesDir(), "gifem.png").isFile());
  }

  @Test
  public void appWithMissingFileKeepsOldListAndForceFlag() throws Exception {
    // A previous list is stored so the test can see it left in place.
    prefs.putJsonArray("external_apps", new JSONArray("[{\"package\":\"old\"}]"));
    // c.d names an image the server does not have, so the whole new list is refused rather than
    // stored without it.
    launch("{\"external_apps\":[" + GOOD + ",{\"package\":\"c.d\",\"image\":\"none.png\",\"icon\":\"gifem_icon.png\"}]}");
    syncDone();
    assertEquals("old", prefs.getJsonArray("external_apps").getJSONObject(0).getString("package"));
    // With the force flag set, the next launch fetches again whatever the timestamp.
    assertTrue(prefs.getBooleanOr("force_app_update", true));
  }

  @Test
  public void refreshOnlyWhenForcedOrADayOld() throws Exception {
    long hourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
    prefs.putBoolean("force_app_update", false);
    prefs.putLong("last_app_update", hourAgo);
    // An hour-old update without force: the launch skips the fetch, so the timestamp stays and
    // adFrequency keeps its default 0.
    launch("{\"adFrequency\":9}");
    assertEquals(hourAgo, prefs.getLong("last_app_update"));
    assertEquals(0, prefs.getInt("adFrequency"));

    // Moving the last update back a further day makes it more than a day old, so this launch
    // fetches and stores 9.
    prefs.putLong("last_app_update", hourAgo - DateUtils.DAY_IN_MILLIS);
    launch("{\"adFrequency\":9}");
    assertEquals(9, prefs.getInt("adFrequency"));

    // With force set, the fetch runs even though the previous launch just stamped the time.
    prefs.putBoolean("force_app_update", true);
    launch("{\"adFrequency\":10}");
    assertEquals(10, prefs.getInt("adFrequency"));
  }

  @Test
  public void routesPinThenMainAndWaitsWhilePaused() throws Exception {
    // A fresh timestamp and no force keep the first launches below from fetching, so only routing
    // is under test.
    prefs.putBoolean("force_app_update", false);
    prefs.putLong("last_app_update", System.currentTimeMillis());
    // a phone: the app reads the telephony feature when created
    shadowOf(AdsApplication.getInstance().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    // onCreate runs again so the app reads the telephony feature set just above.
    AdsApplication.getInstance().onCreate();
    DeviceStandIns.makeDefaultSmsApp(AdsApplication.getInstance());
    // As default SMS app with the privacy policy accepted and no password, the splash goes to the
    // main screen.
    prefs.putBoolean("privacy_accepted", true);
    assertEquals(FlavourMainActivity.class.getName(), launch("{}").getComponent().getClassName());

    // Once a password is stored, the same launch goes to PinActivity instead.
    prefs.putString("password", "123456");
    Intent pin = launch("{}");
    assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
    assertEquals(2, pin.getIntExtra("current_state", 0));

    // the server answers only once the splash is paused, with an error: the flow goes on (onFinish)
    // but the route waits for onResume
    prefs.putBoolean("force_app_update", true);
    // Read before the launch; the counter grows when the start flow finishes, which marks that the
    // error answer has been handled.
    int launches = prefs.getInt("adFrequency_boot_counter");
    ActivityController<SplashActivity> splash;
    // A plain loopback socket with backlog 1 that takes the one request and answers by hand, so
    // the answer comes only after pause() has run.
    try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + slow.getLocalPort() + "/");
      splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
      try (Socket s = slow.accept()) {
        // One read takes in the request before the reply is written.
        s.getInputStream().read(new byte[65536]);
        s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
      }
    }
    AppStart.waitFor(() -> prefs.getInt("adFrequency_boot_counter") > launches);
    // Still paused, so the finished flow has started nothing yet.
    assertNull(shadowOf(splash.get()).getNextStartedActivity());
    splash.resume();
    // Resuming releases the held route, which then starts its activity.
    AppStart.waitFor(() -> shadowOf(splash.get()).getNextStartedActivity() != null);
  }
}

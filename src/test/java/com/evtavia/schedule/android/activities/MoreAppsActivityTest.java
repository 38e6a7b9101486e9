/*
 * Stores three promoted apps as JSON under external_apps, writes an image file for the first,
 * installs the third app's package, and builds MoreAppsActivity before each test. Only apps that
 * are not installed get a page and a tab. The tests check the page content, the automatic paging,
 * back handling, a recreate, and the FlavourMainActivity drawer item that starts this screen. The
 * controller is kept so that a test can recreate the activity and destroy can close it after each
 * test.
 */
package com.evtavia.schedule.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.messaging.sms.Prefs;

import com.evtavia.schedule.android.R;
import com.google.android.material.tabs.TabLayout;

import device.DeviceStandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The promoted apps from the stored config, and the drawer item that opens them. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {

  private ActivityController<MoreAppsActivity> controller;
  private MoreAppsActivity activity;
  private ViewPager pager;

  /**
   * Moves the main looper's clock forward and runs every task that falls due, including the
   * pager's timed page changes.
   */
  private static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Before
  public void storeThreeAppsOneInstalled() throws Exception {
    JSONArray apps = new JSONArray();
    for (String name : new String[] {"one", "two", "installed"}) {
      // sort takes apps.length() before the put, giving 0, 1 and 2 in order; the colour #FF0000 is
      // read back as Color.RED on the name.
      apps.put(new JSONObject().put("package", "com.example." + name).put("name", name)
          .put("description", name + " text").put("button_text", "Get").put("color", "#FF0000")
          .put("image", name + ".png").put("icon", name + "_icon.png").put("sort", apps.length()));
    }
    Prefs.getInstance().putJsonArray("external_apps", apps);
    // Only one.png exists in the files directory; the first page's image is read from it.
    try (FileOutputStream image = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "one.png"))) {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
    }
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    // Installing the third package leaves two pages and two tabs.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    controller = Robolectric.buildActivity(MoreAppsActivity.class).setup();
    activity = controller.get();
    pager = activity.findViewById(R.id.view_pager);
  }

  /** Destroyed, so that no later test's night-mode change recreates it. */
  @After
  public void destroy() {
    controller.close();
  }

  @Test
  public void showsAppsNotInstalledAndScrollsItself() {
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
    TextView name = pager.getChildAt(0).findViewById(R.id.app_name);
    assertEquals("one", name.getText().toString());
    assertEquals(Color.RED, name.getCurrentTextColor());
    assertNotNull(((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.app_image)).getDrawable()).getBitmap());
    // The get button starts the market details page for that page's package.
    pager.getChildAt(0).findViewById(R.id.get_app_btn).performClick();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals("market://details?id=com.example.one", store.getDataString());

    // Each 3.5 s of clock time moves the pager one page, wrapping from the last page back to the
    // first: 0 to 1, back to 0, then 1 again.
    idleFor(3500);
    assertEquals(1, pager.getCurrentItem());
    idleFor(3500);
    assertEquals(0, pager.getCurrentItem());
    idleFor(3500);
    assertEquals(1, pager.getCurrentItem());
    // Back on page 1 returns to page 0 instead of leaving.
    activity.onBackPressed();
    assertEquals(0, pager.getCurrentItem());
  }

  @Test
  public void pagesComeBackAfterRecreateAndTheOldScreenStopsScrolling() {
    controller.recreate();
    // The new activity rebuilds both pages after recreate.
    ViewPager restored = controller.get().findViewById(R.id.view_pager);
    assertEquals("two", ((TextView) restored.getChildAt(1).findViewById(R.id.app_name)).getText().toString());
    // Ten seconds on the old pager leave it at page 0, so the old activity's timer no longer moves
    // it.
    idleFor(10000);
    assertEquals(0, pager.getCurrentItem());
  }

  @Test
  public void tabTapStopsAutoScroll() {
    ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
    // After a tab is selected, ten seconds pass with page 1 still shown; back then goes to page 0,
    // and back on page 0 finishes.
    idleFor(10000);
    assertEquals(1, pager.getCurrentItem());
    activity.onBackPressed();
    assertEquals(0, pager.getCurrentItem());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void drawerMoreAppsItemOpensIt() {
    // Runs here only, since this is the only test that builds FlavourMainActivity.
    DeviceStandIns.install(RuntimeEnvironment.getApplication());
    FlavourMainActivity main = Robolectric.buildActivity(FlavourMainActivity.class).setup().get();
    RecyclerView drawer = main.findViewById(R.id.navigation_view).findViewById(R.id.recycler_view);
    drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    drawer.layout(0, 0, 480, 4000);
    // Laid out explicitly so that a holder exists at position 9; idleFor lets the click's work run
    // before the started activity is read.
    drawer.findViewHolderForAdapterPosition(9).itemView.performClick(); // id 7, after two dividers
    idleFor(1000);
    assertEquals(MoreAppsActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }
}

/*
 * Drives FlavourMainActivity under Robolectric against SMS rows inserted into the content
 * provider. It checks the thread list with its ad slots, multi-selection with mute and delete,
 * every drawer item, text shared in, and both ways of removing ads. setUp clears AppCompat's
 * static activity list, runs DeviceStandIns.install, registers an activity for the contact picker,
 * and adds UI-mode changes to the main activity's handled configuration. A test calls seed, then
 * start, which polls through waitUntil until the list adapter holds enough entries; list, items
 * and row then read the list after forcing a layout. tearDown clears the static list again and
 * turns the static AdStandIn.failLoads back off, because one test sets it.
 */
package com.evtavia.schedule.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.R;
import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.AdsApplication;
import app.messaging.sms.Prefs;
import app.screens.RemoveAdsDialog;
import app.screens.SmsListFragment;
import device.DeviceStandIns;

/** The list, selection, the drawer and dark mode, sharing in, removing ads: all from FlavourMainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.evtavia.schedule.android.ScheduledSmsTest.PhoneApp.class)
public class MainScreenTest {
    private Application app;
    /**
     * Set by start or directly by a test; every helper below reads it, so none may run before the
     * activity is built.
     */
    private FlavourMainActivity activity;

    /**
     * AppCompat keeps the live activities of every test in this JVM in a static list, and a night-mode
     * change would recreate those of other tests too: forget them before and after each test.
     */
    private static void forgetLiveActivities() throws ReflectiveOperationException {
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private and static, so it needs setAccessible and is read with a null
        // receiver; if the field is missing, NoSuchFieldException fails setUp.
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs first, so that a dark-mode change in this test finds no activity left over from an
        // earlier test in the same JVM.
        forgetLiveActivities();
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        // Without a resolve entry for the phone-picker intent, Robolectric's package manager finds
        // no activity for it; handler() supplies one, so the picker can be started and then
        // answered by pickContact.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), handler());
        // the night mode is applied in place, as Robolectric can't recreate the activity
        try {
            ActivityInfo main = app.getPackageManager().getActivityInfo(new ComponentName(app, FlavourMainActivity.class), 0);
            // The |= keeps the flags the manifest already declares and adds only CONFIG_UI_MODE,
            // so the night-mode switch in drawerItemsDoWhatTheirIdsSay reaches the running
            // activity as a configuration change.
            main.configChanges |= ActivityInfo.CONFIG_UI_MODE;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is checked, so it is rethrown as an AssertionError; it arises
            // only if FlavourMainActivity is not registered with the package manager.
            throw new AssertionError(e);
        }
    }

    /** An activity that handles an intent. */
    private static ResolveInfo handler() {
        // Only activityInfo is filled in, with no intent filter; the same entry is registered for
        // the contact picker here and for the store pages in drawerItemsDoWhatTheirIdsSay.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.contacts";
        info.activityInfo.name = "Picker";
        return info;
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        forgetLiveActivities();
        AdStandIn.failLoads = false;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at least six rounds even when the condition already holds, so every call advances
        // the main looper by at least 600 ms of clock time, and waitUntil(() -> true) acts as a
        // fixed settle. With a condition that is true from the start, rounds 0 to 5 run and round
        // 6 exits; the cap of 1000 rounds is 100 s of clock time.
        for (int i = 0; i < 1000 && (i < 6 || !condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The real sleep gives work on background threads time to finish and post back to the
            // main looper before the next round.
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the 1000 rounds.
        assertTrue(condition.getAsBoolean());
    }

    /** One SMS per number "+1555010i", newer for higher i; even i unread. */
    private void seed(int threads) {
        // Number i gets the suffix i, so seed(10) makes ten distinct threads. Dates are 1,000,000
        // ms times (i + 1), so the highest i sorts first. read is i % 2, so i = 9 is read and i =
        // 8 is unread.
        for (int i = 0; i < threads; i++) {
            ContentValues v = new ContentValues();
            v.put("address", "+1555010" + i);
            v.put("body", "hello " + i);
            v.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
            v.put("date", 1_000_000L * (i + 1));
            v.put("read", i % 2);
            app.getContentResolver().insert(Uri.parse("content://sms"), v);
        }
    }

    private List<Object> start(Intent intent, int rows) throws InterruptedException {
        activity = Robolectric.buildActivity(FlavourMainActivity.class, intent).setup().get();
        // The rows count includes ad entries: seed(10) gives 12 with ads at 2 and 8, seed(4) gives
        // 5, seed(3) gives 4, seed(2) gives 3, and seed(1) gives 1 with no ad.
        waitUntil(() -> items().size() >= rows);
        return items();
    }

    private RecyclerView list(int parent) {
        // Both the view pager and the navigation view contain a recycler_view, so the parent id
        // decides which list is read.
        RecyclerView list = activity.findViewById(parent).findViewById(R.id.recycler_view);
        // The explicit 480 by 4000 layout makes the list bind holders for every row the tests
        // touch; findViewHolderForAdapterPosition returns null for a position with no laid-out
        // holder, and row and drawerItem would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<Object> items() {
        // getCurrentList is the list last submitted to the adapter, holding Message entries and
        // NativeAd entries at the ad positions; each call lays the list out again.
        return ((ListAdapter<Object, ?>) list(R.id.view_pager).getAdapter()).getCurrentList();
    }

    private View row(int position) {
        return list(R.id.view_pager).findViewHolderForAdapterPosition(position).itemView;
    }

    private void drawerItem(int position) throws InterruptedException {
        list(R.id.navigation_view).findViewHolderForAdapterPosition(position).itemView.performClick();
        // An always-true condition still runs waitUntil's minimum six rounds, so the work posted
        // by the click runs before the test checks the result.
        waitUntil(() -> true);
    }

    /** Runs the drawer's slide, which Robolectric does not draw. */
    private static void settle(DrawerLayout drawer) {
        // Forty rounds of 20 ms give 800 ms of clock time; each computeScroll steps the drawer's
        // settling, so isDrawerOpen reflects the finished open or close.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private Intent next() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start
        // and a later call sees the following one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private RemoveAdsDialog removeAdsDialog() {
        // Returns null when no fragment with that tag is attached, which
        // removeAdsDialogErrorResetAndUnpaidLifetimePurchase uses to detect dismissal.
        return (RemoveAdsDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_remove_ads");
    }

    private CharSequence title() {
        return activity.getSupportActionBar().getTitle();
    }

    /** Answers the contact picker with the first phone entry; returns what was started next. */
    private Intent pickContact() throws InterruptedException {
        // The peek call leaves the request queued; the get call that follows takes it, so its
        // intent can be answered with receiveResult.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with RESULT_OK and the first phone row's data URI; the activity then
        // starts the conversation, which next() returns.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        return next();
    }

    @Test
    public void listShowsThreadsNewestFirstWithNamesUnreadMutedAndAdsAtSlots3And9() throws Exception {
        // The contact matches the newest thread (suffix 9) and the muted entry matches the next
        // thread (suffix 8). So row 0 shows a name and plain body text, while row 1 is bold and
        // shows the mute icon.
        DeviceStandIns.addContact(app, "Alice", "+15550109");
        Prefs.getInstance().putJsonArray("contacts",
                new JSONArray().put(new JSONObject().put("phone_number", "+15550108").put("muted", true)));
        seed(10);
        List<Object> items = start(null, 12);
        assertEquals(12, items.size());
        for (int i = 0; i < 12; i++) {
            // Ten threads plus two ads: positions 2 and 8 hold NativeAd, which are the third and
            // ninth rows in the test name's count from one.
            assertEquals("slot " + i, i == 2 || i == 8, items.get(i) instanceof NativeAd);
        }
        assertEquals("Alice", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
        assertEquals("hello 9", ((TextView) row(0).findViewById(R.id.body)).getText().toString());
        assertEquals(Typeface.DEFAULT, ((TextView) row(0).findViewById(R.id.body)).getTypeface());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(1).findViewById(R.id.body)).getTypeface());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.mute).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.mute).getVisibility());

        ImageView create = activity.findViewById(R.id.create_message);
        assertEquals(1f, create.getAlpha(), 0f);
        assertEquals(255, create.getImageAlpha());

        row(0).performClick();
        // next() takes the start made by the row click, so the extras read below belong to this
        // row.
        Intent chat = next();
        assertEquals(SmsActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+15550109", chat.getStringExtra("phone_number"));

        // a live update keeps the replaced thread's id and number
        long threadId = chat.getLongExtra("thread_id", 0);
        app.sendBroadcast(new Intent("sms_received").setPackage(app.getPackageName())
                .putExtra("phone_number", "+15550109").putExtra("sms_body", "again"));
        // Row 0 is a Message before the broadcast as well, so the wait needs the body check;
        // checking the type alone would pass at once.
        waitUntil(() -> items().get(0) instanceof com.evtavia.schedule.android.models.Message
                && ((com.evtavia.schedule.android.models.Message) items().get(0)).getBody().equals("again"));
        row(0).performClick();
        chat = next();
        // Compared with the id from the first click, which was read before the broadcast replaced
        // the row.
        assertEquals(threadId, chat.getLongExtra("thread_id", 0));
        assertEquals("+15550109", chat.getStringExtra("phone_number"));
    }

    @Test
    public void longPressSelectsThenMuteAndDeleteActOnTheSelection() throws Exception {
        seed(4);
        // Four threads give five entries with the ad at 2, so rows 0, 1, 3 and 4 are the threads
        // with suffixes 3, 2, 1 and 0.
        start(null, 5);
        // The long press enters selection mode with row 0 selected; later plain clicks toggle rows
        // in or out of the selection.
        row(0).performLongClick();
        row(1).performClick();
        assertEquals("2 selected", title().toString());
        TextView mute = activity.findViewById(R.id.more_options).findViewById(R.id.mute);
        assertEquals("Mute", mute.getText().toString());
        View options = activity.findViewById(R.id.more_options);
        activity.onClickMute(mute);
        // Waits until the panel is hidden and has no animation attached, so the next long press
        // finds the panel at rest.
        waitUntil(() -> options.getVisibility() == View.GONE && options.getAnimation() == null);
        JSONArray saved = Prefs.getInstance().getJsonArray("contacts");
        assertEquals(2, saved.length());
        assertTrue(saved.getJSONObject(0).getBoolean("muted"));
        assertEquals(app.getString(R.string.app_name), title().toString());

        // one muted and one not offers Mute; only muted ones offer Unmute
        waitUntil(() -> true);
        // Row 0 (suffix 3) is now muted and row 3 (suffix 1) is not. Selecting row 3 gives Mute,
        // deselecting it gives Unmute, and the third click selects it again for the delete.
        row(0).performLongClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        row(3).performClick();
        assertEquals("Mute", mute.getText().toString());
        row(3).performClick();
        assertEquals("Unmute", mute.getText().toString());
        row(3).performClick();

        // Deletes rows 0 and 3, suffixes 3 and 1, after the confirmation; the two remaining
        // threads plus the ad at 2 give the three entries waited for.
        activity.onClickDelete(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> items().size() == 3);
        for (String gone : new String[]{"+15550103", "+15550101"}) {
            try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null,
                    "address = ?", new String[]{gone}, null)) {
                assertEquals(0, c.getCount());
            }
        }
        // The first fragment in the support manager is the list fragment; deleting must also end
        // selection mode.
        assertFalse(((SmsListFragment) activity.getSupportFragmentManager().getFragments().get(0)).isSelectionMode());
    }

    @Test
    public void drawerItemsDoWhatTheirIdsSay() throws Exception {
        seed(1);
        start(null, 1);
        // The fifteen entries include the dividers, which is why adapter positions run ahead of
        // item ids.
        assertEquals(15, list(R.id.navigation_view).getAdapter().getItemCount());
        // ids 1, 2, 3, 8, 9 at adapter positions 1, 2, 3, 10, 11 (dividers after ids 3, 5 and 9)
        Class<?>[] screens = {ScheduledSmsActivity.class, BackupActivity.class, StatisticsActivity.class,
                SettingsActivity.class, SettingsLockAppActivity.class};
        int[] at = {1, 2, 3, 10, 11};
        for (int i = 0; i < at.length; i++) {
            drawerItem(at[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        drawerItem(0);
        // Position 0 opens the contact picker; after the pick, the conversation starts.
        assertEquals(SmsActivity.class.getName(), pickContact().getComponent().getClassName());
        drawerItem(6);
        assertTrue(Prefs.getInstance().getBoolean("street_mode_enabled"));
        drawerItem(8);
        // Position 8 opens the remove-ads dialog; rewardedAdRemovesAdsForADay shows the drawer
        // dropping to 14 entries once ads are removed.
        assertNotNull(removeAdsDialog());
        drawerItem(9);
        assertEquals("market://dev?id=YOUR_DEVELOPER_ID", next().getDataString());
        drawerItem(13);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        drawerItem(14);
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        // without a store app, the store page in a browser
        String page = "https://play.google.com/store/apps/details?id=com.evtavia.schedule.android";
        // With checkActivities on, a start whose intent no registered activity resolves throws
        // instead of being recorded. So the market intent of position 14 fails, and the browser
        // page registered next is started.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), handler());
        drawerItem(14);
        assertEquals(page, next().getDataString());
        // the video call app's store page too
        String videoCall = "https://play.google.com/store/apps/details?id=com.recommended.videocall";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(videoCall)), handler());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.video_call));
        assertEquals(videoCall, next().getDataString());
        // Turned off again so that later starts are recorded whether or not anything resolves
        // them.
        shadowOf(app).checkActivities(false);
        // a row that showed the tinted remove-ads item shows a plain one in the layout's colours
        RecyclerView drawer = list(R.id.navigation_view);
        RecyclerView.Adapter adapter = drawer.getAdapter();
        // One holder is bound first to position 8, the tinted remove-ads item, and then to
        // position 1; this checks that binding resets the text colour and clears the icon filter
        // instead of keeping the previous row's.
        RecyclerView.ViewHolder reused = adapter.onCreateViewHolder(drawer, 0);
        adapter.onBindViewHolder(reused, 8);
        adapter.onBindViewHolder(reused, 1);
        assertEquals(activity.getColor(R.color.color_text), ((TextView) reused.itemView.findViewById(R.id.text)).getCurrentTextColor());
        assertNull(((ImageView) reused.itemView.findViewById(R.id.icon)).getColorFilter());
        // Position 5 switches dark mode on; the configChanges set in setUp keeps this activity
        // running through the change.
        drawerItem(5);
        assertTrue(Prefs.getInstance().getBoolean("dark_mode_enabled"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void sharedTextGoesThroughThePickerIntoTheConversation() throws Exception {
        seed(1);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        // Built without start(), since the share opens the contact picker at once; pickContact
        // polls until that request appears.
        activity = Robolectric.buildActivity(FlavourMainActivity.class, share).setup().get();
        Intent chat = pickContact();
        assertEquals(SmsActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("look at this", chat.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The picked contact reaches the conversation as the data URI in the uri string extra, not
        // as a phone number.
        assertEquals("content://com.android.contacts/data/phones/1", chat.getStringExtra("uri"));
    }

    @Test
    public void rewardedAdRemovesAdsForADay() throws Exception {
        seed(3);
        start(null, 4);
        drawerItem(8);
        removeAdsDialog().getView().findViewById(R.id.button_watch_ad).performClick();
        waitUntil(() -> AdsApplication.areAdsRemoved());
        assertEquals(app.getString(R.string.ads_removed_24), ShadowToast.getTextOfLatestToast());
        long until = Prefs.getInstance().getLong("ads_removed_until") - System.currentTimeMillis();
        // 86,400,000 ms is 24 hours; the lower bound of 86,000,000 leaves 400 s for the time
        // between saving the value and this read.
        assertTrue(until > 86_000_000L && until <= 86_400_000L);
        // Three threads with no ad slot: the ad at 2 has left the list.
        waitUntil(() -> items().size() == 3);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.sms_scheduler).getVisibility());
        assertEquals(14, list(R.id.navigation_view).getAdapter().getItemCount());
    }

    @Test
    public void removeAdsDialogErrorResetAndUnpaidLifetimePurchase() throws Exception {
        seed(1);
        start(null, 1);
        // Set before the dialog opens so that the ad load fails; tearDown resets it.
        AdStandIn.failLoads = true;
        drawerItem(8);
        RemoveAdsDialog dialog = removeAdsDialog();
        TextView watch = dialog.getView().findViewById(R.id.button_watch_ad);
        watch.performClick();
        // The button is enabled again once the failed load ends, and the error view is then shown.
        waitUntil(() -> watch.isEnabled());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.error).getVisibility());

        // Puts the button in its loading label and zeroes the static removedAdsCount, so
        // checkRemoveAdsPurchase must restore the 24-hour label without ads counting as removed.
        watch.setText(R.string.loading_ad);
        BaseActivity.removedAdsCount = 0;
        activity.checkRemoveAdsPurchase();
        assertEquals(app.getString(R.string.remove_ads_24), watch.getText().toString());
        assertFalse(AdsApplication.areAdsRemoved());

        dialog.getView().findViewById(R.id.button_buy).performClick();
        waitUntil(() -> removeAdsDialog() == null);
        // The buy button dismisses the dialog and sets purchasedLifetime, yet ads stay on because
        // the purchase is unpaid.
        assertTrue(activity.purchasedLifetime);
        assertFalse(AdsApplication.areAdsRemoved());
    }

    @Test
    public void backClosesDrawerThenEndsSelectionThenLeaves() throws Exception {
        seed(2);
        // Two threads still reach position 2, so the list holds an ad there.
        assertTrue(start(null, 3).get(2) instanceof NativeAd);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.navigation_view).getParent();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back presses act in order: the first closes the drawer, the second ends the selection
        // made by the long press and restores the title, and only the third finishes the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        row(0).performLongClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.app_name), title().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

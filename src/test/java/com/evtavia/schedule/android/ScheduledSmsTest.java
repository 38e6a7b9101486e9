/*
 * Robolectric tests of scheduled messages: the list in ScheduledSmsActivity, sending through
 * AlarmReceiver and SmsManager, one alarm per message, and the daily reminder notifications.
 * Messages are stored with save, and fire delivers alarms by calling AlarmReceiver.onReceive
 * directly. Because the send runs on another thread, awaitSent polls the SmsManager shadow, and
 * reportSent fires the sent PendingIntent as the radio would. PhoneApp is the application for
 * these tests and also for BackupStatisticsTest through @Config.
 */
package com.evtavia.schedule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.activities.FlavourMainActivity;
import com.evtavia.schedule.android.activities.ScheduledSmsActivity;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.ScheduledSms;
import com.evtavia.schedule.android.receivers.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.messaging.sms.Prefs;
import device.DeviceStandIns;

/** The scheduled list and the alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScheduledSmsTest.PhoneApp.class)
public class ScheduledSmsTest {
    /** The app on a device with telephony. */
    public static class PhoneApp extends GooglePlayApp {
        @Override
        public void onCreate() {
            // Both telephony features are set before super.onCreate, so anything the app checks
            // while starting already sees a phone.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
            super.onCreate();
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        // Only 5550001 gets a contact, so the list shows the name Alice for it and the bare number
        // for 5550002.
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Alice");
        contact.put("data1", "5550001");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
    }

    private static ScheduledSms save(long id, String number, String body, Attachment... attachments) {
        // The same value is passed as the id and as the fourth argument; the attachments go into
        // an ArrayList because Arrays.asList returns a fixed-size list.
        ScheduledSms sms = new ScheduledSms(id, number, body, id, new ArrayList<>(Arrays.asList(attachments)));
        sms.saveToPreferences();
        return sms;
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(RecyclerView list, int row) {
        // Uses the child index, which equals the adapter position only while the list is not
        // scrolled.
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    private static ShadowSmsManager smsManager() {
        // Reads the shadow for subscription 1, the manager whose sends the tests check.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
    }

    /** Waits for the sending thread to hand the text to SmsManager. */
    private static ShadowSmsManager.TextMultipartParams awaitSent() throws InterruptedException {
        // Up to 100 waits of 50 ms; returns null if nothing was sent in about 5 seconds.
        for (int i = 0; i < 100 && smsManager().getLastSentMultipartTextMessageParams() == null; i++) {
            Thread.sleep(50);
        }
        return smsManager().getLastSentMultipartTextMessageParams();
    }

    /** The radio reports the send's status. */
    private void reportSent(ShadowSmsManager.TextMultipartParams sent, int resultCode) throws Exception {
        // Only the first part's sent intent is fired, with the given result code; the rounds of
        // idling and sleeping that follow give the receiver and any work it starts time to finish.
        sent.getSentIntents().get(0).send(app, resultCode, null);
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private void fire(int type, long smsId) {
        // Calls the receiver directly with no broadcast. Type 0 sends the message with this id;
        // types 1 and 2 are the reminders, for which the tests pass id 0.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("type", type).putExtra("sms_id", smsId));
    }

    @Test
    public void listShowsNewestFirstWithNamesThenDeletesAndSendsNow() throws Exception {
        // The older message carries one attachment and the newer one none; their ids set the list
        // order.
        save(1000, "5550001", "old", new Attachment("file:///a.jpg"));
        save(2000, "5550002", "new");
        ScheduledSmsActivity activity = Robolectric.setupActivity(ScheduledSmsActivity.class);
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());
        // Row 0 is the newer message, shown by number, and row 1 resolves to the contact's name.
        assertEquals("5550002", name(list, 0));
        assertEquals("Alice", name(list, 1));

        list.getChildAt(1).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alice", ((TextView) options.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The options dialog shows one view per attachment.
        assertEquals(1, ((ViewGroup) options.findViewById(R.id.images_wrap)).getChildCount());
        // The negative button deletes the message, leaving one.
        options.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, ScheduledSms.getAll().size());

        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextMultipartParams sent = awaitSent();
        assertEquals("5550002: new", sent.getDestinationAddress() + ": " + sent.getParts().get(0));
        assertTrue(ScheduledSms.getAll().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void sendAlarmSendsOnlyAsDefaultSmsAppAndRemovesOnlyOnSuccess() throws Exception {
        save(3000, "5550001", "hello");
        // While another package is the default SMS app, the send alarm sends nothing.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        fire(0, 3000);
        assertEquals(null, smsManager().getLastSentMultipartTextMessageParams());

        DeviceStandIns.makeDefaultSmsApp(app);
        fire(0, 3000);
        ShadowSmsManager.TextMultipartParams sent = awaitSent();
        assertEquals("hello", sent.getParts().get(0));
        // A failed send keeps the message and posts no notification.
        reportSent(sent, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(1, ScheduledSms.getAll().size());
        assertTrue(notificationTitles().isEmpty());

        // The last params are cleared so awaitSent waits for the new send instead of returning the
        // failed one.
        smsManager().clearLastSentMultipartTextMessageParams();
        fire(0, 3000);
        reportSent(awaitSent(), Activity.RESULT_OK);
        assertTrue(ScheduledSms.getAll().isEmpty());
        // Success removes the message and posts exactly one notification, titled
        // sms_should_sent_title.
        assertEquals(Arrays.asList(app.getString(R.string.sms_should_sent_title)), notificationTitles());
    }

    @Test
    public void eachScheduledMessageKeepsItsOwnAlarm() {
        // Two messages for the same number each get an alarm; had they shared one PendingIntent,
        // the second would replace the first and leave one.
        AlarmReceiver.scheduleSms(app, save(5000, "5550001", "a"));
        AlarmReceiver.scheduleSms(app, save(6000, "5550001", "b"));
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void setupReminderOffersBackupThenAppLockUntilBothVisitedThenCancels() {
        AlarmReceiver.scheduleDailyAlarms(app);
        Prefs prefs = Prefs.getInstance();
        // The first setup reminder offers backup while the backup screen has not been visited.
        fire(1, 0);
        assertEquals(Arrays.asList(app.getString(R.string.backup_restore)), notificationTitles());
        prefs.putBoolean("backup_activity_visited", true);
        // Notifications are cleared so the next check sees only the new reminder.
        app.getSystemService(NotificationManager.class).cancelAll();
        fire(1, 0);
        assertEquals(Arrays.asList(app.getString(R.string.app_lock_notification_title)), notificationTitles());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm at index 1 repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(1).getIntervalMs());
        prefs.putBoolean("pin_activity_visited", true);
        // With both screens visited the reminder stops: the notification count stays at one, the
        // daily repeating alarm is cancelled, and the alarm left is a one-shot with interval 0.
        fire(1, 0);
        assertEquals(1, notificationTitles().size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(0, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void removeAdsReminderOpensTheRemoveAdsDialog() throws Exception {
        fire(2, 0);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.remove_ads_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent shows that the notification opens FlavourMainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FlavourMainActivity.class.getName(), open.getComponent().getClassName());
        FlavourMainActivity main = Robolectric.buildActivity(FlavourMainActivity.class, open).setup().get();
        // The dialog fragment appears only after posted work, so up to 100 rounds of 100 ms fake
        // time and a 20 ms sleep run before its tag is checked.
        for (int i = 0; i < 100 && main.getSupportFragmentManager().findFragmentByTag("dialog_remove_ads") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_remove_ads"));
    }
}

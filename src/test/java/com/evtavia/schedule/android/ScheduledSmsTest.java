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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.messaging.sms.Prefs;
import device.DeviceStandIns;

/** J10 scheduled list, J11 alarms. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSmsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Alice");
        contact.put("data1", "5550001");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
    }

    private static ScheduledSms save(long id, String number, String body, Attachment... attachments) {
        ScheduledSms sms = new ScheduledSms(id, number, body, id, new ArrayList<>(Arrays.asList(attachments)));
        sms.saveToPreferences();
        return sms;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    private static ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getDefault());
    }

    /** Waits for the sending thread to hand the text to SmsManager. */
    private static ShadowSmsManager.TextSmsParams awaitSent() throws InterruptedException {
        for (int i = 0; i < 100 && smsManager().getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(50);
        }
        return smsManager().getLastSentTextMessageParams();
    }

    /** The sent-status broadcast the radio gives back. */
    private void reportSent(int resultCode) {
        app.sendOrderedBroadcast(new Intent("sms_mms_sent").putExtra("message_uri", "content://sms/7"), null, null, null, resultCode, null, null);
        idle();
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private void fire(int type, long smsId) {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("type", type).putExtra("sms_id", smsId));
    }

    @Test
    public void listShowsNewestFirstWithNamesThenDeletesAndSendsNow() throws Exception {
        save(1000, "5550001", "old");
        save(2000, "5550002", "new", new Attachment("file:///a.jpg"));
        ScheduledSmsActivity activity = Robolectric.setupActivity(ScheduledSmsActivity.class);
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        layout(list);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());
        assertEquals("5550002", name(list, 0));
        assertEquals("Alice", name(list, 1));

        list.getChildAt(0).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewGroup) options.findViewById(R.id.images_wrap)).getChildCount());
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowSmsManager.TextSmsParams sent = awaitSent();
        assertEquals("5550002", sent.getDestinationAddress());
        assertEquals("new", sent.getText());
        idle();

        layout(list);
        list.getChildAt(0).performClick();
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alice", shadowOf(options).getTitle().toString());
        options.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ScheduledSms.getAll().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void emptyScheduleShowsTheEmptyText() {
        ScheduledSmsActivity activity = Robolectric.setupActivity(ScheduledSmsActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void sendAlarmSendsAndRemovesOnlyOnSuccess() throws Exception {
        save(3000, "5550001", "hello");
        fire(0, 3000);
        assertEquals("hello", awaitSent().getText());
        reportSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(1, ScheduledSms.getAll().size());
        assertTrue(notificationTitles().isEmpty());

        smsManager().clearLastSentTextMessageParams();
        fire(0, 3000);
        awaitSent();
        reportSent(Activity.RESULT_OK);
        assertTrue(ScheduledSms.getAll().isEmpty());
        assertEquals(Arrays.asList(app.getString(R.string.sms_should_sent_title)), notificationTitles());
    }

    @Test
    public void sendAlarmKeepsTheMessageWhenNotTheDefaultSmsApp() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        save(4000, "5550001", "hello");
        fire(0, 4000);
        Thread.sleep(300);
        assertEquals(null, smsManager().getLastSentTextMessageParams());
        assertEquals(1, ScheduledSms.getAll().size());
    }

    @Test
    public void eachScheduledMessageKeepsItsOwnAlarm() {
        AlarmReceiver.scheduleSms(app, save(5000, "5550001", "a"));
        AlarmReceiver.scheduleSms(app, save(6000, "5550001", "b"));
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void setupReminderOffersBackupThenAppLockUntilBothVisitedThenCancels() {
        AlarmReceiver.scheduleDailyAlarms(app);
        Prefs prefs = Prefs.getInstance();
        prefs.putBoolean("backup_activity_visited", false);
        fire(1, 0);
        prefs.putBoolean("backup_activity_visited", true);
        fire(1, 0);
        assertEquals(Arrays.asList(app.getString(R.string.backup_restore), app.getString(R.string.app_lock_notification_title)), notificationTitles());

        prefs.putBoolean("pin_activity_visited", true);
        fire(1, 0);
        assertEquals(2, notificationTitles().size());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            assertEquals(0, alarm.getInterval());
        }
    }

    @Test
    public void removeAdsReminderOpensTheRemoveAdsDialog() {
        fire(2, 0);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.remove_ads_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntents()[shadowOf(notification.contentIntent).getSavedIntents().length - 1];
        assertEquals(FlavourMainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("remove_ads_alarm_set", false));
    }
}

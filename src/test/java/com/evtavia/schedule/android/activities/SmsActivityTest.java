package com.evtavia.schedule.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.ScheduledSmsTest;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.ScheduledSms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.telephony.SmsManager;

import app.camera.ContactLookup;
import app.ui.lists.MessageAdapter;
import device.DeviceStandIns;

/** The conversation, scheduling and the attachment viewer, all through SmsActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScheduledSmsTest.PhoneApp.class)
public class SmsActivityTest {
    /**
     * Every insert, open and count in this class uses this one number.
     */
    private static final String NUMBER = "+15550100";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        resolver = app.getContentResolver();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of running due main-looper tasks with a 10 ms real sleep between them,
        // about 3 s, so background loads can post their results. Unlike the main screen's version,
        // it does not move the clock and stops as soon as the condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final idle runs anything posted after the last check, before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * type is a Telephony.Sms type, 1 for inbox and 2 for sent; every row starts unread, so the
     * marking as read can be checked.
     */
    private long insertSms(String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("address", NUMBER);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        values.put("read", 0);
        // The new row's id is the last path segment of the URI that insert returns.
        return Long.parseLong(resolver.insert(Uri.parse("content://sms"), values).getLastPathSegment());
    }

    private static Bitmap png() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    private ActivityController<SmsActivity> open() throws InterruptedException {
        Intent intent = new Intent(app, SmsActivity.class).putExtra("phone_number", NUMBER)
                .putExtra("thread_id", android.provider.Telephony.Threads.getOrCreateThreadId(app, NUMBER));
        ActivityController<SmsActivity> controller = Robolectric.buildActivity(SmsActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // The list becomes visible once loaded; the explicit 480 by 1600 layout then creates the
        // child rows that the tests click.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return controller;
    }

    private static List<Message> messages(SmsActivity activity) {
        // getMessages is the adapter's list; tests keep this reference and see it change as
        // messages arrive and change type.
        return ((MessageAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter()).getMessages();
    }

    /**
     * The selection is passed as raw SQL with no arguments.
     */
    private int count(String uri, String selection) {
        try (Cursor c = resolver.query(Uri.parse(uri), null, selection, null, null)) {
            return c.getCount();
        }
    }

    private static void send(SmsActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.message)).setText(text);
        activity.findViewById(R.id.send).performClick();
    }

    private static ShadowSmsManager smsManager() {
        // Sends go through the manager for subscription 1, so this shadow records their params.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
    }

    @Test
    public void conversationShowsThreadMarksReadSendsAndReceives() throws Exception {
        long now = System.currentTimeMillis();
        // Two SMS, a minute and 50 s old, plus an MMS; the MMS is newest and sits at index 0.
        insertSms("hello", 1, now - 60000);
        insertSms("hi back", 2, now - 50000);
        DeviceStandIns.storeMms(app, NUMBER, "look", png());
        ActivityController<SmsActivity> controller = open();
        SmsActivity activity = controller.get();

        List<Message> messages = messages(activity);
        assertEquals(3, messages.size());
        assertEquals("look", messages.get(0).getBody());
        assertEquals(1, messages.get(0).getAttachments().size());
        assertEquals("hello", messages.get(2).getBody());
        // One sent and two received: the sent SMS on one side, the received SMS and the MMS on the
        // other.
        assertEquals("1", ((TextView) activity.findViewById(R.id.sent_text)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.received_text)).getText().toString());
        // Opening marks every unread SMS and MMS of the thread as read.
        assertEquals(0, count("content://sms", "read = 0"));
        assertEquals(0, count("content://mms", "read = 0"));

        send(activity, "on my way");
        waitUntil(() -> smsManager().getLastSentMultipartTextMessageParams() != null);
        // The sent text is already at the top of the same list object before the send result
        // arrives, and the input is cleared.
        assertEquals("on my way", messages.get(0).getBody());
        assertEquals("", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        ShadowSmsManager.TextMultipartParams params = smsManager().getLastSentMultipartTextMessageParams();
        assertEquals(NUMBER, params.getDestinationAddress());
        assertEquals("on my way", params.getParts().get(0));
        Intent sent = shadowOf(params.getSentIntents().get(0)).getSavedIntent();
        // The saved intent of the sent PendingIntent is broadcast ordered with RESULT_OK, after
        // which the message turns to MESSAGE_TYPE_SENT.
        app.sendOrderedBroadcast(sent, null, null, null, android.app.Activity.RESULT_OK, null, null);
        waitUntil(() -> messages.get(0).getType() == Telephony.Sms.MESSAGE_TYPE_SENT);
        // getItemId is the provider row id, so the sent body is found under that row.
        assertEquals(1, count("content://sms/" + messages.get(0).getItemId(), "body = 'on my way'"));

        controller.pause().resume(); // a dialog over it, say: still one listener
        app.sendBroadcast(new Intent("sms_received").setPackage(app.getPackageName())
                .putExtra("phone_number", NUMBER).putExtra("sms_body", "are you there?"));
        // Five messages: the three shown at first, the sent one, and the received one, which is
        // added once.
        waitUntil(() -> messages.size() == 5);
        assertEquals("are you there?", messages.get(0).getBody());
        assertEquals(1, messages.get(0).getType());

        // opened from a picked contact, the thread is marked read too
        insertSms("unread", 1, now);
        DeviceStandIns.addContact(app, "Ann", NUMBER);
        // Only the contact data URI is passed, with no number or thread id; the activity resolves
        // the contact and still marks the new unread row as read.
        Robolectric.buildActivity(SmsActivity.class, new Intent(app, SmsActivity.class)
                .putExtra("uri", "content://com.android.contacts/data/phones/1")).setup();
        assertEquals(0, count("content://sms", "read = 0"));
    }

    @Test
    public void sharedImageGoesAsMms() throws Exception {
        insertSms("hello", 1, System.currentTimeMillis());
        File image = new File(app.getCacheDir(), "shared.png");
        try (OutputStream out = new FileOutputStream(image)) {
            png().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, SmsActivity.class).putExtra("phone_number", NUMBER)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachment_container).getVisibility());
        send(activity, "photo");
        waitUntil(() -> messages(activity).size() == 2);
        Message sent = messages(activity).get(0);
        // With an attachment, the message goes as MMS: it is listed with one attachment, the
        // attachment row is cleared, and no text send happens.
        assertTrue(sent.isMms());
        assertEquals(1, sent.getAttachments().size());
        assertEquals(View.GONE, activity.findViewById(R.id.attachment_container).getVisibility());
        waitUntil(() -> smsManager().getLastSentMultimediaMessageParams() != null);
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        Intent mmsSent = shadowOf(smsManager().getLastSentMultimediaMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(mmsSent, null, null, null, android.app.Activity.RESULT_OK, null, null);
        waitUntil(() -> sent.getType() == Telephony.Sms.MESSAGE_TYPE_SENT);
        assertEquals(1, count("content://mms/" + sent.getItemId(), null));

        // the next plain text is an SMS, and the MMS keeps its own picture
        send(activity, "plain");
        waitUntil(() -> smsManager().getLastSentMultipartTextMessageParams() != null);
        assertEquals(1, sent.getAttachments().size());
        assertTrue(messages(activity).get(0).getAttachments().isEmpty());
    }

    @Test
    public void contextMenuCopiesAndDeletesAndPanelSavesMuteAndColour() throws Exception {
        long id = insertSms("keep this", 1, System.currentTimeMillis());
        ActivityController<SmsActivity> controller = open();
        SmsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // A long press on the only row opens its context menu; item id 1 copies the body, and id 0
        // deletes it after confirmation.
        list.getChildAt(0).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("keep this", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        activity.onContextItemSelected(new RoboMenuItem(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the delete run; afterwards both the list and the provider row are empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, messages(activity).size());
        assertEquals(0, count("content://sms/" + id, null));

        activity.findViewById(R.id.mute).performClick();
        // Muting and the picked colour are stored on the number's contact and read back through
        // ContactLookup.
        activity.onColorSelected(0, 0xFF00AA00);
        assertTrue(ContactLookup.getContact(NUMBER).isMuted());
        assertEquals(0xFF00AA00, ContactLookup.getContact(NUMBER).getColor());

        activity.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The phone button starts ACTION_DIAL with a tel: URI, which opens the dialer without
        // placing a call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + NUMBER, dial.getDataString());

        // without a store app, the video call app's store page in a browser
        String page = "https://play.google.com/store/apps/details?id=com.recommended.videocall";
        DeviceStandIns.onlyBrowserFor(app, page);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.video_call));
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
        // checkActivities(false) leaves later starts unchecked.
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void attachmentViewerOpensAtTappedAttachment() throws Exception {
        insertSms("hello", 1, System.currentTimeMillis() - 60000);
        ContentValues earlier = new ContentValues();
        // MMS dates are in seconds, so this moves the first MMS 30 s back: older than the second
        // MMS and newer than the SMS at 60 s.
        earlier.put("date", System.currentTimeMillis() / 1000 - 30);
        resolver.update(DeviceStandIns.storeMms(app, NUMBER, "one picture", png()), earlier, null, null);
        DeviceStandIns.storeMms(app, NUMBER, "two pictures", png(), png());
        SmsActivity activity = open().get();
        // every MMS of the thread has its text and pictures
        assertEquals("one picture", messages(activity).get(1).getBody());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Row 0 is the newer MMS with two pictures; row 1 is the older MMS with one picture, whose
        // image is tapped.
        assertEquals(2, ((ViewGroup) list.getChildAt(0).findViewById(R.id.images_wrap)).getChildCount());

        ((ViewGroup) list.getChildAt(1).findViewById(R.id.images_wrap)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AttachmentDetailActivity viewer = Robolectric.buildActivity(AttachmentDetailActivity.class, intent)
                .setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // The viewer's adapter appears only after its images load, so the page count is read after
        // that.
        waitUntil(() -> pager.getAdapter() != null);
        // Three pages: two pictures from the newer MMS and one from the older.
        assertEquals(3, pager.getAdapter().getCount());
        // The viewer lists the thread's images newest message first, so the older MMS's is page 2.
        assertEquals(2, pager.getCurrentItem());

        // a number with no SMS shows its MMS, found by its thread
        DeviceStandIns.storeMms(app, "+15550177", "only picture", png());
        // Only the number is passed in the intent, with no thread id.
        SmsActivity mmsOnly = Robolectric.buildActivity(SmsActivity.class,
                new Intent(app, SmsActivity.class).putExtra("phone_number", "+15550177")).setup().get();
        waitUntil(() -> messages(mmsOnly).size() == 1);
        assertEquals("only picture", messages(mmsOnly).get(0).getBody());
    }

    /** Picks a date and time through the two pickers the schedule button opens. */
    private static void pickTime(SmsActivity activity, Calendar time) {
        // The schedule button opens the date dialog; after its positive button and an idle, the
        // time dialog is the latest dialog.
        activity.findViewById(R.id.button_schedule).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledMessageIsStoredWithExactAlarm() throws Exception {
        insertSms("hello", 1, System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SmsActivity activity = open().get();
        // Tomorrow at 09:30; Calendar.getInstance keeps the current seconds, which the pickers
        // never set.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, 9);
        time.set(Calendar.MINUTE, 30);
        pickTime(activity, time);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduled_container).getVisibility());

        send(activity, "good morning");
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledSms> scheduled = ScheduledSms.getAll();
        assertEquals(1, scheduled.size());
        assertEquals("good morning", scheduled.get(0).getBody());
        assertEquals(NUMBER, scheduled.get(0).getPhoneNumber());
        // Compared in whole minutes because the seconds can differ: 09:30:00 and 09:30:41 both
        // divide by 60000 to the same minute.
        assertEquals(time.getTimeInMillis() / 60000, scheduled.get(0).getDate() / 60000);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next alarm fires at exactly the stored time, and no text is sent now.
        assertEquals(scheduled.get(0).getDate(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        assertEquals(View.GONE, activity.findViewById(R.id.scheduled_container).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void scheduleRefusesPastTimesAndLessThanAMinuteAtSend() throws Exception {
        insertSms("hello", 1, System.currentTimeMillis());
        SmsActivity activity = open().get();
        Calendar past = Calendar.getInstance();
        // Midnight today is already past, so the picker refuses it with a toast and leaves the
        // scheduled row hidden.
        past.set(Calendar.HOUR_OF_DAY, 0);
        past.set(Calendar.MINUTE, 0);
        pickTime(activity, past);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.findViewById(R.id.scheduled_container).getVisibility());

        // The next whole minute is accepted by the picker but is less than a minute away at send.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            // Moves past the minute boundary so that the next whole minute picked below is still
            // in the future when the picker checks it. For example, at 10:15:59 the time would
            // pass 10:16 within a second; after the sleep it is 10:16:02, and 10:17 is picked.
            Thread.sleep(3000);
        }
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 1);
        pickTime(activity, soon);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduled_container).getVisibility());
        // At send time the picked minute is under 60 s away, for example 40 s at 10:15:20 for
        // 10:16, so a second toast appears and nothing is stored.
        send(activity, "too soon");
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ScheduledSms.getAll().isEmpty());
    }

    @Test
    public void sendNeedsTextOrAttachmentAndTheDefaultSmsRole() throws Exception {
        insertSms("hello", 1, System.currentTimeMillis());
        SmsActivity activity = open().get();
        // Empty text with no attachment does nothing: no message is added and no dialog opens.
        send(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages(activity).size());
        assertNull(ShadowDialog.getLatestDialog());

        // With another package as the default SMS app, sending shows a dialog and neither adds a
        // message nor sends text.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        activity = open().get();
        send(activity, "not allowed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // The idle and the short sleep give any send work time to show up before the counts are
        // checked.
        Thread.sleep(100);
        assertEquals(1, messages(activity).size());
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
    }
}

/*
 * Robolectric tests of the messaging path. Incoming SMS and MMS are stored in the provider,
 * announced with one notification per sender and rebroadcast as an sms_received intent. Sent SMS
 * and MMS statuses reach a callback as an id or as -1. SmsThreadLoader merges SMS and MMS rows
 * into threads. The class itself is the sent callback and collects the reported ids in a list.
 * setUp installs DeviceStandIns and a contact named Ann before each test, and tearDown clears the
 * open-thread number that one test sets.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.SmsSender;
import com.evtavia.schedule.android.receivers.MmsBroadcastReceiver;
import com.evtavia.schedule.android.receivers.MmsReceivedReceiver;
import com.evtavia.schedule.android.receivers.MmsSentReceiver;
import com.evtavia.schedule.android.receivers.SmsSentReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import app.messaging.sms.SmsThreadLoader;
import device.DeviceStandIns;

/** Incoming SMS/MMS, sent status, notifications and the thread list data. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyTest implements SmsSentReceiver.SmsSentCallback, MmsSentReceiver.MmsSentCallback {
    /**
     * Sender used throughout; the contact set up in setUp names it Ann, and its notification id is
     * 15550100.
     */
    private static final String ANN = "+15550100";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onSuccess and onError in call order, with -1 for an error, so a whole sequence of
     * outcomes can be compared at once.
     */
    private final List<Integer> ids = new ArrayList<>();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        DeviceStandIns.install(app);
        DeviceStandIns.addContact(app, "Ann", ANN);
        // Shadow over the real NotificationManager, so posted notifications can be fetched by id.
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // The field is static, so a number left here would make later messages from that sender
        // count as read in other tests.
        SmsActivity.currentPhoneNumber = null;
    }

    /**
     * Polls up to 250 times, 20 ms apart (about five seconds), idling the main looper each round
     * so callbacks posted by background work can run; fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Picks the app's rebroadcasts of incoming messages out of every broadcast sent so far; the
     * list only grows within a test, so its size counts deliveries.
     */
    private List<Intent> received() {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("sms_received".equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private Cursor inbox() {
        // The projection order fixes the columns: 0 is address, 1 is body, 2 is read.
        return app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"address", "body", "read"}, null, null, null);
    }

    @Test
    public void incomingSmsIsJoinedStoredNotifiedAndBroadcast() throws Exception {
        // Two parts of one message; the stored and broadcast body joins them into "Hello there",
        // keeping the first part's trailing space.
        DeviceStandIns.deliverSms(app, ANN, "Hello ", "there");
        // The broadcast is treated as the sign that storing and notifying are done, since the
        // assertions below read both without waiting.
        waitFor(() -> received().size() == 1);
        try (Cursor c = inbox()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Joined so that one assertion covers all three columns; the trailing 0 means the
            // message was stored unread.
            assertEquals(ANN + " Hello there 0", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
        }
        // The notification id is derived from the sender's number; this assertion pins ANN to
        // 15550100, the id used in the lookups below.
        assertEquals(15550100, NotificationHelper.phoneNumberToId(ANN));
        Notification n = notifications.getNotification(15550100);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // An unmuted contact posts on the default channel; the next test covers the muted case.
        assertEquals("default_channel", n.getChannelId());
        assertEquals("Hello there", received().get(0).getStringExtra("sms_body"));

        // each sender's notification opens its own conversation
        DeviceStandIns.deliverSms(app, "+15550111", "Hi");
        waitFor(() -> received().size() == 2);
        // For both senders, the notification's tap intent carries a phone number that maps back to
        // the same id, so each notification opens its own thread.
        for (int id : new int[]{15550100, 15550111}) {
            Intent open = shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
            assertEquals(id, NotificationHelper.phoneNumberToId(open.getStringExtra("phone_number")));
        }

        // numbers of more than ten digits keep a notification each
        DeviceStandIns.deliverSms(app, "+441632960001", "Hi");
        DeviceStandIns.deliverSms(app, "+441632960002", "Hi");
        waitFor(() -> received().size() == 4);
        assertEquals(4, notifications.size());
    }

    @Test
    public void smsForTheOpenThreadIsReadAndMutedContactUsesMutedChannel() throws Exception {
        // ANN is saved as muted before delivery, and the open-thread number marks ANN's
        // conversation as the one on screen.
        new Contact(ANN).setMuted(true).saveToPreferences();
        SmsActivity.currentPhoneNumber = ANN;
        DeviceStandIns.deliverSms(app, ANN, "Hi");
        waitFor(() -> received().size() == 1);
        try (Cursor c = inbox()) {
            c.moveToFirst();
            // read is 1 because the message arrived for the thread that is currently open.
            assertEquals(1, c.getInt(2));
        }
        assertEquals("muted_channel", notifications.getNotification(15550100).getChannelId());
        // The rebroadcast tells listeners the message was already read.
        assertTrue(received().get(0).getBooleanExtra("is_read", false));
    }

    private Uri storeMms(int images) throws Exception {
        // Every image is the same 40x30 bitmap; the count, which may be 0, sets how many image
        // parts the stored MMS gets.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        return DeviceStandIns.storeMms(app, ANN, "Look", Collections.nCopies(images, image).toArray(new Bitmap[0]));
    }

    @Test
    public void incomingMmsWithOneImageShowsIt() throws Exception {
        // The receiver's callback is called directly with the stored message's uri, and the
        // notification is read right after without any waiting.
        new MmsReceivedReceiver().onMessageReceived(app, storeMms(1));
        Notification n = notifications.getNotification(15550100);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // With a single image the notification shows the picture, and the MMS text becomes its
        // summary.
        assertEquals("Look", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // is_mms tells this rebroadcast apart from SMS rebroadcasts, which use the same action.
        assertTrue(received().get(0).getBooleanExtra("is_mms", false));
    }

    /** An M-Notification.ind as the carrier pushes it: from ANN, 1000 bytes, content at location. */
    private static byte[] notificationInd(String location) throws Exception {
        // The sender is written as ASCII between the fixed header bytes and a zero terminator.
        byte[] from = (ANN + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92,
                (byte) 0x89, (byte) (from.length + 2), (byte) 0x80});
        pdu.write(from);
        pdu.write(new byte[]{0, (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 2, 0x03, (byte) 0xE8,
                (byte) 0x88, 4, (byte) 0x81, 2, 0x1C, 0x20, (byte) 0x83});
        // The content location ends the PDU as a zero-terminated ASCII string, so it can later be
        // matched against the download request.
        pdu.write(location.getBytes(StandardCharsets.US_ASCII));
        pdu.write(0);
        return pdu.toByteArray();
    }

    @Test
    public void firstWapPushIsStoredAndItsDownloadAsked() throws Exception {
        String location = "http://mmsc.example/1";
        // delivered to the receiver directly, as Robolectric matches manifest receivers by action only
        new MmsBroadcastReceiver().onReceive(app, new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", notificationInd(location)));
        // The shadow of the default SmsManager records the download request the app makes after
        // storing the indication.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastDownloadedMultimediaMessageParams() != null);
        assertEquals(location, sms.getLastDownloadedMultimediaMessageParams().getLocationUrl());
        // Exactly one Mms row with this content location means the indication was stored once.
        try (Cursor c = app.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, "ct_l = ?", new String[]{location}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void incomingMmsWithSeveralImagesShowsTheCount() throws Exception {
        new MmsReceivedReceiver().onMessageReceived(app, storeMms(2));
        // With two images the notification shows a line giving the count instead of a picture.
        assertEquals("2 attachments", notifications.getNotification(15550100).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void threadLoaderGivesNewestMessagePerThreadSmsAndMmsMerged() throws Exception {
        ContentValues sms = new ContentValues();
        // Two SMS for the second number and one for ANN, dated 1000, 5000 and 2000; only the
        // newest of each thread should be returned.
        for (String[] row : new String[][]{{"+15550111", "old", "1000"}, {"+15550111", "new", "5000"}, {ANN, "sms", "2000"}}) {
            // One ContentValues is reused for every row; each pass overwrites all four keys, so
            // every insert gets a complete row.
            sms.put("address", row[0]);
            sms.put("body", row[1]);
            sms.put("date", Long.parseLong(row[2]));
            sms.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
            app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
        }
        ContentValues mmsDate = new ContentValues();
        // MMS dates count seconds while SMS dates count milliseconds, so 9 means 9000 ms. That is
        // newer than ANN's SMS at 2000 and the other thread's 5000, which puts the MMS at the head
        // of the result.
        mmsDate.put("date", 9);
        app.getContentResolver().update(storeMms(0), mmsDate, null, null);
        List<Message> result = new ArrayList<>();
        // true asks for only the newest message of each thread; the call below passes false and
        // keeps every message.
        SmsThreadLoader.INSTANCE.loadSmsThreads(app, result::addAll, true);
        // The loader answers through its callback later, so the list is polled rather than read at
        // once.
        waitFor(() -> !result.isEmpty());
        assertEquals(2, result.size());
        assertTrue(result.get(0).isMms());
        assertEquals(ANN + " Look", result.get(0).getPhoneNumber() + " " + result.get(0).getBody());
        assertEquals("new", result.get(1).getBody());

        // with every message kept, each MMS of a thread has its details
        storeMms(0);
        List<Message> all = new ArrayList<>();
        SmsThreadLoader.INSTANCE.loadSmsThreads(app, all::addAll, false);
        waitFor(() -> !all.isEmpty());
        // Five rows: the three SMS inserted above plus the two MMS from storeMms.
        assertEquals(5, all.size());
        for (Message message : all) {
            if (message.isMms()) {
                assertEquals(ANN + " Look", message.getPhoneNumber() + " " + message.getBody());
            }
        }
    }

    @Override
    public void onSuccess(int id) {
        ids.add(id);
    }

    @Override
    public void onError(Exception e) {
        ids.add(-1);
    }

    /** As the system reports a send: the status intent with the result code. */
    private void sendStatus(Intent intent, int code) {
        // An ordered broadcast carries the result code, which the sent receiver reads as the
        // status of the send.
        app.sendOrderedBroadcast(intent, null, null, null, code, null, null);
        // Idling delivers the broadcast before returning; work the receiver hands to other threads
        // still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sentSmsReportsFailureThenTheStoredId() throws Exception {
        // Registered at runtime for the action the sent intents use; after one status the receiver
        // is gone, as checked below, so it is registered again before the second status.
        app.registerReceiver(new SmsSentReceiver(this), new IntentFilter("sms_mms_sent"));
        Message message = new Message();
        message.setPhoneNumber(ANN);
        message.setBody("Hi");
        // The send is then looked for on the SmsManager of subscription id 1, so that is the
        // manager it is expected to reach.
        SmsProvider.sendMessage(app, SmsSender.getInstance(app), message);
        ShadowSmsManager smsManager = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        waitFor(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams params = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals(ANN + ": Hi", params.getDestinationAddress() + ": " + params.getParts().get(0));
        // The app's sent PendingIntent for the first part; replaying it with a chosen code acts as
        // the radio's report.
        Intent sent = shadowOf(params.getSentIntents().get(0)).getSavedIntent();
        // Radio off: the expected results are a toast naming the cause, a row in the failed box
        // and one error callback.
        sendStatus(sent, SmsManager.RESULT_ERROR_RADIO_OFF);
        // The toast and the failed-box row both come from background work, so they are awaited
        // together.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && firstId(Uri.parse("content://sms/failed")) > 0);
        assertEquals("Sms could not be sent: Radio off", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(-1), ids);
        // No receiver is left for the action, so every status needs its own registration.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("sms_mms_sent")).isEmpty());

        app.registerReceiver(new SmsSentReceiver(this), new IntentFilter("sms_mms_sent"));
        // The same sent intent, replayed with success, now has to yield a stored id.
        sendStatus(sent, Activity.RESULT_OK);
        // The library reports a status while its worker thread still moves the row to its box.
        waitFor(() -> ids.size() == 2 && firstId(Telephony.Sms.Sent.CONTENT_URI) == ids.get(1));
    }

    /** The newest row's id in an SMS box, or 0 when the box is empty. */
    private int firstId(Uri box) {
        try (Cursor c = app.getContentResolver().query(box, new String[]{"_id"}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Test
    public void sentIdsComeFromTheUriElseTheSentTableAndMmsNeedsANumericUri() throws Exception {
        ContentValues row = new ContentValues();
        row.put("address", ANN);
        // A row placed straight into the sent box; the status intent below carries no uri, so the
        // receiver has to take this id from the sent table.
        long sentId = ContentUris.parseId(app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, row));
        app.registerReceiver(new SmsSentReceiver(this), new IntentFilter("sms_mms_sent"));
        sendStatus(new Intent("sms_mms_sent"), Activity.RESULT_OK);
        waitFor(() -> ids.size() == 1);
        // A numeric last segment yields id 7 on success, while a non-numeric one yields an error
        // callback even though the result code is OK.
        for (String uri : new String[]{"content://mms/7", "content://mms/x"}) {
            app.registerReceiver(new MmsSentReceiver(this), new IntentFilter("mms_sent"));
            sendStatus(new Intent("mms_sent").putExtra("content_uri", uri)
                    .putExtra("file_path", File.createTempFile("mms", null).getPath()), Activity.RESULT_OK);
            // The count reaches 2 after the uri ending in 7 and 3 after the one ending in x, one
            // callback per status.
            waitFor(() -> ids.size() == (uri.endsWith("7") ? 2 : 3));
        }
        // A fresh receiver is registered before this status too, as in the loop.
        app.registerReceiver(new MmsSentReceiver(this), new IntentFilter("mms_sent"));
        // No uri and a no-service result code: an error, which gives the final -1.
        sendStatus(new Intent("mms_sent"), SmsManager.RESULT_ERROR_NO_SERVICE);
        waitFor(() -> ids.size() == 4);
        // sentId is narrowed to int because the callback reports int ids.
        assertEquals(List.of((int) sentId, 7, -1, -1), ids);
    }
}

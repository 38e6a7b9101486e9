package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;

import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.SmsSender;
import com.evtavia.schedule.android.receivers.MmsReceivedReceiver;
import com.evtavia.schedule.android.receivers.MmsSentReceiver;
import com.evtavia.schedule.android.receivers.SmsSentReceiver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import app.messaging.sms.SmsThreadLoader;
import device.DeviceStandIns;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
    private static final String ANN = "+15550100";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        DeviceStandIns.install(app);
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Ann");
        ann.put(ContactsContract.CommonDataKinds.Phone.NUMBER, ANN);
        resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ann);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        SmsActivity.currentPhoneNumber = null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A GSM SMS-DELIVER pdu, text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0);
        out.write(4);
        out.write(digits.length());
        out.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0);
        out.write(8);
        out.write(new byte[]{0x52, 0x21, 0x51, 0x12, 0, 0, 0}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void deliverSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName())
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
    }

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
        return resolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"address", "body", "read"}, null, null, null);
    }

    @Test
    public void incomingSmsIsJoinedStoredNotifiedAndBroadcast() throws Exception {
        deliverSms(ANN, "Hello ", "there");
        waitFor(() -> received().size() == 1);
        try (Cursor c = inbox()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(ANN, c.getString(0));
            assertEquals("Hello there", c.getString(1));
            assertEquals(0, c.getInt(2));
        }
        Notification n = notifications.getNotification(NotificationHelper.phoneNumberToId(ANN));
        assertEquals(15550100, NotificationHelper.phoneNumberToId(ANN));
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("default_channel", n.getChannelId());
        assertEquals("Hello there", received().get(0).getStringExtra("sms_body"));
    }

    @Test
    public void smsForTheOpenThreadIsReadAndMutedContactUsesMutedChannel() throws Exception {
        new Contact(ANN).setMuted(true).saveToPreferences();
        SmsActivity.currentPhoneNumber = ANN;
        deliverSms(ANN, "Hi");
        waitFor(() -> received().size() == 1);
        try (Cursor c = inbox()) {
            c.moveToFirst();
            assertEquals(1, c.getInt(2));
        }
        assertEquals("muted_channel", notifications.getNotification(15550100).getChannelId());
        assertTrue(received().get(0).getBooleanExtra("is_read", false));
    }

    /** An MMS in the thread of ANN with a text part and the given number of images. */
    private Uri storeMms(int images) throws Exception {
        ContentValues values = new ContentValues();
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(app, ANN));
        Uri mms = resolver.insert(Uri.parse("content://mms/inbox"), values);
        values.clear();
        values.put("ct", "text/plain");
        values.put("text", "Look");
        resolver.insert(Uri.withAppendedPath(mms, "part"), values);
        for (int i = 0; i < images; i++) {
            values.clear();
            values.put("ct", "image/png");
            Uri part = resolver.insert(Uri.withAppendedPath(mms, "part"), values);
            try (OutputStream out = resolver.openOutputStream(part)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return mms;
    }

    @Test
    public void incomingMmsWithOneImageShowsIt() throws Exception {
        new MmsReceivedReceiver().onMessageReceived(app, storeMms(1));
        Notification n = notifications.getNotification(15550100);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Look", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertTrue(received().get(0).getBooleanExtra("is_mms", false));
    }

    @Test
    public void incomingMmsWithSeveralImagesShowsTheCount() throws Exception {
        new MmsReceivedReceiver().onMessageReceived(app, storeMms(2));
        assertEquals("2 attachments", notifications.getNotification(15550100).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void threadLoaderGivesNewestMessagePerThreadSmsAndMmsMerged() throws Exception {
        ContentValues sms = new ContentValues();
        for (String[] row : new String[][]{{"+15550111", "old", "1000"}, {"+15550111", "new", "5000"}, {ANN, "sms", "2000"}}) {
            sms.put("address", row[0]);
            sms.put("body", row[1]);
            sms.put("date", Long.parseLong(row[2]));
            sms.put("type", 1);
            resolver.insert(Telephony.Sms.CONTENT_URI, sms);
        }
        ContentValues mms = new ContentValues();
        mms.put("date", 9);
        resolver.update(storeMms(0), mms, null, null);
        List<Message> result = new ArrayList<>();
        SmsThreadLoader.INSTANCE.loadSmsThreads(app, result::addAll, true);
        waitFor(() -> !result.isEmpty());
        assertEquals(2, result.size());
        assertTrue(result.get(0).isMms());
        assertEquals(ANN, result.get(0).getPhoneNumber());
        assertEquals("Look", result.get(0).getBody());
        assertEquals("new", result.get(1).getBody());
    }

    @Test
    public void sentSmsReportsFailureThenTheStoredId() throws Exception {
        List<Integer> ids = new ArrayList<>();
        SmsSentReceiver.SmsSentCallback callback = new SmsSentReceiver.SmsSentCallback() {
            public void onSuccess(int smsId) {
                ids.add(smsId);
            }

            public void onError(Exception e) {
                ids.add(-1);
            }
        };
        SmsSentReceiver first = new SmsSentReceiver(callback);
        app.registerReceiver(first, new IntentFilter("sms_mms_sent"));
        Message message = new Message();
        message.setPhoneNumber(ANN);
        message.setBody("Hi");
        SmsProvider.sendMessage(app, SmsSender.getInstance(app), message);
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        sent.send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sms could not be sent: Radio off", ShadowToast.getTextOfLatestToast());
        assertTrue(ids.isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("sms_mms_sent")).isEmpty());

        app.registerReceiver(new SmsSentReceiver(callback), new IntentFilter("sms_mms_sent"));
        sent.send(app, Activity.RESULT_OK, null);
        waitFor(() -> !ids.isEmpty());
        try (Cursor c = resolver.query(Telephony.Sms.Sent.CONTENT_URI, new String[]{"_id", "body"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getInt(0), (int) ids.get(0));
        }
    }

    private void sendStatus(String action, Intent extras, int code) {
        app.sendOrderedBroadcast(new Intent(action).putExtras(extras), null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sentIdsComeFromTheUriElseTheSentTableAndMmsNeedsANumericUri() throws Exception {
        ContentValues row = new ContentValues();
        row.put("address", ANN);
        long sentId = ContentUris.parseId(resolver.insert(Telephony.Sms.Sent.CONTENT_URI, row));
        List<Integer> ids = new ArrayList<>();
        SmsSentReceiver.SmsSentCallback sms = new SmsSentReceiver.SmsSentCallback() {
            public void onSuccess(int smsId) {
                ids.add(smsId);
            }

            public void onError(Exception e) {
                ids.add(-1);
            }
        };
        MmsSentReceiver.MmsSentCallback mms = new MmsSentReceiver.MmsSentCallback() {
            public void onSuccess(int mmsId) {
                ids.add(mmsId);
            }

            public void onError(Exception e) {
                ids.add(-1);
            }
        };
        app.registerReceiver(new SmsSentReceiver(sms), new IntentFilter("sms_mms_sent"));
        sendStatus("sms_mms_sent", new Intent(), Activity.RESULT_OK);
        app.registerReceiver(new MmsSentReceiver(mms), new IntentFilter("mms_sent_test"));
        sendStatus("mms_sent_test", new Intent().putExtra("content_uri", "content://mms/7"), Activity.RESULT_OK);
        app.registerReceiver(new MmsSentReceiver(mms), new IntentFilter("mms_sent_test"));
        sendStatus("mms_sent_test", new Intent().putExtra("content_uri", "content://mms/x"), Activity.RESULT_OK);
        waitFor(() -> ids.size() == 3);
        assertEquals(List.of((int) sentId, 7, -1), ids);
    }
}

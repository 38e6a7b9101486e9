/*
 * Robolectric tests that drive BackupActivity and StatisticsActivity against the SMS provider that
 * DeviceStandIns installs. Backup writes every stored message to a JSON file the user picks, and
 * restore replaces all messages from such a file or keeps them when an entry is malformed.
 * Statistics groups messages by number. Each test seeds the provider with addSms; pickFile then
 * clicks a button, answers the document picker with the shared cache file, and waits through await
 * until a toast appears, the only completion signal the tests read.
 */
package com.evtavia.schedule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.schedule.android.activities.BackupActivity;
import com.evtavia.schedule.android.activities.StatisticsActivity;
import com.evtavia.schedule.android.models.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.ui.lists.StatisticsAdapter;
import device.DeviceStandIns;

/** Backup and restore, and statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScheduledSmsTest.PhoneApp.class)
public class BackupStatisticsTest {
    private Application app;
    private File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        // Backup writes to, and restore reads from, this one file, which pickFile hands to the
        // activity as a file Uri.
        file = new File(app.getCacheDir(), "backup.json");
    }

    private void addSms(String address, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        // The body is derived from the date, so the message added at 2000 is expected in the
        // backup as m2000; type and read match the fields the backup JSON is compared against.
        values.put("body", "m" + date);
        values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put("read", 1);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    private int smsCount() {
        // A query with no projection or selection returns every row, and try-with-resources closes
        // the cursor once it is counted.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper until the background work shows its result. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 200 rounds, each advancing the main looper by 20 ms of fake time and sleeping 25
        // ms of real time so the background thread can post its result; after about 5 seconds it
        // returns without failing, leaving the caller's next assertion to fail.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
    }

    /** Clicks the button, then answers the document picker it opens with the test file. */
    private BackupActivity pickFile(int button) throws Exception {
        BackupActivity activity = Robolectric.setupActivity(BackupActivity.class);
        activity.findViewById(button).performClick();
        // The click must have started an activity for result; its intent is reused so the answer
        // is routed to the same request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A toast marks the end of the work, so a toast left from an earlier call has to be
        // cleared first with ShadowToast.reset or the wait ends at once.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    private void writeRestoreFile(int count, String lastMessage) throws Exception {
        JSONArray messages = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Addresses cycle over three numbers because % binds tighter than +: i = 4 gives
            // 5550001. Dates run from 1000 upward.
            messages.put(new JSONObject().put("address", "555000" + i % 3).put("date", 1000 + i).put("body", "m" + i).put("type", 1).put("read", 1));
        }
        // The file always holds count + 1 messages, the last one supplied by the caller to test
        // which fields restore requires.
        messages.put(new JSONObject(lastMessage));
        Files.write(file.toPath(), new JSONObject().put("count", count + 1).put("messages", messages).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void backupWritesEverySmsAndShowsTheDate() throws Exception {
        pickFile(R.id.backup_now);
        assertEquals("No SMS to backup.", ShadowToast.getTextOfLatestToast());
        addSms("5550001", 1000);
        addSms("5550002", 2000);
        ShadowToast.reset();
        BackupActivity activity = pickFile(R.id.backup_now);
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, backup.getInt("count"));
        // The first entry is the message at 2000, so the newest message is expected first;
        // comparing whole strings also fixes the order of the fields.
        assertEquals(new JSONObject().put("address", "5550002").put("date", 2000).put("body", "m2000").put("type", 1).put("read", 1).toString(),
                backup.getJSONArray("messages").getJSONObject(0).toString());
        assertNotEquals("No backup yet", ((TextView) activity.findViewById(R.id.last_backup)).getText().toString());
    }

    /**
     * Any dialog shown during a restore, such as its progress dialog, must be dismissed by the
     * end, whether the restore succeeded or failed.
     */
    private static void assertNoDialogLeft() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** Restores 2, 50 and 120 messages, then files each missing one required field. */
    @Test
    public void restoreReplacesAllSmsInBatchesOrFailsAndKeepsThem() throws Exception {
        // With the caller's extra entry the files hold 2, 50 and 120 messages. An older SMS is
        // added before each round, so a count afterwards equal to the file's size shows that
        // restore replaces rather than appends.
        for (int count : new int[]{1, 49, 119}) {
            addSms("5559999", 1);
            // This last entry has no body, so body is optional for restore.
            writeRestoreFile(count, "{\"address\":\"5550009\",\"date\":9,\"type\":2,\"read\":0}");
            ShadowToast.reset();
            pickFile(R.id.restore_backup);
            assertEquals("Restore finished.", ShadowToast.getTextOfLatestToast());
            assertEquals(count + 1, smsCount());
            assertNoDialogLeft();
        }
        // the bar went through the three batches of 120
        assertEquals(66, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        // Each round drops one of date, type and read from the last of four entries; restore must
        // then fail and the 120 messages of the last successful round must survive.
        for (String field : new String[]{"date", "type", "read"}) {
            JSONObject message = new JSONObject().put("address", "1").put("date", 1).put("type", 1).put("read", 1);
            message.remove(field);
            writeRestoreFile(3, message.toString());
            ShadowToast.reset();
            pickFile(R.id.restore_backup);
            assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(120, smsCount());
            assertNoDialogLeft();
        }
    }

    /**
     * Depth-first search for a TextView whose text is exactly the given string; the loop's
     * instanceof check ends it at once for a leaf view.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statisticsListThreadsByCountWithTotalAndScrollToTheGivenNumber() throws Exception {
        // Twenty numbers from 5560 to 55619 get one message each, dated 0 to 19; the six below add
        // three, two and one messages for three more numbers, 26 messages in all across 23
        // threads.
        for (int i = 0; i < 20; i++) {
            addSms("556" + i, i);
        }
        String[] numbers = {"5550001", "5550002", "5550002", "5550003", "5550003", "5550003"};
        for (int i = 0; i < numbers.length; i++) {
            addSms(numbers[i], 100 + i);
        }
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class,
                new Intent(app, StatisticsActivity.class).putExtra("phone_number", "5560")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        List<Message> items = ((StatisticsAdapter) list.getAdapter()).getItems();
        // Threads sort by message count, and among the 21 one-message threads the test expects
        // 5560, the oldest, last at index 22.
        assertEquals(Arrays.asList("5550003", "5550002"), Arrays.asList(items.get(0).getPhoneNumber(), items.get(1).getPhoneNumber()));
        assertEquals(Arrays.asList(3, 2, 1, 1), Arrays.asList(items.get(0).getPartCount(), items.get(1).getPartCount(), items.get(2).getPartCount(), items.get(22).getPartCount()));
        assertEquals("5560", items.get(22).getPhoneNumber());
        assertTrue(showsText(activity.getWindow().getDecorView(), "Total: 26"));
        // The pressed state of the requested row is checked only after 350 ms of fake time have
        // run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(list.findViewHolderForAdapterPosition(22).itemView.isPressed());
    }
}

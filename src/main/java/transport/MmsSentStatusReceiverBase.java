/*
 * Hands the database update and the MMS-specific status work to the library's MMS sent receiver.
 * The main-thread hand-off of SentStatusReceiver still follows.
 */
package transport;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.MmsSentReceiver;

import helpers.SentStatusReceiver;

/**
 * Sent status of an MMS: the klinker library's MmsSentReceiver updates the stored row and cleans
 * up, then onStatusReceived is called.
 */
public abstract class MmsSentStatusReceiverBase extends SentStatusReceiver {
    private final MmsSentReceiver library = new MmsSentReceiver();

    @Override
    public void updateInInternalDatabase(Context context, Intent intent, int resultCode) {
        library.updateInInternalDatabase(context, intent, resultCode);
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // The library's handling runs first and synchronously. Only after that is onStatusReceived
        // queued on the main thread.
        library.onMessageStatusUpdated(context, intent, resultCode);
        super.onMessageStatusUpdated(context, intent, resultCode);
    }
}

/*
 * Bridges the send library's status callback to the main thread. Subclasses implement only
 * onStatusReceived and get the same context, intent and result code the library reported.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.klinker.android.send_message.StatusUpdatedReceiver;

/**
 * The common type of the app's sent-status receivers: a klinker status receiver (which reports
 * from a worker thread while it updates the stored message) that hands each status on to
 * onStatusReceived on the main thread.
 */
public abstract class SentStatusReceiver extends StatusUpdatedReceiver {
    public abstract void onStatusReceived(Context context, Intent intent, int result);

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // The posted call runs after onMessageStatusUpdated has returned. A new Handler on the
        // main looper works from any calling thread.
        new Handler(Looper.getMainLooper()).post(() -> onStatusReceived(context, intent, resultCode));
    }
}

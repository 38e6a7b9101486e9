/*
 * Borrows the library's SMS sent receiver solely for its database update.
 */
package transport;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.SentReceiver;

import helpers.SentStatusReceiver;

/**
 * Sent status of an SMS: the klinker library's SentReceiver updates the stored row.
 */
public abstract class SmsSentStatusReceiverBase extends SentStatusReceiver {
    @Override
    public void updateInInternalDatabase(Context context, Intent intent, int resultCode) {
        // A throwaway receiver with an empty status method. Only its row update is used, and the
        // status reaches the app solely through this class's own onMessageStatusUpdated.
        new SentReceiver() {
            @Override
            public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
            }
        }.updateInInternalDatabase(context, intent, resultCode);
    }
}

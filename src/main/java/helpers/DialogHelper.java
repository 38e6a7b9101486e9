package helpers;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.StatusUpdatedReceiver;

/**
 * The common type of the app's sent-status receivers: a klinker status receiver that hands each
 * status on to onStatusReceived.
 */
public abstract class DialogHelper extends StatusUpdatedReceiver {
    public abstract void onStatusReceived(Context context, Intent intent, int result);

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        onStatusReceived(context, intent, resultCode);
    }
}

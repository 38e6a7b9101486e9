/*
 * A one-shot receiver for the result of sending an MMS; it reports the outcome to the callback and
 * then unregisters itself. AlarmReceiver registers it just before sending. The failure path shows
 * a toast for four known codes, and the success path reads the new message id from the
 * "content_uri" extra.
 */
package com.evtavia.schedule.android.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import transport.MmsSentStatusReceiverBase;

public class MmsSentReceiver extends MmsSentStatusReceiverBase {
    private MmsSentCallback callback;

    public MmsSentReceiver(MmsSentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStatusReceived(Context context, Intent intent, int result) {
        try {
            // Failure codes other than the four listed show no toast. Every failure reaches the
            // callback's onError.
            if (result != Activity.RESULT_OK) {
                switch (result) {
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "Mms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "Mms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "Mms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, "Mms could not be sent: No service", Toast.LENGTH_SHORT).show();
                        break;
                }
                if (callback != null) {
                    callback.onError(new Exception("Mms could not be sent: " + result));
                }
            } else {
                // A last segment that is absent or not a number leaves mmsId at 0, which is then
                // reported through onError as a missing id.
                Uri mmsUri = Uri.parse(intent.getStringExtra("content_uri"));
                int mmsId = 0;
                try {
                    String mmsLastPathSegment = mmsUri.getLastPathSegment();
                    if (mmsLastPathSegment != null) {
                        mmsId = Integer.parseInt(mmsLastPathSegment);
                    }
                } catch (Exception e) {

                }

                if (callback != null) {
                    if (mmsId > 0) {
                        callback.onSuccess(mmsId);
                    } else {
                        callback.onError(new Exception("Can not get mms id"));
                    }
                }
            }
            // Reached after both the success and the failure branch, so each registered instance
            // handles one status broadcast.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Implemented inline by AlarmReceiver, where onSuccess shows the sent notification and removes
     * the scheduled entry.
     */
    public interface MmsSentCallback {
        void onSuccess(int mmsId);

        void onError(Exception e);
    }
}

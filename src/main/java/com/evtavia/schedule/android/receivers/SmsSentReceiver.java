/*
 * A one-shot receiver for the result of sending an SMS, reporting to the callback and then
 * unregistering itself, like MmsSentReceiver. On success it takes the id from the "message_uri"
 * extra. When that extra is missing, empty or not numeric, it uses the id of the first row in the
 * sent box instead. An id of 0 is reported as an error.
 */
package com.evtavia.schedule.android.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Toast;

import transport.SmsSentStatusReceiverBase;

public class SmsSentReceiver extends SmsSentStatusReceiverBase {
    private SmsSentCallback callback;

    public SmsSentReceiver(SmsSentCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null when the extra is missing, since the resulting exception is caught, or when it
     * parses to an empty URI.
     */
    private Uri getMessageUri(Intent intent) {
        try {
            Uri messageUri = Uri.parse(intent.getStringExtra("message_uri"));
            if (!messageUri.toString().equals("")) {
                return messageUri;
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Queries the sent box with no selection or sort order and takes the first row's _id; 0 when
     * there are no rows or the query returns null.
     */
    private int getLastSentSmsId(Context context) {
        Uri sent = Telephony.Sms.Sent.CONTENT_URI;
        int messageId = 0;

        Cursor c = context.getContentResolver().query(sent,
                null, null, null, null);

        if (c != null && c.moveToFirst()) {
            messageId = c.getInt(c.getColumnIndex("_id"));
        }
        if (c != null)
            c.close();

        return messageId;
    }

    @Override
    public void onStatusReceived(Context context, Intent intent, int result) {
        try {
            // Only four failure codes get a toast; every failure still reaches onError with the
            // numeric code in its message.
            if (result != Activity.RESULT_OK) {
                switch (result) {
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "Sms could not be sent: Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "Sms could not be sent: Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "Sms could not be sent: Radio off", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, "Sms could not be sent: No service", Toast.LENGTH_SHORT).show();
                        break;
                }
                if (callback != null) {
                    callback.onError(new Exception("Sms could not be sent: " + result));
                }
            } else {
                int messageId = 0;
                Uri messageUri = getMessageUri(intent);
                if (messageUri == null) {
                    messageId = getLastSentSmsId(context);
                } else {
                    try {
                        String smsLastPathSegment = messageUri.getLastPathSegment();
                        if (smsLastPathSegment != null) {
                            messageId = Integer.parseInt(smsLastPathSegment);
                        }
                    } catch (Exception e) {
                        // A last segment that is not a number falls back to the sent-box lookup
                        // instead of failing.
                        messageId = getLastSentSmsId(context);
                    }
                }

                if (callback != null) {
                    // 0 means no id was found by either route.
                    if (messageId > 0) {
                        callback.onSuccess(messageId);
                    } else {
                        callback.onError(new Exception("Can not get sms id"));
                    }
                }
            }
            // Reached after both branches, so the receiver handles a single status broadcast.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public interface SmsSentCallback {
        void onSuccess(int smsId);

        void onError(Exception e);
    }
}

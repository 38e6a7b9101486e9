/*
 * Handles an MMS that the klinker library has already stored. It takes the id from the message URI
 * and reads that row from the Telephony MMS provider. It then fills in the parts through
 * SmsProvider and resolves the contact. Finally it shows a notification and rebroadcasts the
 * message inside the app through SmsBroadcastReceiver.broadcastReceived.
 */
package com.evtavia.schedule.android.receivers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import app.camera.ContactLookup;
import app.camera.NotificationHelper;
import app.camera.SmsProvider;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.Message;

import java.util.List;

public class MmsReceivedReceiver extends com.klinker.android.send_message.MmsReceivedReceiver {
    @Override
    public void onError(Context context, String errorType) {

    }

    @Override
    public void onMessageReceived(Context context, Uri messageUri) {
        // Stays -1 when the URI has no last segment, so the method returns early; a non-numeric
        // segment throws NumberFormatException out of the method.
        int messageId = -1;
        if (messageUri.getLastPathSegment() != null) {
            messageId = Integer.parseInt(messageUri.getLastPathSegment());
        }

        if (messageId < 0) {
            return;
        }

        String[] projection = new String[]{Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ};
        String selection = Telephony.Mms._ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(messageId)};
        Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            Message message = SmsProvider.getFirstMessage(cursor);
            cursor.close();
            SmsProvider.fillMmsDetail(context.getContentResolver(), message);
            message.setMms(true);
            message.setContact(ContactLookup.getContact(message.getPhoneNumber()));
            // Marked read only when SmsActivity currently shows a conversation with this same
            // number.
            message.setRead(!TextUtils.isEmpty(SmsActivity.currentPhoneNumber) && SmsActivity.currentPhoneNumber.equals(message.getPhoneNumber()));

            String notificationMessage;
            Bitmap attachmentBitmap = null;
            List<Attachment> attachments = message.getAttachments();
            // With exactly one attachment the notification shows its bitmap and the body. With
            // zero or several it shows the plural resource for the count, e.g. 3 attachments picks
            // the quantity string for 3, and the body is not shown.
            if (attachments.size() == 1) {
                attachmentBitmap = attachments.get(0).getBitmap(context);
                notificationMessage = message.getBody();
            } else {
                notificationMessage = context.getResources().getQuantityString(R.plurals.attachments, attachments.size(), attachments.size());
            }

            NotificationHelper.showIncomingSmsNotification(context, message.getContact(), notificationMessage, attachmentBitmap);
            SmsBroadcastReceiver.broadcastReceived(context, message);
        }
    }
}

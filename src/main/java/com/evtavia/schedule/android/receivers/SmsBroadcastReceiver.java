/*
 * Receives incoming SMS broadcasts and joins the parts into one body. It marks the message read
 * when its conversation is open. On the app executor it stores the SMS, shows a notification and
 * rebroadcasts it inside the app as "sms_received". broadcastReceived is shared with
 * MmsReceivedReceiver, so SMS and MMS arrive in the app through the same action and extras.
 */
package com.evtavia.schedule.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.AdsApplication;
import app.camera.ContactLookup;
import app.camera.NotificationHelper;
import app.camera.SmsProvider;

import com.evtavia.schedule.android.activities.SmsActivity;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Runs the contact lookup, the provider insert that yields the id, the notification and then
     * the broadcast carrying that id; an exception at any step skips the steps after it.
     */
    private static void handleMessage(Context context, String phoneNumber, StringBuilder body, boolean isRead) {
        try {
            Contact contact = ContactLookup.findContact(context, phoneNumber);

            long smsId = SmsProvider.insertSms(context, phoneNumber, body.toString(), isRead);
            NotificationHelper.showIncomingSmsNotification(context, contact, body.toString(), null);
            Message message = new Message();
            message.setItemId(smsId);
            message.setPhoneNumber(phoneNumber);
            message.setBody(body.toString());
            message.setRead(isRead);
            broadcastReceived(context, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setPackage limits delivery to this app's own package. getBody turns a null body into "", and
     * getPhoneNumber falls back to the contact's number.
     */
    public static void broadcastReceived(Context context, Message message) {
        Intent intent = new Intent();
        intent.setPackage("com.evtavia.schedule.android");
        intent.setAction("sms_received");
        Bundle extras = new Bundle();
        extras.putString("phone_number", message.getPhoneNumber());
        extras.putString("sms_body", message.getBody());
        extras.putBoolean("is_read", message.isRead());
        extras.putBoolean("is_mms", message.isMms());
        extras.putLong("id", message.getItemId());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String phoneNumber = "";
        StringBuilder body = new StringBuilder();
        final SmsMessage[] inMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Each part overwrites phoneNumber, so the last part's sender is kept, while bodies are
        // appended in order; an empty array leaves "" and an empty body.
        for (SmsMessage msg : inMessages) {
            phoneNumber = msg.getOriginatingAddress();
            body.append(msg.getMessageBody());
        }

        boolean isRead = !TextUtils.isEmpty(SmsActivity.currentPhoneNumber) && SmsActivity.currentPhoneNumber.equals(phoneNumber);

        final String finalPhoneNumber = phoneNumber;
        final boolean finalRead = isRead;

        // Storage and notification run off the main thread; body is not changed after this point,
        // so the task sees the joined text.
        AdsApplication.getInstance().executor.execute(() -> {
            handleMessage(context, finalPhoneNumber, body, finalRead);
        });
    }
}

/*
 * Schedules alarms through AlarmManager and handles them when they fire. Every alarm targets this
 * receiver with an int "type" extra: 0 sends a scheduled message named by "sms_id", 1 is a daily
 * setup reminder, and 2 is a one-time remove-ads reminder. To send, it registers a one-shot
 * sent-status receiver, then hands the message to SmsProvider on a new thread. On success it shows
 * a notification and removes the scheduled entry from preferences.
 */
package com.evtavia.schedule.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.AdsApplication;
import app.camera.NotificationHelper;
import app.camera.SmsProvider;
import app.messaging.sms.Prefs;

import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.ScheduledSms;
import com.evtavia.schedule.android.models.SmsSender;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Rebuilds the intent and request code 1 used for the repeating alarm in scheduleDailyAlarms;
     * PendingIntent matching ignores extras but needs the same request code, so this cancels only
     * the daily alarm.
     */
    private static void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("type", 1);
        alarmMgr.cancel(PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The status receiver is registered before sending so the result broadcast has a listener.
     * Messages with attachments take the MMS path and its action, others the SMS path. Errors are
     * ignored, so a failed message stays in preferences.
     */
    private void sendMessage(Message message, Context context, ScheduledSms sms) {
        if (message.getAttachments().size() > 0) {
            ContextCompat.registerReceiver(context.getApplicationContext(), new MmsSentReceiver(new MmsSentReceiver.MmsSentCallback() {
                @Override
                public void onError(Exception exception) {

                }

                @Override
                public void onSuccess(int mmsId) {
                    NotificationHelper.showSmsSentNotification(context, sms);
                    sms.removeFromPreferences();
                }
            }), new IntentFilter("com.klinker.android.messaging.MMS_SENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context.getApplicationContext(), new SmsSentReceiver(new SmsSentReceiver.SmsSentCallback() {
                @Override
                public void onError(Exception exception) {

                }

                @Override
                public void onSuccess(int smsId) {
                    NotificationHelper.showSmsSentNotification(context, sms);
                    sms.removeFromPreferences();
                }
            }), new IntentFilter("sms_mms_sent"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        try {
            SmsProvider.sendMessage(context, SmsSender.getInstance(context), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the number, body and attachments are carried over; sending runs on a new thread rather
     * than in onReceive.
     */
    private void startSending(final Context context, final ScheduledSms sms) {
        final Message message = new Message();
        message.setPhoneNumber(sms.getPhoneNumber());
        message.setBody(sms.getBody());
        message.setAttachments(sms.getAttachments());

        new Thread(() -> sendMessage(message, context, sms)).start();
    }

    public static void scheduleDailyAlarms(Context context) {
        // Runs only while "first_app_start" is true, which is also the value when the key is
        // unset.
        if (Prefs.getInstance().getBooleanOr("first_app_start", true)) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmMgr == null) {
                return;
            }

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("type", 1);

            // A one-off alarm one minute (60 * 1000 ms) from now, with request code 0, so it is a
            // separate PendingIntent from the repeating one with code 1.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, alarmIntent);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Starts tomorrow at 09:00 and repeats daily. Seconds and milliseconds are not reset,
            // so a call at 14:32:17 gives a first trigger at 09:00:17 the next day.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    public static void scheduleRemoveAdsAlarm(Context context) {
        if (Prefs.getInstance().getBoolean("remove_ads_alarm_set")) {
            return;
        }

        // The flag is set before scheduling, so later calls return early and the alarm is set at
        // most once while the preference exists.
        Prefs.getInstance().putBoolean("remove_ads_alarm_set", true);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("type", 2);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires five minutes (5 * 60 * 1000 = 300000 ms) after the call.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60 * 1000, pendingIntent);
    }

    public static void scheduleSms(Context context, ScheduledSms sms) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("type", 0);
        intent.putExtra("sms_id", sms.getId());
        // Each message gets its own request code, so a later message does not replace its alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) sms.getId(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // sms.getDate() is taken as wall-clock epoch milliseconds, since the alarm uses
        // RTC_WAKEUP.
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, sms.getDate(), alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // -1 when the extra is absent, which matches no branch, so nothing happens.
            int type = intent.getIntExtra("type", -1);

            if (type == 0) {
                // Sends only while this app is the default SMS app; otherwise the alarm is used up
                // without sending and the entry remains.
                if (SmsProvider.isDefaultSmsApp(context)) {
                    // A null result, such as for a missing id, where 0 is the fallback, skips
                    // sending.
                    final ScheduledSms sms = ScheduledSms.getById(intent.getLongExtra("sms_id", 0));
                    if (sms != null) {
                        startSending(context, sms);
                    }
                }
            } else if (type == 1) {
                Prefs prefs = Prefs.getInstance();
                // The reminder repeats each day until both screens have been visited; the next
                // firing after that cancels the repeating alarm.
                if (!prefs.getBoolean("pin_activity_visited") || !prefs.getBoolean("backup_activity_visited")) {
                    NotificationHelper.showSetupNotification(context);
                } else {
                    cancelAlarm(context);
                }
            } else if (type == 2) {
                if (!AdsApplication.areAdsRemoved()) {
                    NotificationHelper.showRemoveAdsNotification(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.evtavia.schedule.android.models;

import android.content.Context;

/**
 * Send settings for code without an activity (alarms).
 */
public class SmsManagerHelper {
    public static SmsSender getSmsManager(Context context) {
        return SmsSender.getInstance(context);
    }
}

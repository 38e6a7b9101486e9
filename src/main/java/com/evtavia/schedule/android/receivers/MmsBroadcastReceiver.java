package com.evtavia.schedule.android.receivers;

import com.android.mms.transaction.PushReceiver;

/**
 * Adds nothing, so all handling comes from the klinker library's PushReceiver.
 */
public class MmsBroadcastReceiver extends PushReceiver {
}

package com.evtavia.schedule.android.receivers;

import mms.PushReceiverBase;

/**
 * Adds nothing, so all handling comes from PushReceiverBase.
 */
public class MmsBroadcastReceiver extends PushReceiverBase {
}

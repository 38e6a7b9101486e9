/*
 * Keeps one process-wide SmsSender, built on MmsSettings, behind a synchronized factory. Passing
 * reload true replaces the held instance, so later callers read newly built settings.
 */
package com.evtavia.schedule.android.models;

import android.content.Context;

/**
 * The app-wide send settings, read once and again when reload is asked for (after
 * ApnUtils has set up the default APNs).
 */
public class SmsSender extends MmsSettings {
    private static SmsSender instance;

    private SmsSender(Context context) {
        super(context);
    }

    public static SmsSender getInstance(Context context) {
        return getInstance(context, false);
    }

    public static synchronized SmsSender getInstance(Context context, boolean reload) {
        if (instance == null || reload) {
            // The application context is stored rather than the caller's, because the static field
            // outlives any Activity.
            instance = new SmsSender(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The MMSC address; empty while no APN is known.
     */
    public String getSenderAddress() {
        return getMmsc();
    }
}

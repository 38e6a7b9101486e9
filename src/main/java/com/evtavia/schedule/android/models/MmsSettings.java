/*
 * Snapshot of three MMS connection strings, read once from the default shared preferences in the
 * constructor. Later preference changes are seen only by a new instance. The getters return these
 * snapshot values unchanged, with the port kept as text.
 */
package com.evtavia.schedule.android.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS connection values that a send hands to the klinker library's Settings, read from the
 * default preferences where its ApnUtils stores them ("" until APNs were set up).
 */
public class MmsSettings {
    private final String mmsc;
    private final String proxy;
    private final String port;

    public MmsSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mmsc = preferences.getString("mmsc_url", "");
        proxy = preferences.getString("mms_proxy", "");
        port = preferences.getString("mms_port", "");
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getProxy() {
        return proxy;
    }

    public String getPort() {
        return port;
    }
}

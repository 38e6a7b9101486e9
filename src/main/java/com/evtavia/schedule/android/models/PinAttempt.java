/*
 * Keeps a list of PIN entry attempts, each an encoded value paired with a file, stored in Prefs as
 * a JSON array under "pin_attempts". save appends one entry by reading the whole array, adding to
 * it and writing it back. loadAll rebuilds the list and orders it by the files' modification time,
 * newest first. The used flag lives only in memory and is not persisted.
 */
package com.evtavia.schedule.android.models;

import android.content.Context;

import app.messaging.sms.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinAttempt {

    private File file;
    private String value;
    private boolean used;

    public PinAttempt(File file, String value) {
        this.file = file;
        this.value = value;
    }

    /**
     * Leaves file null, so formatDate returns "" until setFile is called.
     */
    public PinAttempt(String value) {
        this.value = value;
    }

    /**
     * A JSONException stops the loop, and the entries read so far are returned unsorted because
     * the sort is skipped.
     */
    public static List<PinAttempt> loadAll() {
        List<PinAttempt> items = new ArrayList<>();
        try {
            JSONArray historyJson = Prefs.getInstance().getJsonArray("pin_attempts");
            for (int i = 0; i < historyJson.length(); i ++) {
                JSONObject o = historyJson.getJSONObject(i);
                items.add(fromJson(o));
            }


            Collections.sort(items, (i, i2) -> compareByModified(i, i2));
        } catch (JSONException e) {

        }

        return items;
    }

    public static String getDirectory(Context context) {
        // Built from the app's internal files directory and ends in a slash, so a caller only has
        // to append a file name.
        return context.getFilesDir() + "/pin-attempts/";
    }

    /**
     * Sorts newest first: with s1 at 1000 and s2 at 2000, signum(2000 - 1000) is 1, which places
     * s1 after s2. lastModified gives 0 for a missing file, so such entries sort last.
     */
    private static int compareByModified(PinAttempt s1, PinAttempt s2) {
        long l1 = s1.getFile().lastModified();
        long l2 = s2.getFile().lastModified();

        return Long.signum(l2 - l1);
    }

    private static PinAttempt fromJson(JSONObject json) {
        // A missing key gives "" through optString, which yields a File with an empty path.
        File file = new File(json.optString("file"));
        return new PinAttempt(file, json.optString("value"));
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("file", file.getPath());
        json.put("value", value);

        return json;
    }

    public static JSONArray toJsonArray(List<PinAttempt> list) throws JSONException {
        JSONArray json = new JSONArray();

        for (PinAttempt item : list) {
            json.put(item.toJson());
        }

        return json;
    }

    public File getFile() {
        return file;
    }

    public String formatDate() {
        if (file != null) {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(file.lastModified());
        }

        return "";
    }

    /**
     * For example "000007000065" splits into 7, which is 9 or less and is appended as the digit
     * "7", and 65, which is appended as the character with code point 65. The last chunk may be
     * shorter than six characters, and a non-digit chunk throws NumberFormatException.
     */
    public String getDecodedValue() {
        StringBuilder sb = new StringBuilder();

        // The value is stored in 6-digit chunks: values above 9 are code points, the rest are digits
        for (int i = 0, l = value.length(); i < l; i += 6) {
            int code = Integer.parseInt(value.substring(i, Math.min(l, i + 6)));
            if (code > 9) {
                sb.append(new String(Character.toChars(code)));
            } else {
                sb.append(code);
            }
        }

        return sb.toString();
    }

    /**
     * If the entry cannot be built as JSON, nothing is written back to Prefs.
     */
    public void save() {
        try {
            Prefs prefs = Prefs.getInstance();
            JSONArray attemptsJson = prefs.getJsonArray("pin_attempts");
            attemptsJson.put(toJson());
            prefs.putJsonArray("pin_attempts", attemptsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isUsed() {
        return used;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}

/*
 * Represents a message recipient: a phone number with optional name and photo, plus a color and
 * muted flag stored per phone number in a JSON array under the "contacts" preference.
 * saveToPreferences updates or appends the entry for this number, and applySavedSettings copies
 * stored color and muted values onto matching contacts. getCircularAvatar lazily loads the photo
 * through the application's content resolver, masks it into a circle and caches both bitmaps.
 */
package com.evtavia.schedule.android.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evtavia.schedule.android.R;

import java.util.List;

import app.AdsApplication;

import app.messaging.sms.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    private long contactId;
    /**
     * Name and number start empty rather than null, so equals and getDisplayName can call methods
     * on them unless a constructor passes null.
     */
    private String name = "";
    private String phoneNumber = "";
    /**
     * 0 until set directly or loaded by applySavedSettings.
     */
    private int color;
    private Uri photoUri;
    private Bitmap photo;
    private Bitmap circularAvatar;
    private boolean muted;

    public Contact() {
    }

    /**
     * An empty or null photo string leaves photoUri null, so no photo is ever loaded.
     */
    public Contact(long id, String name, String phoneNumber, String photo) {
        contactId = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        if (!TextUtils.isEmpty(photo)) {
            photoUri = Uri.parse(photo);
        }
    }

    public Contact(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Loads once; a failed load leaves photo null and is tried again on the next call.
     */
    private Bitmap loadPhoto() {
        if (photo == null && photoUri != null) {
            try {
                photo = MediaStore.Images.Media.getBitmap(AdsApplication.getInstance().getContentResolver(), photoUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return photo;
    }

    /**
     * For each stored entry, the first contact with the same phone number takes its color and
     * muted values, with missing keys becoming 0 and false. An entry that is not an object or
     * lacks phone_number throws and stops the loop at that point.
     */
    public static void applySavedSettings(List<Contact> contacts) {
        JSONArray jsonArray = Prefs.getInstance().getJsonArray("contacts");
        try {
            for (int a = 0; a < jsonArray.length(); a++) {
                JSONObject jsonObject = jsonArray.getJSONObject(a);
                for (Contact contact : contacts) {
                    if (contact.getPhoneNumber().equals(jsonObject.getString("phone_number"))) {
                        contact.color = jsonObject.optInt("color");
                        contact.muted = jsonObject.optBoolean("muted");
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getCircularAvatar() {
        if (circularAvatar == null && loadPhoto() != null) {
            // Draws a filled circle with radius half the width at the bitmap's center, then paints
            // the photo with SRC_IN so only pixels inside the circle remain; the circle's fill
            // counts only for its alpha.
            circularAvatar = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circularAvatar);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, photo.getWidth(), photo.getHeight());
            paint.setAntiAlias(true);
            // Clears to transparent so corners outside the circle stay transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(AdsApplication.getInstance().getResources().getColor(R.color.color_bg_accent));
            canvas.drawCircle(photo.getWidth() / 2, photo.getHeight() / 2,
                    photo.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(photo, rect, rect, paint);
        }
        return circularAvatar;
    }

    public int getColor() {
        return color;
    }

    public String getDisplayName() {
        // Falls back to the number when there is no name.
        return TextUtils.isEmpty(name) ? phoneNumber : name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact contact = (Contact) obj;
        // Compares color, muted, number and name; contactId and photo take no part.
        return contact.color == color && contact.muted == muted && contact.phoneNumber.equals(phoneNumber) && contact.name.equals(name);
    }

    public boolean isMuted() {
        return muted;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Contact setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Rewrites the whole array: an entry with the same phone number is updated in place, otherwise
     * a new one is appended, so this method never adds a second entry for a number. A
     * JSONException skips the write.
     */
    public void saveToPreferences() {
        JSONArray jsonArray = Prefs.getInstance().getJsonArray("contacts");
        try {
            boolean exist = false;
            for (int a = 0; a < jsonArray.length(); a++) {
                JSONObject jsonObject = jsonArray.getJSONObject(a);
                if (phoneNumber.equals(jsonObject.getString("phone_number"))) {
                    jsonObject.put("color", color);
                    jsonObject.put("muted", muted);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phone_number", phoneNumber);
                jsonObject.put("color", color);
                jsonObject.put("muted", muted);
                jsonArray.put(jsonObject);
            }

            Prefs.getInstance().putJsonArray("contacts", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}

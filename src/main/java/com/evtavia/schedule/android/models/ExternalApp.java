/*
 * Describes an app promoted from a server-supplied list: text fields, a sort key, an enabled flag
 * and named files added later. fromJsonArray parses each object with fromJson, where absent keys
 * become empty strings or 0, and returns the list in ascending sort order; toJson writes the same
 * keys back. The image and icon names serve both as server paths under uploads/external-apps/ and
 * as file names in the app's private files folder, from which bitmaps are decoded lazily and
 * cached.
 */
package com.evtavia.schedule.android.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalApp {

    private String packageName;
    private String image;
    private String icon;
    private String name;
    private String description;
    private String buttonText;
    private String color;
    private int sort;
    /**
     * Not part of the JSON form; false until setEnabled is called.
     */
    private boolean enabled;
    /**
     * Filled only through addFile; getFiles returns this same list, so callers can change it.
     */
    private List<NamedFile> files = new ArrayList<>();
    private Bitmap imageBitmap;
    private Bitmap iconBitmap;

    public ExternalApp(String packageName, String image, String icon, String name, String description, String buttonText, String color, int sort) {
        this.packageName = packageName;
        this.image = image;
        this.icon = icon;
        this.name = name;
        this.description = description;
        this.buttonText = buttonText;
        this.color = color;
        this.sort = sort;
    }

    private static int compareBySort(ExternalApp o1, ExternalApp o2) {
        // Ascending by sort: sorts 3 and 1 give 2, so the app with 1 comes first.
        return o1.sort - o2.sort;
    }

    public static ExternalApp fromJson(JSONObject jsonObject) {
        return new ExternalApp(
                jsonObject.optString("package"),
                jsonObject.optString("image"),
                jsonObject.optString("icon"),
                jsonObject.optString("name"),
                jsonObject.optString("description"),
                jsonObject.optString("button_text"),
                jsonObject.optString("color"),
                jsonObject.optInt("sort"));
    }

    public static List<ExternalApp> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<ExternalApp> externalApps = new ArrayList<>();
        for (int a = 0; a < jsonArray.length(); a++) {
            JSONObject jsonObject = jsonArray.getJSONObject(a);
            externalApps.add(ExternalApp.fromJson(jsonObject));
        }
        // Collections.sort is stable, so apps with equal sort keep their JSON order.
        Collections.sort(externalApps, ExternalApp::compareBySort);
        return externalApps;
    }

    public void addFile(NamedFile file) {
        files.add(file);
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public List<NamedFile> getFiles() {
        return files;
    }

    public String getIcon() {
        return icon;
    }

    public Bitmap getIconBitmap(Context context) {
        // A missing file leaves the cache null and is checked again next call; once decoded, the
        // file is not read again.
        if (iconBitmap == null) {
            File file = new File(context.getFilesDir(), icon);
            if (file.exists()) {
                iconBitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        return iconBitmap;
    }

    public String getIconUrl() {
        // The base URL is joined directly, so there is a slash before "uploads" only if the base
        // URL ends with one.
        return ServerConfig.getBaseUrl() + "uploads/external-apps/" + icon;
    }

    public String getImage() {
        return image;
    }

    public Bitmap getImageBitmap(Context context) {
        if (imageBitmap == null) {
            File file = new File(context.getFilesDir(), image);
            if (file.exists()) {
                imageBitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        return imageBitmap;
    }

    public String getImageUrl() {
        return ServerConfig.getBaseUrl() + "uploads/external-apps/" + image;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Writes the keys fromJson reads, so a round trip keeps every field except enabled, files and
     * the cached bitmaps.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("package", packageName);
        jsonObject.put("image", image);
        jsonObject.put("icon", icon);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("button_text", buttonText);
        jsonObject.put("color", color);
        jsonObject.put("sort", sort);
        return jsonObject;
    }
}

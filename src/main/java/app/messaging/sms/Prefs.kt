/*
 * Typed wrappers over one private SharedPreferences file, plus JSON arrays stored as strings.
 * Writes use apply(), so later reads see a value at once while the disk write happens in the
 * background.
 */
package app.messaging.sms

import android.content.Context
import android.content.SharedPreferences
import app.AdsApplication
import org.json.JSONArray
import org.json.JSONException

/**
 * The app's settings, in one SharedPreferences file. Absent keys read "", 0, false or an empty array.
 */
class Prefs(private val context: Context) {
    /**
     * The packageName + "_preferences" name is the same file the default shared preferences use.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    /**
     * Putting null removes the key, so it then reads back as "".
     */
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String): Long = preferences.getLong(key, 0L)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun getBooleanOr(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getJsonArray(key: String): JSONArray =
        try {
            // Unparsable content falls back to an empty array instead of throwing.
            JSONArray(preferences.getString(key, "[]") ?: "[]")
        } catch (e: JSONException) {
            JSONArray()
        }

    fun putJsonArray(key: String, value: JSONArray) = putString(key, value.toString())

    companion object {
        private var instance: Prefs? = null

        /** The one instance, over the application's context (a new application gets a new one). */
        @JvmStatic
        @Synchronized
        fun getInstance(): Prefs = instance?.takeIf { it.context === AdsApplication.getInstance() }
            ?: Prefs(AdsApplication.getInstance()).also { instance = it }
    }
}

/*
 * Stand-in for the device's contacts provider (content://com.android.contacts), which Robolectric
 * does not have. Keeps phone entries in SQLite; answers the ContactsContract lookups the app makes:
 * PhoneLookup.CONTENT_FILTER_URI/<number> (numbers compared as phone numbers) and
 * CommonDataKinds.Phone rows (data/phones, data/phones/<id>). Entries are added by inserting
 * display_name, data1 (the number) and photo_uri into Phone.CONTENT_URI. Registered under
 * Robolectric by the tests and the start (device.DeviceStandIns).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "data1", "number", "photo_uri"};
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT, photo_uri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Selection, selectionArgs and sortOrder are ignored here, unlike the real provider; rows
     * always come in _id order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        String where = null;
        String[] args = null;
        if (seg.size() == 3 && seg.get(0).equals("data") && seg.get(1).equals("phones")) {
            where = "_id = ?";
            args = new String[]{seg.get(2)};
        } else if (!(seg.size() == 2 && seg.get(0).equals("phone_lookup"))
                && !(seg.size() == 2 && seg.get(0).equals("data") && seg.get(1).equals("phones"))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String number = seg.get(0).equals("phone_lookup") ? seg.get(1) : null;
        MatrixCursor result = new MatrixCursor(projection != null ? projection : COLUMNS);
        try (Cursor c = helper.getReadableDatabase().query("phones", null, where, args, null, null, "_id")) {
            while (c.moveToNext()) {
                String phone = c.getString(c.getColumnIndexOrThrow("data1"));
                if (number != null && !PhoneNumberUtils.compare(phone, number)) {
                    continue;
                }
                MatrixCursor.RowBuilder row = result.newRow();
                // _id and contact_id are both the row id; the real provider keeps data and contact
                // ids apart.
                row.add("_id", c.getLong(0)).add("contact_id", c.getLong(0))
                        .add("display_name", c.getString(c.getColumnIndexOrThrow("display_name")))
                        .add("data1", phone).add("number", phone)
                        .add("photo_uri", c.getString(c.getColumnIndexOrThrow("photo_uri")));
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every uri inserts into the single phones table, and no change is notified, unlike the
        // real provider.
        long id = helper.getWritableDatabase().insert("phones", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("phones", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("phones", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns a MIME type here.
        return null;
    }
}

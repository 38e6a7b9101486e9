/*
 * Stand-in for the device's telephony provider (content://sms, content://mms, content://mms-sms),
 * which Robolectric does not have. SQLite tables for SMS, MMS, MMS parts (their data in files,
 * opened through openFile), MMS addresses, threads and canonical addresses; a thread id per
 * address. Columns a caller names that a table lacks are added on the fly, as the real tables
 * have many; the MMS columns that the MMS library selects on are there from the start. SMS and MMS rows come newest first unless a sort order is given. Registered under
 * Robolectric by the tests and the start (device.DeviceStandIns).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider {
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    private final Map<String, Set<String>> columns = new HashMap<>();
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT, error_code INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                        + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub TEXT, m_type INTEGER,"
                        + " ct_l TEXT, m_id TEXT, tr_id TEXT)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                        + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                        + " address TEXT, type INTEGER, charset INTEGER)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT, date INTEGER)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table, row filter and the inserted row's uri prefix for a uri. */
    private static final class Target {
        String table;
        String where;
        List<String> args = new ArrayList<>();
        String box;
        String uriPrefix;
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        List<String> seg = uri.getPathSegments();
        String authority = uri.getAuthority();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if ("sms".equals(authority)) {
            t.table = "sms";
            t.uriPrefix = "content://sms/";
            int index = 0;
            if (SMS_BOXES.contains(first) && !first.isEmpty()) {
                t.box = String.valueOf(SMS_BOXES.indexOf(first));
                t.where = "type = ?";
                t.args.add(t.box);
                index = 1;
            }
            if (seg.size() > index) {
                t.where = join(t.where, "_id = ?");
                t.args.add(seg.get(index));
            }
        } else if ("mms".equals(authority)) {
            if (first.equals("part")) {
                t.table = "part";
                t.uriPrefix = "content://mms/part/";
                if (seg.size() > 1) {
                    t.where = "_id = ?";
                    t.args.add(seg.get(1));
                }
            } else if (seg.size() > 1 && TextUtils.isDigitsOnly(first)) {
                t.table = seg.get(1).equals("addr") ? "addr" : "part";
                t.box = first;
                t.where = (t.table.equals("addr") ? "msg_id" : "mid") + " = ?";
                t.args.add(first);
                t.uriPrefix = t.table.equals("addr") ? "content://mms/" + first + "/addr/" : "content://mms/part/";
            } else {
                t.table = "pdu";
                t.uriPrefix = "content://mms/";
                int index = 0;
                if (MMS_BOXES.contains(first) && !first.isEmpty()) {
                    t.box = String.valueOf(MMS_BOXES.indexOf(first));
                    t.where = "msg_box = ?";
                    t.args.add(t.box);
                    index = 1;
                }
                if (seg.size() > index) {
                    t.where = join(t.where, "_id = ?");
                    t.args.add(seg.get(index));
                }
            }
        } else if (first.equals("canonical-address")) {
            t.table = "canonical_addresses";
            if (seg.size() > 1) {
                t.where = "_id = ?";
                t.args.add(seg.get(1));
            }
        } else if (first.equals("conversations")) {
            t.table = "threads";
            if (seg.size() > 1) {
                t.where = "_id = ?";
                t.args.add(seg.get(1));
            }
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return t;
    }

    private static String join(String a, String b) {
        return TextUtils.isEmpty(a) ? b : TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<>();
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        all.addAll(t.args);
        return all.toArray(new String[0]);
    }

    /**
     * Unknown but well-formed column names are added to the table here, whereas the real providers
     * keep fixed schemas and fail on a column they lack.
     */
    private void ensureColumns(SQLiteDatabase db, String table, Iterable<String> names) {
        Set<String> known = columns.get(table);
        if (known == null) {
            known = new HashSet<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) {
                    known.add(c.getString(1));
                }
            }
            columns.put(table, known);
        }
        for (String name : names) {
            if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*") && !known.contains(name)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name);
                known.add(name);
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> seg = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority()) && !seg.isEmpty() && seg.get(0).equals("threadID")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadId(db, uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Target t = target(uri);
        if (projection != null) {
            ensureColumns(db, t.table, Arrays.asList(projection));
        }
        if (sortOrder == null && (t.table.equals("sms") || t.table.equals("pdu"))) {
            sortOrder = "date DESC";
        }
        Cursor cursor = db.query(t.table, projection, join(selection, t.where), args(t, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Target t = target(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        switch (t.table) {
            case "sms":
                if (t.box != null && !row.containsKey("type")) {
                    row.put("type", Integer.parseInt(t.box));
                }
                if (!row.containsKey("date")) {
                    row.put("date", System.currentTimeMillis());
                }
                Long thread = row.getAsLong("thread_id");
                if ((thread == null || thread <= 0) && row.getAsString("address") != null) {
                    // A space-separated address becomes one thread for several recipients here;
                    // the real provider looks up the whole address as a single recipient.
                    row.put("thread_id", threadId(db, Arrays.asList(row.getAsString("address").split(" "))));
                }
                break;
            case "pdu":
                if (t.box != null && !row.containsKey("msg_box")) {
                    row.put("msg_box", Integer.parseInt(t.box));
                }
                if (!row.containsKey("date")) {
                    row.put("date", System.currentTimeMillis() / 1000);
                }
                break;
            case "part":
                if (t.box != null) {
                    row.put("mid", Long.parseLong(t.box));
                }
                break;
            case "addr":
                row.put("msg_id", Long.parseLong(t.box));
                break;
            default:
                throw new IllegalArgumentException("Insert not supported: " + uri);
        }
        ensureColumns(db, t.table, row.keySet());
        long id = db.insert(t.table, null, row);
        if (id < 0) {
            return null;
        }
        if (t.table.equals("part") && !"text/plain".equals(row.getAsString("ct")) && !row.containsKey("_data")) {
            File dir = new File(getContext().getFilesDir(), "mms-parts");
            dir.mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", new File(dir, "PART_" + id).getAbsolutePath());
            db.update("part", data, "_id = ?", new String[]{String.valueOf(id)});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse(t.uriPrefix + id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Target t = target(uri);
        ensureColumns(db, t.table, values.keySet());
        int count = db.update(t.table, values, join(selection, t.where), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // Threads stay as they are after messages are deleted; the real provider updates or
        // removes threads that lose their messages.
        int count = helper.getWritableDatabase().delete(t.table, join(selection, t.where), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The real providers return MIME types for their uris; this gives null for all of them.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The thread of exactly these addresses, created when new. */
    private long threadId(SQLiteDatabase db, List<String> addresses) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : addresses) {
            ids.add(canonicalId(db, address));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{recipientIds}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        // A new thread's date is set only here and never refreshed; the real provider updates
        // thread date, snippet and counts as messages arrive.
        ContentValues row = new ContentValues();
        row.put("recipient_ids", recipientIds);
        row.put("date", System.currentTimeMillis());
        return db.insert("threads", null, row);
    }

    private long canonicalId(SQLiteDatabase db, String address) {
        // Addresses match only as identical strings here, while the real provider compares phone
        // numbers loosely, so differently formatted numbers get separate canonical ids and
        // threads.
        try (Cursor c = db.query("canonical_addresses", new String[]{"_id"}, "address = ?", new String[]{address}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues row = new ContentValues();
        row.put("address", address);
        return db.insert("canonical_addresses", null, row);
    }
}

/*
 * Reads, writes and sends SMS and MMS through Android's Telephony content providers. Cursor
 * readers turn Sms and Mms rows into Message objects. MMS rows carry no body or address, so
 * fillMmsDetails and loadAttachments fetch the mms/part rows for a whole batch in one IN(...)
 * query, and addresses are resolved from thread recipients and canonical addresses, then from each
 * message's addr table. The AsyncTask classes run these queries in doInBackground and hand the
 * finished list to MessagesCallback from onPostExecute. The static helpers delete rows, mark rows
 * read, insert an inbox SMS, check whether this app is the default SMS app and send through the
 * send_message library's Transaction.
 */
package app.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.Message;
import com.evtavia.schedule.android.models.MmsSettings;

import app.AdsApplication;
import app.messaging.sms.SmsThreadLoader;

import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmsProvider {


    /**
     * Receives a loaded list from the load tasks below; it is called from onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    public interface MessagesCallback {
        void onMessagesLoaded(List<Message> messages);
    }

    /**
     * Compared by exact string equality against a part's content type, so any type not spelled
     * exactly as listed, in the same case, is neither a body nor an attachment.
     */
    private static final String[] IMAGE_MIME_TYPES = {"image/jpeg", "image/jpg", "image/png", "image/bmp", "image/gif"};

    /**
     * Reads the whole cursor as MMS rows and keeps only the first; an empty cursor yields a new
     * blank Message rather than null.
     */
    public static Message getFirstMessage(Cursor cursor) {
        List<Message> messages = readMmsMessages(cursor);
        if (messages.size() > 0) {
            return messages.get(0);
        } else {
            return new Message();
        }
    }

    /**
     * The caller must have queried every column read here and still owns the cursor, so closing it
     * is left to the caller; a cursor with no rows gives an empty list. Body and phone number are
     * left unset because MMS rows do not hold them (see fillMmsDetails).
     */
    public static List<Message> readMmsMessages(Cursor cursor) {
        Message message;
        List<Message> messages = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                message = new Message();
                message.setItemId(cursor.getLong(cursor.getColumnIndex(Telephony.Mms._ID)));
                message.setThreadId(cursor.getLong(cursor.getColumnIndex(Telephony.Mms.THREAD_ID)));
                // MMS dates are stored in seconds
                message.setDate(cursor.getLong(cursor.getColumnIndex(Telephony.Mms.DATE)) * 1000);
                message.setType(cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX)));
                message.setReadState(cursor.getInt(cursor.getColumnIndex(Telephony.Mms.READ)));
                // Marks the row as MMS so later code can tell the two kinds apart in merged lists.
                message.setMms(true);
                messages.add(message);
            }
            while (cursor.moveToNext());
        }
        return messages;
    }

    /**
     * Same contract as readMmsMessages, but SMS rows carry address and body directly, and their
     * date is already in milliseconds, so it is stored unscaled.
     */
    public static List<Message> readSmsMessages(Cursor cursor) {
        Message message;
        List<Message> messages = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                message = new Message();
                message.setItemId(cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID)));
                message.setThreadId(cursor.getLong(cursor.getColumnIndex(Telephony.Sms.THREAD_ID)));
                message.setPhoneNumber(cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS)));
                message.setDate(cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE)));
                message.setBody(cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY)));
                message.setType(cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE)));
                message.setReadState(cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ)));
                messages.add(message);
            } while (cursor.moveToNext());
        }
        return messages;
    }

    /**
     * Deletes one row by _id from either the Mms or the Sms table; both tables name their key
     * column "_id", so the one selection string serves both.
     */
    public static void deleteMessage(Context context, Long messageId, boolean isMms) {
        Uri smsUri = isMms ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI;
        String selection = Telephony.Sms._ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(messageId)};
        context.getContentResolver().delete(smsUri, selection, selectionArgs);
    }

    /**
     * Only rows of the Sms table with this thread id are removed; the Mms table is not queried
     * here.
     */
    public static void deleteThreadMessages(Context context, Long threadId) {
        String selection = Telephony.Sms.THREAD_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(threadId)};
        context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Returns "" rather than null whenever the thread has no recipients or any step throws, so
     * callers can test with TextUtils.isEmpty.
     */
    private static String resolveThreadAddress(ContentResolver contentResolver, long threadId) {
        String address = "";
        try {
            // The id is passed as a String because MessageFormat would format a number with locale
            // grouping, e.g. 1234 as "1,234", breaking the URI.
            Uri uri = Uri.parse(MessageFormat.format("content://mms-sms/conversations/{0}/recipients", String.valueOf(threadId)));
            String selection = Telephony.Mms._ID + "=" + threadId;
            String[] projections = {"recipient_ids"};
            Cursor cursor = contentResolver.query(uri, projections, selection, null, null);
            String recipientIds = "";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Stops at the first row whose recipient_ids is non-empty, or after the last
                    // row.
                    do {
                        recipientIds = cursor.getString(cursor.getColumnIndex(projections[0]));
                    } while (TextUtils.isEmpty(recipientIds) && cursor.moveToNext());
                }
                cursor.close();
            }
            if (!TextUtils.isEmpty(recipientIds)) {
                // recipient_ids is a space-separated list of canonical address ids; only the first
                // is used, e.g. "4 9" resolves id 4. A non-numeric value makes parseInt throw,
                // which the catch below turns into "".
                address = getCanonicalAddress(contentResolver, Integer.parseInt(recipientIds.split(" ")[0]));
            }
        } catch (Exception e) {}
        return address;
    }

    /**
     * Loads the MMS of one thread off the calling thread; results arrive through the callback.
     */
    public static void loadMmsMessages(Context context, long threadId, MessagesCallback messagesCallback) {
        new MmsLoadTask(context.getContentResolver(), messagesCallback).execute(new Long[]{threadId});
    }

    /**
     * Loads every SMS row, newest first, and reports it through the callback.
     */
    public static void loadAllSms(ContentResolver contentResolver, MessagesCallback messagesCallback) {
        new SmsLoadTask(contentResolver, messagesCallback).execute(new Void[0]);
    }

    /**
     * Maps a canonical address id to its address string, taking the first non-empty value; errors
     * and empty results both give "".
     */
    private static String getCanonicalAddress(ContentResolver contentResolver, int addressId) {
        String address = null;
        try {
            Uri uri = Uri.parse(MessageFormat.format("content://mms-sms/canonical-address/{0}", String.valueOf(addressId)));
            String selection = Telephony.Mms._ID + "=" + addressId;
            String[] projection = {Telephony.Mms.Addr.ADDRESS};
            Cursor cursor = contentResolver.query(uri, projection, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        address = cursor.getString(cursor.getColumnIndex(projection[0]));
                    } while (TextUtils.isEmpty(address) && cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            address = null;
        }
        return !TextUtils.isEmpty(address) ? address : "";
    }

    /**
     * Returns null when the stream cannot be opened (the IOException is swallowed) or when
     * BitmapFactory cannot decode it.
     */
    public static Bitmap decodeBitmap(ContentResolver contentResolver, String uriString) {
        Bitmap bitmap = null;
        try (InputStream openInputStream = contentResolver.openInputStream(Uri.parse(uriString))) {
            bitmap = BitmapFactory.decodeStream(openInputStream);
        } catch (IOException e) {}
        return bitmap;
    }

    /**
     * Two queries of the message's addr rows restricted to type 137. With newMethod false the
     * first row whose address is non-null wins; with newMethod true the first row's address is
     * taken even if it is null. Any exception leaves the result null.
     */
    private static String getMmsAddress(ContentResolver contentResolver, long mmsId, boolean newMethod) {
        String address = null;
        try {
            Cursor cursor;
            if (!newMethod) {
                // 137 is the PDU "from" address type
                String selectionFormat = "type={0} AND msg_id={1}";
                // mmsId is formatted as a String so MessageFormat applies no digit grouping; 137
                // is below 1000, so grouping cannot affect it.
                String selection = MessageFormat.format(selectionFormat, new Object[]{137, String.valueOf(mmsId)});
                String uriFormat = "content://mms/{0}/addr";
                Uri uri = Uri.parse(MessageFormat.format(uriFormat, new Object[]{String.valueOf(mmsId)}));
                String[] projection = {Telephony.Mms.Addr.ADDRESS};
                cursor = contentResolver.query(uri, projection, selection, null, null);
                // Returning here skips the close below, which is safe only because there is no
                // cursor to close.
                if (cursor == null) {
                    return address;
                }
                if (cursor.moveToFirst()) {
                    do {
                        String value = cursor.getString(cursor.getColumnIndex(projection[0]));
                        if (value != null) {
                            address = value;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } else {
                String[] projection = new String[]{Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CONTACT_ID, Telephony.Mms.Addr.CHARSET, Telephony.Mms.Addr.TYPE};
                Uri.Builder builder = Uri.parse("content://mms").buildUpon();
                builder.appendPath(String.valueOf(mmsId)).appendPath("addr");
                cursor = contentResolver.query(builder.build(),
                        projection,
                        Telephony.Mms.Addr.TYPE + "=137", null, null);
                if (cursor == null) {
                    return address;
                }
                if (cursor.moveToFirst()) {
                    // Column 0 is ADDRESS, the first entry of the projection above.
                    address = cursor.getString(0);
                }
            }
            cursor.close();
        } catch (Exception e) {}
        return address;
    }

    /**
     * Reads a stored text part as UTF-8. readLine strips line terminators and the lines are
     * appended with no separator, so "a\nb" comes back as "ab". On an IOException the text read so
     * far is returned.
     */
    private static String readMmsText(ContentResolver contentResolver, String mmsPartId) {
        String mmsTextBuilder = "content://mms/part/" + mmsPartId;
        StringBuilder builderObj = new StringBuilder();
        try (InputStream inputStream = contentResolver.openInputStream(Uri.parse(mmsTextBuilder))) {
            if (inputStream != null) {
                InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builderObj.append(line);
                }
            }
        } catch (IOException e) {}
        return builderObj.toString();
    }

    /**
     * Matches SMS rows whose address equals the given string exactly. removeDuplicates is false,
     * so every message is returned; MessageQueryTask then adds the MMS of that address's thread.
     */
    public static void loadMessagesByAddress(Context context, String address,
                                             MessagesCallback callback) {
        String selection = Telephony.Sms.ADDRESS + " = ?";
        String[] args = {address};
        new MessageQueryTask(context.getContentResolver(), selection, args,
                false, callback).execute(new Void[0]);
    }

    public static void loadSmsThreads(Context context, MessagesCallback callback,
                                      boolean uniqueThreads) {
        SmsThreadLoader.INSTANCE.loadSmsThreads(context, callback, uniqueThreads);
    }

    /**
     * Keeps the first message seen for each thread id, in input order; e.g. thread ids [7, 3, 7,
     * 5] keep positions 0, 1 and 3. With input sorted newest first, this leaves the newest message
     * of each thread.
     */
    public static List<Message> removeDuplicateThreads(List<Message> messages) {
        List<Message> result = new ArrayList<>();
        LongSparseArray<Boolean> seen = new LongSparseArray<>();
        for (Message message : messages) {
            if (!seen.containsKey(message.getThreadId())) {
                seen.put(message.getThreadId(), true);
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Telephony availability is checked first so devices without it report false before
     * getDefaultSmsPackage is called.
     */
    public static boolean isDefaultSmsApp(Context context) {
        if (!AdsApplication.getInstance().isTelephonyAvailable()) {
            return false;
        }

        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);

        // A null or empty default package also yields false.
        return !TextUtils.isEmpty(defaultSmsPackage) &&
                defaultSmsPackage.equals(context.getPackageName());
    }

    /**
     * Unread SMS are matched by address, while unread MMS are matched by thread id. The MMS update
     * runs only for a positive threadId, so 0 or a negative value marks SMS alone. Exceptions are
     * swallowed, so a failed update is silent.
     */
    public static void markThreadAsRead(Context context, String address, long threadId) {
        try {
            String smsSelection = Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.READ + " = ?";
            String[] smsArgs = {address, "0"};

            ContentValues values = new ContentValues();
            // One ContentValues is reused for both updates since both tables name the flag column
            // READ.
            values.put(Telephony.Sms.READ, 1);

            context.getContentResolver().update(
                    Telephony.Sms.CONTENT_URI,
                    values,
                    smsSelection,
                    smsArgs
            );

            if (threadId > 0) {
                String mmsSelection = Telephony.Mms.THREAD_ID + " = ? AND " + Telephony.Mms.READ + " = ?";
                String[] mmsArgs = {String.valueOf(threadId), "0"};
                context.getContentResolver().update(
                        Telephony.Mms.CONTENT_URI,
                        values,
                        mmsSelection,
                        mmsArgs
                );
            }
        } catch (Exception e) {}
    }

    /**
     * Writes an SMS into the inbox with the current time and returns the new row id, parsed from
     * the returned URI. It returns 0 when the insert gives no URI or throws.
     */
    public static long insertSms(Context context, String address, String body, boolean read) {
        try {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, address);
            values.put(Telephony.Sms.BODY, body);
            values.put(Telephony.Sms.READ, read ? 1 : 0);
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);

            Uri uri = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
            if (uri != null) {
                return ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * GIFs are passed as raw file bytes so the file itself is sent; other attachments are passed
     * as their Bitmap. The attachment URI is used here as a plain file path. Sending always takes
     * the system's path.
     */
    public static void sendMessage(Context context, MmsSettings mmsSettings, Message message) {
        // The library message takes the body and a single phone number from the app's Message.
        com.klinker.android.send_message.Message mmsModel = new com.klinker.android.send_message.Message(message.getBody(), message.getPhoneNumber());

        for (Attachment attachment : message.getAttachments()) {
            if (attachment.isGif()) {
                // The attachment URI string is opened as a file path; a GIF whose bytes cannot be
                // read (null) is left out without error.
                byte[] fileBytes = FileUtils.readFileBytes(new File(attachment.getUri()));
                if (fileBytes != null) {
                    mmsModel.addMedia(fileBytes, "image/gif");
                }
            } else {
                mmsModel.addImage(attachment.getBitmap());
            }
        }

        Settings smsOptions = new Settings();
        smsOptions.setMmsc(mmsSettings.getMmsc());
        smsOptions.setProxy(mmsSettings.getProxy());
        smsOptions.setPort(mmsSettings.getPort());
        smsOptions.setUseSystemSending(true);
        // On API 24 and above the system's default SMS subscription is used; older versions fall
        // back to the library's default subscription constant.
        smsOptions.setSubscriptionId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? SubscriptionManager.getDefaultSmsSubscriptionId() : Settings.DEFAULT_SUBSCRIPTION_ID);

        Transaction transaction = new Transaction(context, smsOptions);
        // Registers an explicit broadcast with action "sms_mms_sent" for sent-SMS results.
        transaction.setExplicitBroadcastForSentSms(new Intent("sms_mms_sent"));
        transaction.sendNewMessage(mmsModel, message.getThreadId());
    }

    /**
     * Wraps the single message in a mutable list so it follows the same batch path as
     * fillMmsDetails.
     */
    public static void fillMmsDetail(ContentResolver contentResolver, Message message) {
        fillMmsDetails(contentResolver, new ArrayList<>(Collections.singletonList(message)));
    }

    /**
     * Makes one query of the mms/part table for all messages, e.g. item ids 12, 15 and 20 give the
     * selection "mid IN(12,15,20)". Parts are first collected into temporary Messages keyed by
     * message id, then each list entry gets its address resolved and its body and attachments
     * copied from the matching temporary Message.
     */
    public static void fillMmsDetails(ContentResolver contentResolver, List<Message> list) {
        long messageId;
        Message message;
        Uri uri = Uri.parse("content://mms/part");
        StringBuilder selection = new StringBuilder();
        selection.append(Telephony.Mms.Part.MSG_ID + " IN(");
        for (int i = 0; i < list.size(); i++) {
            selection.append(list.get(i).getItemId());
            if (i < list.size() - 1) {
                selection.append(",");
            }
        }
        selection.append(")");
        Cursor cursor = contentResolver.query(uri, null, selection.toString(), null, null);
        LongSparseArray<Message> messagesById = new LongSparseArray<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                messageId = cursor.getLong(cursor.getColumnIndex(Telephony.Mms.Part.MSG_ID));
                // The first part seen for a message id creates a fresh holder; later parts of the
                // same id add to it.
                if (messagesById.containsKey(messageId)) {
                    message = messagesById.get(messageId);
                } else {
                    message = null;
                }
                if (message == null) {
                    message = new Message();
                }
                String partRowId = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part._ID));
                String contentType = cursor.getString(cursor.getColumnIndex(
                        Telephony.Mms.Part.CONTENT_TYPE));
                // A text part's body is inline in TEXT when _DATA is null, otherwise it is stored
                // as data and read through its part URI. If a message has several text parts, the
                // last one read overwrites the earlier ones.
                if (contentType.equals("text/plain")) {
                    message.setBody(cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part._DATA)) == null
                            ? cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part.TEXT))
                            : readMmsText(contentResolver, partRowId));
                } else if (Arrays.asList(IMAGE_MIME_TYPES).contains(contentType)) {
                    // Image parts are referenced by their part URI, not loaded here.
                    message.addAttachment(new Attachment(
                            "content://mms/part/" + partRowId));
                }
                messagesById.put(messageId, message);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        for (Message entry : list) {
            // Address lookup falls through three sources: the thread's first recipient, then the
            // message's addr rows by the older query, then by the newer one. Each later step runs
            // only while the number is still empty.
            entry.setPhoneNumber(resolveThreadAddress(contentResolver, entry.getThreadId()));
            if (TextUtils.isEmpty(entry.getPhoneNumber())) {
                entry.setPhoneNumber(getMmsAddress(contentResolver, entry.getItemId(), false));
                if (TextUtils.isEmpty(entry.getPhoneNumber())) {
                    entry.setPhoneNumber(getMmsAddress(contentResolver, entry.getItemId(), true));
                }
            }
            // Entries with no part rows keep their existing body and attachments.
            if (messagesById.containsKey(entry.getItemId())) {
                Message detailMessage = messagesById.get(entry.getItemId());
                if (detailMessage != null) {
                    entry.setBody(detailMessage.getBody());
                    entry.setAttachments(detailMessage.getAttachments());
                }
            }
        }
    }

    /**
     * Like fillMmsDetails but lighter: it projects only the id, message id and content type
     * columns and attaches image parts directly to the list's own messages. Text parts and
     * addresses are not touched.
     */
    private static void loadAttachments(ContentResolver contentResolver, List<Message> list) {
        LongSparseArray<Message> messagesById = new LongSparseArray<>();
        for (Message message : list) {
            messagesById.put(message.getItemId(), message);
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Telephony.Mms.Part.MSG_ID + " IN(");
        for (int i = 0; i < list.size(); i++) {
            stringBuilder.append(list.get(i).getItemId());
            if (i < list.size() - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        String[] projection = new String[]{Telephony.Mms.Part.MSG_ID, Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE};
        String selection = stringBuilder.toString();
        Cursor cursor = contentResolver.query(Uri.parse("content://mms/part"), projection, selection, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Message message = messagesById.get(cursor.getLong(cursor.getColumnIndex(Telephony.Mms.Part.MSG_ID)));
                if (message != null) {
                    String mmsPartId = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part._ID));
                    String mmsContentType = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
                    if (Arrays.asList(IMAGE_MIME_TYPES).contains(mmsContentType)) {
                        // Inserting at index 0 puts each new image ahead of earlier ones, so a
                        // message's images end up in reverse cursor order.
                        message.getAttachments().add(0, new Attachment("content://mms/part/" + mmsPartId));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Each task instance can be executed once and carries its own result list between the
     * background query and the callback.
     */
    public static class SmsLoadTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver resolver;
        private MessagesCallback callback;
        private List<Message> messages = new ArrayList<>();

        SmsLoadTask(ContentResolver resolver, MessagesCallback callback) {
            this.resolver = resolver;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] projection = new String[]{
                    Telephony.Sms._ID,
                    Telephony.Sms.THREAD_ID,
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.DATE,
                    Telephony.Sms.BODY,
                    Telephony.Sms.TYPE,
                    Telephony.Sms.READ};
            // Newest first, so the callback receives messages in descending date order.
            String sortOrder = Telephony.Sms.DATE + " DESC";
            Cursor cursor = resolver.query(Telephony.Sms.CONTENT_URI, projection, null, null, sortOrder);
            if (cursor != null) {
                messages.addAll(readSmsMessages(cursor));
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                callback.onMessagesLoaded(messages);
            }
        }
    }

    /**
     * Loads the MMS of the thread passed as the first execute argument; any further ids are
     * ignored.
     */
    private static class MmsLoadTask extends AsyncTask<Long, Void, Void> {
        private ContentResolver resolver;
        private MessagesCallback callback;
        /**
         * Assigned only after a cursor is returned; if the query returns null it stays null and
         * the callback receives null.
         */
        private List<Message> messages;

        MmsLoadTask(ContentResolver contentResolver, MessagesCallback messagesCallback) {
            this.resolver = contentResolver;
            this.callback = messagesCallback;
        }

        @Override
        protected Void doInBackground(Long... threadIds) {
            String selection = Telephony.Mms.THREAD_ID + " = ?";
            String[] selectionArgs = {String.valueOf(threadIds[0])};
            String query_order = Telephony.Mms.DATE + " DESC";
            String[] query_columns = new String[]{Telephony.Mms._ID, Telephony.Mms.THREAD_ID,
                    Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ};
            Cursor cursor = resolver.query(Telephony.Mms.CONTENT_URI, query_columns, selection, selectionArgs, query_order);
            if (cursor != null) {
                messages = readMmsMessages(cursor);
                // Attachments are added before the cursor is closed; the messages are already
                // copied out of it, so the order only affects when the cursor is released.
                loadAttachments(resolver, messages);
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                callback.onMessagesLoaded(messages);
            }
        }
    }

    /**
     * Runs one SMS query with the given selection, then an MMS query scoped to the matching
     * thread, merges both lists by date and optionally collapses them to one message per thread.
     */
    public static class MessageQueryTask extends AsyncTask<Void, Void, Void> {
        private List<Message> results = new ArrayList<>();
        private ContentResolver resolver;
        private MessagesCallback callback;
        private String selection;
        private String[] selectionArgs;
        private boolean removeDuplicates;

        MessageQueryTask(ContentResolver contentResolver, String selection, String[] selectionArgs, boolean removeDuplicates, MessagesCallback callback) {
            this.resolver = contentResolver;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.removeDuplicates = removeDuplicates;
            this.callback = callback;
        }

        /**
         * Compares the second argument's date to the first's to sort descending; e.g. dates 100
         * and 200 order the 200 message first.
         */
        private static int compareByDateDesc(Message message, Message entry) {
            return entry.getDate().compareTo(message.getDate());
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor;
            String[] query_columns = new String[]{Telephony.Sms._ID, Telephony.Sms.THREAD_ID,
                    Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.READ};
            cursor = resolver.query(Telephony.Sms.CONTENT_URI, query_columns, selection,
                    selectionArgs, Telephony.Sms.DATE + " DESC");
            if (cursor != null) {
                List<Message> smsMessages = readSmsMessages(cursor);
                // With removeDuplicates set, SMS are collapsed per thread here, and the merged
                // list is collapsed again after sorting.
                if (removeDuplicates) {
                    results.addAll(removeDuplicateThreads(smsMessages));
                } else {
                    results.addAll(smsMessages);
                }
                cursor.close();
            }
            String[] query_columns_mms = new String[]{Telephony.Mms._ID, Telephony.Mms.THREAD_ID,
                    Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ};
            // With a null selection the SMS query read every row, and the MMS query below also
            // stays unfiltered.
            String mmsSelection = selection;
            String[] mmsSelectionArgs = selectionArgs;
            // MMS rows carry no address, so they are matched by the thread of the first SMS found
            if (selection != null && results.size() > 0) {
                String threadId = String.valueOf(results.get(0).getThreadId());
                mmsSelection = Telephony.Mms.THREAD_ID + " = ?";
                mmsSelectionArgs = new String[]{threadId};
            } else if (selection != null) {
                // With no SMS, the address's thread is looked up (MMS rows have no address column)
                Cursor thread = resolver.query(Uri.parse("content://mms-sms/threadID").buildUpon()
                        .appendQueryParameter("recipient", selectionArgs[0]).build(), null, null, null, null);
                // The threadID lookup returns the thread for the recipient in its first column;
                // when no row is found, "-1" is used as the thread id argument.
                mmsSelection = Telephony.Mms.THREAD_ID + " = ?";
                mmsSelectionArgs = new String[]{thread != null && thread.moveToFirst() ? thread.getString(0) : "-1"};
                if (thread != null)
                    thread.close();
            }
            cursor = resolver.query(Telephony.Mms.CONTENT_URI, query_columns_mms, mmsSelection, mmsSelectionArgs, Telephony.Mms.DATE + " DESC");
            if (cursor != null) {
                List<Message> mmsMessages = readMmsMessages(cursor);
                List<Message> mmsThreads = removeDuplicateThreads(mmsMessages);
                // When collapsing, details are filled only for the one message kept per thread, so
                // part and address lookups are not run for messages that would be dropped.
                fillMmsDetails(resolver, removeDuplicates ? mmsThreads : mmsMessages);
                if (removeDuplicates) {
                    results.addAll(mmsThreads);
                } else {
                    results.addAll(mmsMessages);
                }
                cursor.close();
            }
            // Sorting the merged SMS and MMS together is what makes the final
            // removeDuplicateThreads keep the newest message of each thread, whichever kind it is.
            Collections.sort(results, (message, entry) -> compareByDateDesc(message, entry));
            if (removeDuplicates) {
                results = removeDuplicateThreads(results);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null callback means the loaded results are simply dropped.
            if (callback != null) {
                callback.onMessagesLoaded(results);
            }
        }
    }
}

/*
 * Holds one SMS or MMS message: its text, address, timestamp, type, read state, attachments and
 * contact. It converts to and from JSON objects with the five keys address, date, body, type and
 * read. Because fromJsonArray and toJson carry only those keys, threadId, contact, attachments,
 * mms and the flag are lost in a JSON round trip. getPhoneNumber falls back to the contact's
 * number when the message has none of its own. The static formatters turn a timestamp into display
 * text relative to the current date.
 */
package com.evtavia.schedule.android.models;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends IdentifiedRecord {
    /**
     * Starts as an empty Contact, so getContact, getContactName and getPhoneNumber have an object
     * to call into unless setContact is given null.
     */
    private Contact contact = new Contact();
    String body;
    String phoneNumber;
    private long threadId;
    long date;
    /**
     * Stays 4 until setType or fromJsonArray replaces it; copy and toJson carry the current value
     * over.
     */
    int type = 4;
    /**
     * Starts at 1 and changes only through incrementPartCount; copy does not carry it, nor mms or
     * flagged.
     */
    private int partCount = 1;
    private List<Attachment> attachments = new ArrayList<>();
    private boolean mms;
    /**
     * isRead treats only the value 1 as read, so any other number from JSON or setReadState counts
     * as unread.
     */
    private int readState;
    private boolean flagged;

    /**
     * Passes noDateSuppression as true, so the date is shown even for a message from today.
     */
    public static String formatTimestamp(long millis) {
        return formatTimestampDetailed(millis, true, true);
    }

    /**
     * Compares today's and the message's date and year as formatted strings. Only when
     * noDateSuppression is false and both fall on the same day is the result just "HH:mm". A
     * message from this year gets "dd. MMM" plus the time, and an older one also gets the year.
     * time picks a space as the separator, and false picks a newline, e.g. a message from this
     * year with time false gives the day and month, a line break, then "HH:mm".
     */
    public static String formatTimestampDetailed(long millis, boolean time, boolean noDateSuppression) {
        Calendar smsDate = Calendar.getInstance();
        // One Calendar is reused: it is first set to now, then to the message time, so the current
        // year and date must be read before it is moved.
        smsDate.setTimeInMillis(System.currentTimeMillis());
        String currentYear = DateFormat.format("yyyy", smsDate).toString();
        String currentDate = DateFormat.format("dd.MM.yyyy", smsDate).toString();

        smsDate.setTimeInMillis(millis);
        String messageYear = DateFormat.format("yyyy", smsDate).toString();
        String messageDate = DateFormat.format("dd.MM.yyyy", smsDate).toString();
        String splitter = time ? " " : "\n";

        if (currentDate.equals(messageDate) && !noDateSuppression) {
            return DateFormat.format("HH:mm", smsDate).toString();
        }

        if (messageYear.equals(currentYear)) {
            return new SimpleDateFormat("dd. MMM" + splitter + "HH:mm", Locale.getDefault()).format(millis);
        }

        return new SimpleDateFormat("dd. MMM yyyy" + splitter + "HH:mm", Locale.getDefault()).format(millis);
    }

    /**
     * getLong and getInt throw when date, type or read is missing, which aborts the whole list;
     * address and body fall back to "" through optString. An empty array gives an empty list.
     */
    public static List<Message> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            Message message = new Message();
            message.phoneNumber = item.optString("address");
            message.date = item.getLong("date");
            message.body = item.optString("body");
            message.type = item.getInt("type");
            message.readState = item.getInt("read");
            messages.add(message);
        }

        return messages;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReadState(int read) {
        this.readState = read;
    }

    /**
     * Stores 1 for read and 0 for unread, the values isRead checks.
     */
    public void setRead(boolean read) {
        this.readState = read ? 1 : 0;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Writes the same five keys fromJsonArray reads; org.json drops a key whose value is null, so
     * a null address or body comes back as "" on parsing.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("address", phoneNumber);
        item.put("date", date);
        item.put("body", body);
        item.put("type", type);
        item.put("read", readState);
        return item;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    /**
     * The copy shares this message's contact and attachments list, so adding an attachment to one
     * shows up in the other; partCount, mms and flagged fall back to their defaults.
     */
    public Message copy() {
        Message copy = new Message();
        copy.setItemId(itemId);
        copy.setThreadId(threadId);
        copy.setPhoneNumber(phoneNumber);
        copy.setDate(date);
        copy.setBody(body);
        copy.setType(type);
        copy.setReadState(readState);
        copy.setContact(contact);
        copy.setAttachments(attachments);
        return copy;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Identity is body, type, date, read state, contact and flag. threadId, itemId and phone number are
     * ignored. A null body compares as "" through getBody.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Message)) {
            return false;
        }

        Message message = (Message) obj;
        return message.getBody().equals(getBody()) &&
                message.type == type &&
                message.date == date &&
                message.readState == readState &&
                message.contact.equals(contact) &&
                message.flagged == flagged;
    }

    public String getBody() {
        if (body == null) {
            return "";
        }

        return body;
    }

    public Contact getContact() {
        return contact;
    }

    public int getPartCount() {
        return partCount;
    }

    /**
     * Boxes the primitive date into a Long.
     */
    public Long getDate() {
        return date;
    }

    public String getContactName() {
        return getContact().getDisplayName();
    }

    /**
     * A null or empty own number falls back to the contact's phone number.
     */
    public String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return contact.getPhoneNumber();
        }

        return phoneNumber;
    }

    public int getReadState() {
        return readState;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getType() {
        return type;
    }

    public void incrementPartCount() {
        partCount++;
    }

    public boolean isMms() {
        return mms;
    }

    public boolean isRead() {
        return readState == 1;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setMms(boolean mms) {
        this.mms = mms;
    }
}

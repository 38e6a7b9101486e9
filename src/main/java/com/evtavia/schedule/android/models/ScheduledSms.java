/*
 * Represents a text message scheduled for later, stored with all others as a JSON array under the
 * scheduled_sms preference key. getAll parses every entry, sorts newest date first and resolves
 * each distinct phone number to a contact with one ContactLookup call; getById does the same for a
 * single entry. saveToPreferences appends and removeFromPreferences deletes by id, each reading
 * the array, changing it and writing it back whole. DIFF_CALLBACK lets a RecyclerView adapter
 * compare items.
 */
package com.evtavia.schedule.android.models;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.sms.Prefs;

import app.camera.ContactLookup;

@Keep
public class ScheduledSms {

    private static final String PREFS_KEY = "scheduled_sms";
    /**
     * areContentsTheSame compares number, body and date; areItemsTheSame compares ids only. Attachments and contact take no part.
     */
    public static DiffUtil.ItemCallback<ScheduledSms> DIFF_CALLBACK = new DiffUtil.ItemCallback<ScheduledSms>() {
        @Override
        public boolean areContentsTheSame(ScheduledSms oldItem, ScheduledSms newItem) {
            return oldItem.phoneNumber.equals(newItem.phoneNumber) && oldItem.body.equals(newItem.body) && oldItem.date == newItem.date;
        }

        @Override
        public boolean areItemsTheSame(ScheduledSms oldItem, ScheduledSms newItem) {
            return oldItem.id == newItem.id;
        }
    };

    /**
     * Identifies the entry in storage; getById and removeFromPreferences match on it.
     */
    private long id;
    private String phoneNumber;
    private String body;
    private List<Attachment> attachments;
    private long date;
    /**
     * Set from the contact lookup in getAll and getById; otherwise getContact builds it from the
     * number on first use.
     */
    private Contact contact;

    public ScheduledSms(long id, String phoneNumber, String body, long date, List<Attachment> attachments) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.body = body;
        this.date = date;
        this.attachments = attachments;
    }

    public static List<ScheduledSms> getAll() {
        JSONArray jsonArray = Prefs.getInstance().getJsonArray(PREFS_KEY);
        List<ScheduledSms> scheduledSmsList = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();
        // Used as a set, so three messages to one number pass that number to loadContacts once.
        HashMap<String, Boolean> phoneAdded = new HashMap<>();

        try {
            for (int a = 0; a < jsonArray.length(); a++) {
                // An entry that is not an object or lacks an attachments array throws and ends
                // parsing, keeping only the messages read before it.
                ScheduledSms sms = parseJson(jsonArray.getJSONObject(a));

                scheduledSmsList.add(sms);

                // There may be multiple messages for single phone number, no need to load contact more than once
                if (!phoneAdded.containsKey(sms.phoneNumber)) {
                    phoneAdded.put(sms.phoneNumber, true);
                    phoneNumbers.add(sms.phoneNumber);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // b is compared with a, so larger, later dates come first.
        Collections.sort(scheduledSmsList, (a, b) -> Long.compare(b.date, a.date));

        // The contact lookup runs only when at least one message was parsed.
        if (!scheduledSmsList.isEmpty()) {
            // Load contacts for all phone numbers
            HashMap<String, Contact> contacts = ContactLookup.loadContacts(phoneNumbers);
            for (ScheduledSms sms : scheduledSmsList) {
                // Numbers the lookup did not resolve keep contact null, and getContact later
                // builds a bare Contact from the number.
                if (contacts.containsKey(sms.phoneNumber)) {
                    sms.contact = contacts.get(sms.phoneNumber);
                }
            }
        }
        return scheduledSmsList;
    }

    /**
     * Returns the first entry whose id matches, or null; optLong gives 0 for a missing id, so an
     * argument of 0 matches such entries. smsId is unboxed for the comparison, so a null argument
     * throws once an entry is checked.
     */
    public static ScheduledSms getById(Long smsId) throws JSONException {
        JSONArray jsonArray = Prefs.getInstance().getJsonArray(PREFS_KEY);
        for (int a = 0; a < jsonArray.length(); a++) {
            JSONObject jsonObject = jsonArray.getJSONObject(a);
            if (jsonObject.optLong("id") == smsId) {
                ScheduledSms sms = parseJson(jsonObject);
                HashMap<String, Contact> contacts = ContactLookup.loadContacts(new ArrayList<>(Collections.singletonList(sms.getPhoneNumber())));
                if (contacts.containsKey(sms.getPhoneNumber())) {
                    sms.contact = contacts.get(sms.getPhoneNumber());
                }
                return sms;
            }
        }
        return null;
    }

    /**
     * Collects the attachments of every stored message, as Attachment.deleteUnusedFiles needs; a
     * malformed entry ends the scan quietly and what was gathered so far is returned.
     */
    public static List<Attachment> getScheduledAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        JSONArray jsonArray = Prefs.getInstance().getJsonArray(PREFS_KEY);
        try {
            for (int a = 0; a < jsonArray.length(); a++) {
                attachments.addAll(Attachment.parseJson(jsonArray.getJSONObject(a).getJSONArray("attachments")));
            }
        } catch (JSONException ignored) {
        }
        return attachments;
    }

    private static ScheduledSms parseJson(JSONObject json) throws JSONException {
        // A missing id or date becomes 0 and missing strings become empty, but a missing
        // attachments array throws.
        return new ScheduledSms(json.optLong("id"), json.optString("phone_number"), json.optString("body"), json.optLong("date"), Attachment.parseJson(json.getJSONArray("attachments")));
    }

    /**
     * Uses the keys parseJson reads; attachments go through Attachment.toJson.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("phone_number", phoneNumber);
        jsonObject.put("body", body);
        jsonObject.put("date", date);
        jsonObject.put("attachments", Attachment.toJson(attachments));
        return jsonObject;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getBody() {
        return body;
    }

    /**
     * Never returns null.
     */
    public Contact getContact() {
        if (contact == null) {
            contact = new Contact(phoneNumber);
        }
        return contact;
    }

    public long getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Removes only the first entry with this id; if a malformed entry stops the loop first, the
     * array is still written back unchanged.
     */
    public void removeFromPreferences() {
        JSONArray jsonArray = Prefs.getInstance().getJsonArray(PREFS_KEY);
        try {
            for (int a = 0; a < jsonArray.length(); a++) {
                JSONObject jsonObject = jsonArray.getJSONObject(a);
                if (jsonObject.getLong("id") == id) {
                    jsonArray.remove(a);
                    break;
                }
            }
        } catch (JSONException ignored) {
        }
        Prefs.getInstance().putJsonArray(PREFS_KEY, jsonArray);
    }

    /**
     * Always appends: an entry already stored with the same id stays alongside the new one, and
     * getById then returns the earlier one. A JSONException skips the write.
     */
    public void saveToPreferences() {
        JSONArray jsonArray = Prefs.getInstance().getJsonArray(PREFS_KEY);
        try {
            jsonArray.put(toJson());
            Prefs.getInstance().putJsonArray(PREFS_KEY, jsonArray);
        } catch (JSONException ignore) {
        }
    }
}

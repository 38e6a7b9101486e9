/*
 * Resolves phone numbers to Contact objects. A single lookup and the batch loadContacts both go
 * through findContact, which queries PhoneLookup and falls back to a number-only contact. Every
 * result except readContactFromUri's empty fallback passes through withSavedSettings, which
 * applies the stored colour and muted flag. Exceptions are caught and printed, never thrown to the
 * caller.
 */
package app.camera;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.evtavia.schedule.android.models.Contact;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.AdsApplication;

/**
 * Address-book lookups through ContactsContract. Every contact returned carries the colour and
 * muted flag saved for its number; a number with no address-book entry gives a contact with just
 * that number. Lookups that fail (no contacts permission) count as not found.
 */
public class ContactLookup {
    /**
     * Column order matters: findContact reads _ID, name and photo uri by index 0 to 2.
     */
    private static final String[] LOOKUP_PROJECTION = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI};
    /**
     * readContactFromUri reads these by index 0 to 3, as id, name, number and photo uri.
     */
    private static final String[] PHONE_PROJECTION = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI};

    public static Contact getContact(String phoneNumber) {
        // Uses the application instance, so callers need no Context of their own.
        return findContact(AdsApplication.getInstance(), phoneNumber);
    }

    public static Contact findContact(Context context, String phoneNumber) {
        Contact contact = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            // The number is uri-encoded so characters such as '+' or spaces survive as a single
            // path segment.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            try (Cursor cursor = context.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first match is used. The contact keeps the number as given, not the
                    // address-book copy.
                    contact = new Contact(cursor.getLong(0), cursor.getString(1), phoneNumber, cursor.getString(2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null or empty input gives a contact with an empty number, which still gets saved
        // settings applied.
        return withSavedSettings(contact != null ? contact : new Contact(phoneNumber == null ? "" : phoneNumber));
    }

    /**
     * One contact per distinct non-empty number, keyed by the number as given.
     */
    public static HashMap<String, Contact> loadContacts(List<String> phoneNumbers) {
        HashMap<String, Contact> contacts = new HashMap<>();
        for (String phoneNumber : phoneNumbers) {
            // containsKey makes each number be looked up once, and null or empty entries are
            // skipped.
            if (!TextUtils.isEmpty(phoneNumber) && !contacts.containsKey(phoneNumber)) {
                contacts.put(phoneNumber, getContact(phoneNumber));
            }
        }
        return contacts;
    }

    /**
     * Reads a phone entry picked from ContactsContract (a Phone content uri); an empty contact when
     * the entry cannot be read.
     */
    public static Contact readContactFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, PHONE_PROJECTION, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return withSavedSettings(new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike findContact's fallback, this empty contact gets no saved settings applied.
        return new Contact();
    }

    private static Contact withSavedSettings(Contact contact) {
        // applySavedSettings takes a list, so the single contact is wrapped in one.
        Contact.applySavedSettings(Collections.singletonList(contact));
        return contact;
    }
}

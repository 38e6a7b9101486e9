package device;

import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import com.google.android.mms.pdu_alt.PduHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Puts the device stand-ins in place under Robolectric (the telephony provider for sms, mms and
 * mms-sms, the contacts provider, the app as the default SMS app) and gives the app messages
 * and contacts the way the device would.
 */
public final class DeviceStandIns {
    private DeviceStandIns() {
    }

    /** Registers both providers; returns the telephony one. */
    public static TelephonyProvider registerProviders() {
        // One instance sits behind all three authorities, so they share its state.
        TelephonyProvider telephony = new TelephonyProvider();
        ProviderInfo info = new ProviderInfo();
        // Semicolon-separated, as ContentProvider authorities are written; the loop below splits
        // it the same way to register each one.
        info.authority = "sms;mms;mms-sms";
        telephony.attachInfo(RuntimeEnvironment.getApplication(), info);
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, telephony);
        }
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return telephony;
    }

    /** The SMS role and the default SMS package are this app's; SMS go out on subscription 1. */
    public static void makeDefaultSmsApp(Context context) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        // Both the legacy default package and the held SMS role are set, so either way of checking
        // sees this app.
        ShadowRoleManager roles = Shadow.extract(context.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
    }

    /**
     * No store app: only a browser for page. Starting what nothing handles throws, as on a device,
     * until checkActivities(false).
     */
    public static void onlyBrowserFor(Context context, String page) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        // From here, starting an activity that nothing resolves throws ActivityNotFoundException
        // for the rest of the test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only an ACTION_VIEW intent for exactly this page resolves, to the browser entry above.
        Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
    }

    /** Both of the above. */
    public static void install(Context context) {
        registerProviders();
        makeDefaultSmsApp(context);
    }

    public static void addContact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // Handled by the ContactsProvider that registerProviders() set up, which must already have
        // run.
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** An incoming SMS as the system delivers it: SMS_DELIVER with one GSM pdu per part. */
    public static void deliverSms(Context context, String from, String... parts) {
        // One pdu per part, in order; an empty parts list sends a broadcast with an empty pdus
        // array.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        // Limited to the app's own package; the 3gpp format extra tells the receiver to parse the
        // pdus as GSM.
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(context.getPackageName())
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
    }

    /** A GSM SMS-DELIVER pdu from an international number, text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the plus sign is removed; every remaining character has to be a hex digit or
        // parseInt below throws.
        String digits = from.replace("+", "");
        // No service-centre address, then the first octet of an SMS-DELIVER.
        out.write(0);
        out.write(4);
        // The address length counts digits, not bytes, and 0x91 marks the number as international.
        out.write(digits.length());
        out.write(0x91);
        // Digits are packed two per byte in swapped order, with F filling an odd count: 123
        // becomes 123F and is written as 0x21, 0xF3.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier 0 and data coding 8, which is UCS-2, then seven fixed bytes in the
        // service-centre timestamp slot.
        out.write(0);
        out.write(8);
        out.write(new byte[]{0x52, 0x21, 0x51, 0x12, 0, 0, 0}, 0, 7);
        // UTF-16BE gives two bytes per basic-plane character, so "hi" yields a 4-byte body and a
        // length byte of 4.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** An MMS in the inbox as the MMS library stores a received one: a text part and PNG images. */
    public static Uri storeMms(Context context, String from, String text, Bitmap... images) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The message row comes first, with the sender's thread, so its uri can parent the address
        // and part rows.
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, from));
        Uri mms = resolver.insert(Uri.parse("content://mms/inbox"), values);
        // Cleared between inserts so the columns of one row do not carry into the next.
        values.clear();
        values.put("address", from);
        // Marks this address row as the sender.
        values.put("type", PduHeaders.FROM);
        resolver.insert(Uri.withAppendedPath(mms, "addr"), values);
        values.clear();
        values.put("ct", "text/plain");
        values.put("text", text);
        resolver.insert(Uri.withAppendedPath(mms, "part"), values);
        for (Bitmap image : images) {
            values.clear();
            values.put("ct", "image/png");
            // The image part is inserted empty and its PNG bytes are then streamed into it through
            // the provider; PNG is lossless, so the quality argument has no effect.
            Uri part = resolver.insert(Uri.withAppendedPath(mms, "part"), values);
            try (OutputStream out = resolver.openOutputStream(part)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return mms;
    }
}

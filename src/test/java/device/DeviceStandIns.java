package device;

import android.app.role.RoleManager;
import android.content.Context;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Puts the device stand-ins in place under Robolectric: the telephony provider (sms, mms,
 * mms-sms) and the contacts provider, and the app as the default SMS app.
 */
public final class DeviceStandIns {
    private DeviceStandIns() {
    }

    /** Registers both providers; returns the telephony one. */
    public static TelephonyProvider registerProviders() {
        TelephonyProvider telephony = Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", telephony);
        ShadowContentResolver.registerProviderInternal("mms-sms", telephony);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return telephony;
    }

    /** The SMS role and the default SMS package are this app's; SMS go out on subscription 1. */
    public static void makeDefaultSmsApp(Context context) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        ShadowRoleManager roles = Shadow.extract(context.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
    }

    /** Both of the above. */
    public static void install(Context context) {
        registerProviders();
        makeDefaultSmsApp(context);
    }
}

/*
 * Static builders for two non-cancelable alert dialogs: a rationale tied to a Dexter permission
 * token, and a plain message.
 */
package app.messaging.sms;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evtavia.schedule.android.R;
import com.karumi.dexter.PermissionToken;

/** Explains a permission before Dexter asks for it again. */
public final class PermissionDialogs {
    /** Indexed by the callers' type: 0 camera (street mode), 1 storage, 2 camera (PIN), 3 contacts. */
    private static final int[] REASONS = {
            R.string.permission_reason_street_mode,
            R.string.permission_reason_storage,
            R.string.permission_reason_pin_camera,
            R.string.permission_reason_contacts
    };

    private PermissionDialogs() {}

    /** The token is always answered, so Dexter can take the next request. */
    public static void showPermissionRationale(Activity activity, PermissionToken token, int type) {
        // Not cancelable, so back or outside taps cannot dismiss it without answering the token.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_required)
                .setMessage(REASONS[type])
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> token.continuePermissionRequest())
                .setNegativeButton(R.string.cancel, (dialog, which) -> token.cancelPermissionRequest())
                .show();
    }

    /** A message with one OK button, which runs onOk. */
    public static void showMessageDialog(Activity activity, int title, int message,
                                         DialogInterface.OnClickListener onOk) {
        // onOk may be null, in which case the button only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }
}

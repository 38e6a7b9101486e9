/*
 * Helpers used across screens: closing the keyboard, checking whether a package is installed,
 * flashing a view's pressed state once, and showing or hiding one menu item based on the ad state
 * and on whether one package is installed. updateVideoCallMenu relies on isPackageInstalled for
 * the second part of that check.
 */
package app.messaging.sms;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.AdsApplication;

/** Small view helpers shared by the screens. */
public final class ViewUtils {
    private static final String VIDEO_CALL_PACKAGE = "com.recommended.videocall";

    private ViewUtils() {}

    public static void hideKeyboard(Activity activity, View view) {
        // Only the view's window token is used, so any view attached to the window works.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws
            // NameNotFoundException matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Plays the view's pressed state (its ripple) once. */
    public static void pressRipple(View view) {
        view.setPressed(true);
        // The pressed state is cleared 300 ms later on the view's own queue, which is long enough
        // for the ripple to show.
        view.postDelayed(() -> view.setPressed(false), 300);
    }

    /**
     * The video-call item promotes another app: it stays while ads are shown, and after ads are
     * removed only as a shortcut to that app when it is installed. The item is null before the
     * options menu exists.
     */
    public static void updateVideoCallMenu(MenuItem item, PackageManager packageManager) {
        if (item != null) {
            // Short-circuit: while ads are shown the left side is already true, so the package
            // lookup never runs.
            item.setVisible(!AdsApplication.areAdsRemoved()
                    || isPackageInstalled(packageManager, VIDEO_CALL_PACKAGE));
        }
    }
}

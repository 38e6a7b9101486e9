package messaging;

import android.content.Context;

import com.klinker.android.send_message.ApnUtils;

/**
 * Sets up the MMS APN settings through the klinker library, then calls back.
 */
public class PermissionHelper {
    public static void requestPermission(Context context, ApnUtils.OnApnFinishedListener onFinished) {
        ApnUtils.initDefaultApns(context, onFinished);
    }
}

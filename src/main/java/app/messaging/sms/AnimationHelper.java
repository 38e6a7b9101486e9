/*
 * Builds a fresh wiggle animation for drawing attention to a view.
 */
package app.messaging.sms;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public final class AnimationHelper {

    private AnimationHelper() {
    }

    /** A short wiggle around the view's centre that draws the eye to a button. */
    public static Animation createShakeAnimation() {
        // Rotates between -4 and +4 degrees about the centre. Each swing lasts 80 ms and is
        // reversed and repeated five times, so six runs take about 480 ms.
        Animation shake = new RotateAnimation(-4, 4,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shake.setDuration(80);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(5);
        return shake;
    }
}

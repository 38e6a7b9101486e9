/*
 * Animates a floating button menu: the main view turns between closed and open, and companion
 * views slide up and fade in, or slide down, fade out and then leave the layout. All three use the
 * view's ViewPropertyAnimator with the same duration, so a new call on a view replaces the
 * animation still running on it.
 */
package app.messaging.sms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** The small fab menu: the main button turns, the option buttons slide up in and down out. */
public class ViewAnimations {
    private static final int DURATION = 200;

    public static void rotateFab(View view, boolean open) {
        view.animate().setDuration(DURATION).rotation(open ? 135f : 0f);
    }

    public static void showIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // The start offset is the view's own height, e.g. 56px below its place for a 56px view;
        // before layout the height is 0, so the view only fades in.
        view.setTranslationY(view.getHeight());
        // The listener is cleared because the one showOut sets stays on the view's animator and
        // would otherwise make the view GONE when this animation ends.
        view.animate().setDuration(DURATION).translationY(0).alpha(1f).setListener(null);
    }

    public static void showOut(View view) {
        view.animate().setDuration(DURATION).translationY(view.getHeight()).alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only at the end, so the view stays visible while it slides
                        // and fades.
                        view.setVisibility(View.GONE);
                    }
                });
    }
}

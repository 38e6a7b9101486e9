/*
 * Derives each page's scale and alpha from its signed position while the ViewPager scrolls.
 */
package utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Pages leaving the centre shrink and fade. */
public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Clamped to 1, so position -0.4 gives scale 0.94 and alpha 0.8, and anything a page or
        // more away stays at 0.85 and 0.5.
        float offset = Math.min(1f, Math.abs(position));
        page.setScaleX(1f - 0.15f * offset);
        page.setScaleY(1f - 0.15f * offset);
        page.setAlpha(1f - 0.5f * offset);
    }
}

/*
 * Full-screen pager that promotes external apps listed as JSON under "external_apps" in Prefs,
 * with one page for each app that is not installed. When there is more than one page, a Handler
 * runs an auto-scroll loop. Each step waits 3 seconds and then moves one page with a 350 ms fake
 * drag. At the last page the loop jumps back to the first page after another 3 seconds. Selecting
 * a tab and destroying the screen both clear pending callbacks on the handler.
 */
package com.evtavia.schedule.android.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import app.ui.lists.ScreenPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.ExternalApp;

import app.screens.MoreAppFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.PagerTransformer;
import app.messaging.sms.Prefs;
import app.messaging.sms.ViewUtils;

public class MoreAppsActivity extends androidx.appcompat.app.AppCompatActivity {
    private ScreenPagerAdapter adapter;
    private Handler handler;
    private ViewPager pager;

    private void scheduleAutoScroll() {
        // An animation that ends after onDestroy schedules nothing more.
        if (!isDestroyed())
            handler.postDelayed(() -> startAutoScrollAnimation(), 3000);
    }

    // Scrolls to the next page with a fake drag.
    private void startAutoScrollAnimation() {
        // The drag distance is the pager width minus its left padding, about one page.
        ValueAnimator fakeDrag = ValueAnimator.ofInt(new int[]{0, this.pager.getWidth() - this.pager.getPaddingLeft()});
        fakeDrag.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                pager.endFakeDrag();
            }

            public void onAnimationEnd(Animator animation) {
                pager.endFakeDrag();
                // Keeps stepping until the last page, then waits 3 seconds, jumps back to page 0
                // and starts again.
                if (pager.getCurrentItem() < adapter.getCount() - 1) {
                    scheduleAutoScroll();
                } else {
                    handler.postDelayed(() -> restart(), 3000);
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }

            private void restart() {
                pager.setCurrentItem(0, true);
                scheduleAutoScroll();
            }
        });
        fakeDrag.setInterpolator(new AccelerateInterpolator());
        fakeDrag.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int lastValue = 0;

            // The animator gives absolute offsets, so each frame drags by the change since the
            // last frame. The value is negated because a leftward drag moves to the next page;
            // from 0 to 300 in steps of 100, the pager is dragged by -100 three times.
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                int currentValue = value - this.lastValue;
                this.lastValue = value;
                pager.fakeDragBy(currentValue * -1);
            }
        });
        fakeDrag.setDuration(350);
        this.pager.beginFakeDrag();
        fakeDrag.start();
    }

    public void onBackPressed() {
        // Back walks to the previous page first and leaves the screen only from the first page.
        if (this.pager.getCurrentItem() == 0) {
            super.onBackPressed();
            return;
        }
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        List<ExternalApp> apps = new ArrayList<>();
        // A JSON error leaves the list empty, so the pager has no pages and auto scroll never
        // starts.
        try {
            apps = ExternalApp.fromJsonArray(Prefs.getInstance().getJsonArray("external_apps"));
        } catch (JSONException e) {
        }
        this.pager = findViewById(R.id.view_pager);
        this.pager.setPageTransformer(true, new PagerTransformer());
        this.adapter = new ScreenPagerAdapter(getSupportFragmentManager());
        for (ExternalApp app : apps) {
            if (!ViewUtils.isPackageInstalled(getPackageManager(), app.getPackageName())) {
                this.adapter.addPage(MoreAppFragment.newInstance(app));
            }
        }
        this.pager.setAdapter(this.adapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(this.pager, true);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab p) {
                // Removes whatever scroll or restart is queued on the handler at the moment a tab
                // is selected, including selections made by the auto scroll itself.
                handler.removeCallbacksAndMessages(null);
            }

            public void onTabReselected(TabLayout.Tab p) {
            }

            public void onTabUnselected(TabLayout.Tab p) {
            }
        });
        // The handler is created before the first scheduleAutoScroll, which posts to it. Nothing
        // in onCreate selects a tab before this point.
        this.handler = new Handler();
        if (this.adapter.getCount() > 1) {
            scheduleAutoScroll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The auto scroll ends with the screen.
        handler.removeCallbacksAndMessages(null);
    }
}

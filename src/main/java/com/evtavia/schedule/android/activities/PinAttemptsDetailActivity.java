/*
 * Shows the stored PIN attempts in a swipeable pager, starting at the index passed as the "id"
 * extra and keeping the action bar title set to the date of the attempt on screen.
 */
package com.evtavia.schedule.android.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.PinAttempt;

import java.util.List;

import app.ui.lists.PinAttemptPagerAdapter;

public class PinAttemptsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_detail);

        // A missing extra opens the first attempt; the value indexes the freshly loaded list, so
        // an index past its end makes get throw IndexOutOfBoundsException.
        int id = getIntent().getIntExtra("id", 0);
        List<PinAttempt> attempts = PinAttempt.loadAll();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(attempts.get(id).formatDate());
        }

        final ViewPager viewPager = findViewById(R.id.view_pager);
        PinAttemptPagerAdapter pagerAdapter = new PinAttemptPagerAdapter(this, attempts);

        viewPager.setAdapter(pagerAdapter);
        // The title for this start page was already set above, because the listener added below is
        // not registered yet when the page is chosen.
        viewPager.setCurrentItem(id);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int i) {
                // Show the date of the attempt now on screen
                if (actionBar != null) {
                    actionBar.setTitle(attempts.get(i).formatDate());
                }
            }
        });
    }

}

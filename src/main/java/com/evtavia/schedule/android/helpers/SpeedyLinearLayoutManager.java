/*
 * Linear layout manager whose smooth scrolls to a position never take less than a set time: the
 * time the scroller computes for each distance is raised to at least the given minimum.
 */
package com.evtavia.schedule.android.helpers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Static, so every instance shares it and each new instance overwrites it; the scroller reads
     * it as milliseconds.
     */
    private static int minimumSpeed;

    public SpeedyLinearLayoutManager(Context context, int speed) {
        super(context);
        minimumSpeed = speed;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected int calculateTimeForScrolling(int dx) {
                return Math.max(minimumSpeed, super.calculateTimeForScrolling(dx));
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}

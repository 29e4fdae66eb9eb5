package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brarerex.brarerexX901.adapter.ClockListAdapter_new;

/**
 * Swipe-to-delete row of the schedule list: a SlidingMenu that tells the row's ClockListAdapter_new which
 * menu is being touched and which is open.
 */
public class SlidingMenu_ extends SlidingMenu {

    public SlidingMenu_(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTouchDown() {
        // When no ClockListAdapter_new is found above this row, touches and openings are not
        // tracked.
        ClockListAdapter_new adapter = findAdapter(ClockListAdapter_new.class);
        if (adapter != null) {
            // A touch on a row other than the one last touched first asks the adapter to close its
            // open menu.
            if (adapter.getScrollingMenu() != null && adapter.getScrollingMenu() != this) {
                adapter.closeOpenMenu();
            }
            adapter.setScrollingMenu(this);
        }
    }

    @Override
    protected void onOpened() {
        ClockListAdapter_new adapter = findAdapter(ClockListAdapter_new.class);
        if (adapter != null) {
            adapter.holdOpenMenu(this);
        }
    }
}

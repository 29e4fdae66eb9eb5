package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarerex.brarerexX901.adapter.DevListAdapter_new;

/**
 * Swipe-to-delete row of the device list. Its one child is a horizontal layout holding the row
 * content first and the delete button last; the content is made as wide as the row, so the button
 * shows only when the row is swiped left. A tap on the content is reported through
 * CustomOnClickListener. The row's DevListAdapter_new is told which menu is being touched and
 * which is open, so a touch on another row closes the open one.
 */
public class SlidingMenu extends HorizontalScrollView {
    private int mMenuWidth;
    private boolean isOpen;
    private float downX;
    private final int touchSlop;
    private CustomOnClickListener mCustomOnClickListener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public interface CustomOnClickListener {
        void onClick();
    }

    public void setCustomOnClickListener(CustomOnClickListener listener) {
        mCustomOnClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup wrapper = (ViewGroup) getChildAt(0);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (wrapper != null && wrapper.getChildCount() > 0 && width > 0) {
            // Makes the content exactly as wide as the row, which keeps the delete button
            // off-screen to the right. It is set before super.onMeasure so this same pass uses it.
            wrapper.getChildAt(0).getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ViewGroup wrapper = (ViewGroup) getChildAt(0);
        if (wrapper != null && wrapper.getChildCount() > 1) {
            // The menu width is the last child's laid-out width, known only after super.onLayout.
            mMenuWidth = wrapper.getChildAt(wrapper.getChildCount() - 1).getWidth();
        }
        if (changed) {
            // On a layout change, the open or closed position is applied again with the current
            // menu width.
            scrollTo(isOpen ? mMenuWidth : 0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Recorded while intercepting because a DOWN taken by a child never reaches
            // onTouchEvent here. The adapter also learns at once which row is being touched.
            downX = ev.getX();
            onTouchDown();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // A move shorter than the touch slop counts as a tap, not a swipe.
                if (Math.abs(ev.getX() - downX) < touchSlop) {
                    performClick();
                } else if (getScrollX() >= mMenuWidth / 2) {
                    // Past half the menu width, for example 100 of 200 px, the row snaps open.
                    // Below that it snaps shut.
                    openMenu();
                } else {
                    closeMenu();
                }
                // UP is consumed, so the scroll view's own fling cannot move the row off the
                // snapped position.
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps the same way but never counts as a tap.
                if (getScrollX() >= mMenuWidth / 2) {
                    openMenu();
                } else {
                    closeMenu();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A tap closes an open menu; on a closed one it is the row's content click.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (isOpen) {
            closeMenu();
        } else if (mCustomOnClickListener != null) {
            mCustomOnClickListener.onClick();
        }
        // Always reports the click as handled.
        return true;
    }

    public void openMenu() {
        smoothScrollTo(mMenuWidth, 0);
        // isOpen changes at once, before the smooth scroll has finished.
        isOpen = true;
        // Only opening tells the adapter. Closing does not.
        onOpened();
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
        isOpen = false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * A touch begins on this row: the list's adapter closes the row that is open elsewhere.
     */
    protected void onTouchDown() {
        DevListAdapter_new adapter = findAdapter(DevListAdapter_new.class);
        if (adapter != null) {
            // Touching another row first closes the open menu. Touching the same row again leaves
            // it alone.
            if (adapter.getScrollingMenu() != null && adapter.getScrollingMenu() != this) {
                adapter.closeOpenMenu();
            }
            adapter.setScrollingMenu(this);
        }
    }

    protected void onOpened() {
        DevListAdapter_new adapter = findAdapter(DevListAdapter_new.class);
        if (adapter != null) {
            adapter.holdOpenMenu(this);
        }
    }

    /**
     * The adapter of the RecyclerView this row sits in, if it is of the given type.
     */
    protected <T> T findAdapter(Class<T> type) {
        ViewParent parent = getParent();
        // Walks up past the row's own layouts to the nearest RecyclerView. Returns null when there
        // is none or its adapter is of another type.
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }
        if (parent != null && type.isInstance(((RecyclerView) parent).getAdapter())) {
            return type.cast(((RecyclerView) parent).getAdapter());
        }
        return null;
    }
}

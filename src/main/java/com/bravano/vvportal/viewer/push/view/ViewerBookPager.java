package com.bravano.vvportal.viewer.push.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * Page-turning pager of the reader. It takes no touch while it is disabled (zoom mode) or while
 * ViewerBookState.disablePager is set, which BookActivity does during a page turn it started
 * itself; the turn then cannot be interrupted by a swipe.
 */
public class ViewerBookPager extends ViewPager {

    public ViewerBookPager(Context context) {
        super(context);
    }

    public ViewerBookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True while swipes must not move the pages.
     */
    private boolean isTouchLocked() {
        return !isEnabled() || ViewerBookState.getInstance().disablePager;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isTouchLocked()) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isTouchLocked()) return false;
        return super.onTouchEvent(ev);
    }
}

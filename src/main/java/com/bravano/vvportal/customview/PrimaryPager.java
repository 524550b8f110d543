package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The store's primary pager. Swiping between pages works only while isCanScroll is true; page
 * changes made from code (setCurrentItem) always work.
 */
public class PrimaryPager extends ViewPager {

    /**
     * Set false by the store activity while a child page is open on the current tab.
     */
    public boolean isCanScroll = true;

    public PrimaryPager(Context context) {
        super(context);
    }

    public PrimaryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}

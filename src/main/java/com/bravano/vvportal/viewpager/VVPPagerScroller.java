package com.bravano.vvportal.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller put into a ViewPager's private mScroller field so that every page change takes
 * mScrollDuration ms (0 makes the change instant), whatever duration the pager asks for.
 */
public class VVPPagerScroller extends Scroller {

    /**
     * Read at each scroll start, so it can be changed while the scroller is in use.
     */
    public int mScrollDuration = 400;

    public VVPPagerScroller(Context context) {
        super(context);
    }

    public VVPPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}

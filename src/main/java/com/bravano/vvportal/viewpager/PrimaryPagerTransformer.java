package com.bravano.vvportal.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change effect of the store's primary pages: the pages slide as usual and the one moving away
 * fades a little, so the change reads clearly.
 */
public class PrimaryPagerTransformer implements ViewPager.PageTransformer {

    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            // Off screen on either side.
            view.setAlpha(MIN_ALPHA);
        } else {
            // 1 when centred, MIN_ALPHA when a whole page away.
            view.setAlpha(1 - (1 - MIN_ALPHA) * Math.abs(position));
        }
    }
}

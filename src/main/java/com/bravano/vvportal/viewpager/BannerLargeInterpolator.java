package com.bravano.vvportal.viewpager;

import android.view.animation.Interpolator;

/**
 * Easing of the big banner slide: starts slowly, speeds up through the middle and settles gently.
 */
public class BannerLargeInterpolator implements Interpolator {

    public BannerLargeInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        // Cosine ease-in-out: 0 -> 0, 0.5 -> 0.5, 1 -> 1.
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }
}

package com.bravano.vvportal.interfaces;

/**
 * Told by the store activity when the recommend page becomes the current primary page.
 */
public interface OnRecommendPageSelectedListener {

    void onRecommendPageSelected();
}

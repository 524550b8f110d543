package com.bravano.vvportal.interfaces;

/**
 * Told by the store activity when the discover page becomes the current primary page.
 */
public interface OnDiscoverPageSelectedListener {

    void onDiscoverPageSelected();
}

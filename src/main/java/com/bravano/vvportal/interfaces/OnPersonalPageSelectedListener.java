package com.bravano.vvportal.interfaces;

/**
 * Told by the shelf activities when the personal page is selected or left.
 */
public interface OnPersonalPageSelectedListener {

    void onPersonalPageSelected();

    void onPersonalPageNotSelected();
}

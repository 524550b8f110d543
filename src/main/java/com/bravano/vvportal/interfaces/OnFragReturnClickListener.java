package com.bravano.vvportal.interfaces;

/**
 * Return button of a child page (book detail, series detail, more).
 */
public interface OnFragReturnClickListener {

    void onReturnClick();
}

package com.bravano.vvportal.interfaces;

/**
 * Told when the book detail page has received fresh detail data.
 */
public interface OnGetBookDetailDataListener {

    void OnGetBookDetailData();
}

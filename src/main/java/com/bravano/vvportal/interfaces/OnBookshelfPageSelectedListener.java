package com.bravano.vvportal.interfaces;

/**
 * Told by the store activity when the bookshelf page is selected or left.
 */
public interface OnBookshelfPageSelectedListener {

    /**
     * @param openSeriesFlag true when a series should be opened on arrival
     * @param seriesId       the series to open, -1 when none
     * @param seriesPayed    payed state of that series
     */
    void onBookshelfPageSelected(boolean openSeriesFlag, int seriesId, int seriesPayed);

    void onBookshelfPageNotSelected();
}

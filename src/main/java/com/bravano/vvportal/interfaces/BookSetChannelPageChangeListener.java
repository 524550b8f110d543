package com.bravano.vvportal.interfaces;

/**
 * Reports the page shown by the inner pager of a channel row, so the list can restore it later.
 */
public interface BookSetChannelPageChangeListener {

    /**
     * @param pagerPosition  page selected in the row's pager
     * @param holderPosition adapter position of the row
     */
    void onPageSelected(int pagerPosition, int holderPosition);
}

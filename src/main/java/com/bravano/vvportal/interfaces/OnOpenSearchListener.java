package com.bravano.vvportal.interfaces;

/**
 * Opens the search page.
 */
public interface OnOpenSearchListener {

    /**
     * @param word word to search at once, or null to open the empty search page
     */
    void onOpenSearch(String word);
}

package com.bravano.vvportal.interfaces;

/**
 * Opens the "more" list page of a series or a category.
 */
public interface OnOpenMoreListener {

    /**
     * @param id         series or category id
     * @param identifier series identifier, empty for categories
     * @param type       0 series, 1 category, 2 parent category (Const.MORE_TYPE_*)
     * @param title      page title
     */
    void onOpenMoreFragment(int id, String identifier, int type, String title);
}

/*
 * Holds one menu entry for a book as public fields: the book id, a level, a page, an order value
 * and a string, all set by the constructor.
 */
package com.bravano.vvportal.viewer.viewerentity;

public class BookMenu {
    public int menuBookId;

    public int menuLevel;

    public int menuPage;

    public int menuOrder;

    public String menuValue;

    public BookMenu(int menuBookId, int menuLevel, int menuPage, int menuOrder, String menuValue) {
        this.menuBookId = menuBookId;

        this.menuLevel = menuLevel;

        this.menuPage = menuPage;

        this.menuOrder = menuOrder;

        this.menuValue = menuValue;
    }
}

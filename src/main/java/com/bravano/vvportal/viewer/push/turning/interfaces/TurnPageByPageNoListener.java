/*
 * Callback for jumping to a page given its page number.
 */
package com.bravano.vvportal.viewer.push.turning.interfaces;

public interface TurnPageByPageNoListener
{
    /**
     * 跳转到pageno
     * @param no
     */
    void onTurnPage(int no);
}

/*
 * Callbacks to read, set with a position, and clear a long-click flag.
 */
package com.bravano.vvportal.interfaces;

public interface OnBSLongClickListener {

    boolean getLongClickFlag();

    void setLongClickFlag(boolean longClickFlag, int longClickPosition);

    void hideLongClickFlag();
}

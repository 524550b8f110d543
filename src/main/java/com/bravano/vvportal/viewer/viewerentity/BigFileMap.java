/*
 * Holds an int-keyed SparseArray of BigFilePage entries with a page count, a long file size and a
 * string, all set by the constructor.
 */
package com.bravano.vvportal.viewer.viewerentity;

import android.util.SparseArray;

public class BigFileMap {
    /**
     * The constructor stores the caller's array reference, so later changes to that array show
     * through here.
     */
    public SparseArray<BigFilePage> pages;

    public int pageNum;

    public long fileSize;

    public String md5Value;

    public BigFileMap(SparseArray<BigFilePage> pages, int pageNum, long fileSize, String md5Value) {
        this.pages = pages;

        this.pageNum = pageNum;

        this.fileSize = fileSize;

        this.md5Value = md5Value;
    }
}

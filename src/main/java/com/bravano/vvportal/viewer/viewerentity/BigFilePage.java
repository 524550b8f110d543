/*
 * Describes one numbered page by a long start and end pair and a string, all public and set by the
 * constructor.
 */
package com.bravano.vvportal.viewer.viewerentity;

public class BigFilePage {
    public int page;

    public long start;

    public long end;

    public String md5Value;

    public BigFilePage(int page, long start, long end, String md5Value) {
        this.page = page;

        this.start = start;

        this.end = end;

        this.md5Value = md5Value;
    }
}

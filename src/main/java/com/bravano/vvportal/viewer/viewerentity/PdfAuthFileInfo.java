/*
 * Points a page number at a slice file path with a long start and end range, and compares and
 * hashes by page only.
 */
package com.bravano.vvportal.viewer.viewerentity;

public class PdfAuthFileInfo {

    public String sliceFilePath;
    public int pageNo;
    public long fileStart;
    public long fileEnd;

    /**
     * The pdfFile argument is stored as sliceFilePath.
     */
    public PdfAuthFileInfo(String pdfFile, int pageNo, long fileStart, long fileEnd) {
        this.sliceFilePath = pdfFile;

        this.pageNo = pageNo;

        this.fileStart = fileStart;

        this.fileEnd = fileEnd;
    }

    @Override
    public String toString() {
        return "pageNo=" + pageNo + ",";
    }

    //  Equality is decided by the page number alone
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PdfAuthFileInfo that = (PdfAuthFileInfo) o;

        return pageNo == that.pageNo;

    }

    /**
     * Returns the page number itself, which stays consistent with equals. As a result, a HashSet
     * keeps one entry per page: two slices for page 3 with different paths or ranges collapse into
     * one.
     */
    @Override
    public int hashCode() {
        return pageNo;
    }
}

/*
 * Records a book's download state for one member: progress and status ints for media and PDF,
 * update and info status, a long download time, two flags and company identifiers. All fields are
 * public and mutable. equals and hashCode are built over the same fields so that the two stay
 * consistent.
 */
package com.bravano.vvportal.viewer.viewerentity;

import java.io.Serializable;

//  书籍下载进度
//  是否离线 true 离线 false 在线
public class DownloadInfo implements Serializable {
    public int bookId;

    public int memberId;

    public int mediaProgress;

    public int pdfProgress;

    public int mediaStatus;

    public int pdfStatus;

    public int updateStatus;

    public int bookInfoStatus;

    public long downloadTime;

    public boolean isOffline;

    public boolean openFlag;

    public String bookIdentifier;

    public String bookCompanyIdentifier;

    public int bookCompanyId;


    public DownloadInfo(int bookId, int memberId, int mediaProgress, int pdfProgress, int mediaStatus,
                        int pdfStatus, int updateStatus, int bookInfoStatus, long downloadTime,
                        boolean isOffline, boolean openFlag, String bookIdentifier, String bookCompanyIdentifier, int bookCompanyId) {
        this.bookId = bookId;
        this.memberId = memberId;

        this.mediaProgress = mediaProgress;
        this.pdfProgress = pdfProgress;

        this.mediaStatus = mediaStatus;
        this.pdfStatus = pdfStatus;
        this.updateStatus = updateStatus;
        this.bookInfoStatus = bookInfoStatus;

        this.downloadTime = downloadTime;
        this.isOffline = isOffline;

        this.openFlag = openFlag;

        this.bookIdentifier = bookIdentifier;

        this.bookCompanyIdentifier = bookCompanyIdentifier;

        this.bookCompanyId = bookCompanyId;
    }

    /**
     * Compares every field except bookCompanyId, so two records that differ only in that id count
     * as equal. Progress, status and time fields also take part, which means a record that changes
     * after it has been put in a HashSet or used as a map key can no longer be found there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo that = (DownloadInfo) o;

        if (bookId != that.bookId) return false;
        if (memberId != that.memberId) return false;
        if (mediaProgress != that.mediaProgress) return false;
        if (pdfProgress != that.pdfProgress) return false;
        if (mediaStatus != that.mediaStatus) return false;
        if (pdfStatus != that.pdfStatus) return false;
        if (bookInfoStatus != that.bookInfoStatus) return false;
        if (updateStatus != that.updateStatus) return false;
        if (downloadTime != that.downloadTime) return false;
        if (isOffline != that.isOffline) return false;
        if (openFlag != that.openFlag) return false;
        // This is a null-safe String comparison: two nulls match, and one null against a non-null
        // does not.
        if (bookIdentifier != null ? !bookIdentifier.equals(that.bookIdentifier) : that.bookIdentifier != null)
            return false;
        return !(bookCompanyIdentifier != null ? !bookCompanyIdentifier.equals(that.bookCompanyIdentifier) : that.bookCompanyIdentifier != null);

    }

    /**
     * Uses the same fields as equals, bookCompanyId left out, combined in the usual 31-multiplier
     * chain, so objects that are equal always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = bookId;
        result = 31 * result + memberId;
        result = 31 * result + mediaProgress;
        result = 31 * result + pdfProgress;
        result = 31 * result + mediaStatus;
        result = 31 * result + pdfStatus;
        result = 31 * result + bookInfoStatus;
        result = 31 * result + updateStatus;
        // Folds the long into an int by XOR-ing its high and low halves. For example,
        // 0x1_0000_0002 gives 0x1_0000_0003, which casts to 3.
        result = 31 * result + (int) (downloadTime ^ (downloadTime >>> 32));
        result = 31 * result + (isOffline ? 1 : 0);
        result = 31 * result + (openFlag ? 1 : 0);
        result = 31 * result + (bookIdentifier != null ? bookIdentifier.hashCode() : 0);
        result = 31 * result + (bookCompanyIdentifier != null ? bookCompanyIdentifier.hashCode() : 0);
        return result;
    }
}

/*
 * Describes one file to download for a book: its type, page, media id, size, URL and download
 * status, plus an optional link event type and link id. equals and hashCode cover all nine fields.
 */
package com.bravano.vvportal.viewer.viewerentity;

import java.io.Serializable;

public class FileInfo implements Serializable {

    public int fileBookId;
    public int fileType;

    public int filePageNo;
    public int fileMediaId;

    public long fileSize;

    public String fileDownloadUrl;

    public int downloadStatus;
    public int linkEventType;
    public int linkId;

    /**
     * Delegates to the full constructor with linkEventType and linkId both 0. A file built this
     * way therefore equals a fully built one only if that one also has 0 in both.
     */
    public FileInfo(int fileBookId, int fileType, int filePageNo, int fileMediaId, long fileSize, String fileDownloadUrl, int downloadStatus) {
        this(fileBookId, fileType, filePageNo, fileMediaId, fileSize, fileDownloadUrl, downloadStatus, 0, 0);
    }

    public FileInfo(int fileBookId, int fileType, int filePageNo, int fileMediaId, long fileSize, String fileDownloadUrl, int downloadStatus,
                    int linkEventType, int linkId) {
        this.fileBookId = fileBookId;

        this.fileType = fileType;

        this.filePageNo = filePageNo;

        this.fileMediaId = fileMediaId;

        this.fileSize = fileSize;

        this.fileDownloadUrl = fileDownloadUrl;

        this.downloadStatus = downloadStatus;

        this.linkEventType = linkEventType;

        this.linkId = linkId;
    }

    /**
     * Prints only the URL, so two different files with the same URL look alike in logs.
     */
    @Override
    public String toString() {
        return "FileInfo{" +
                "url='" + fileDownloadUrl + '\'' +
                '}';
    }

    /**
     * Two files match only when all eight ints and longs match and the URLs match; two null URLs
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileInfo fileInfo = (FileInfo) o;

        if (fileBookId != fileInfo.fileBookId) return false;
        if (fileType != fileInfo.fileType) return false;
        if (filePageNo != fileInfo.filePageNo) return false;
        if (fileMediaId != fileInfo.fileMediaId) return false;
        if (fileSize != fileInfo.fileSize) return false;
        if (downloadStatus != fileInfo.downloadStatus) return false;
        if (linkEventType != fileInfo.linkEventType) return false;
        if (linkId != fileInfo.linkId) return false;
        return !(fileDownloadUrl != null ? !fileDownloadUrl.equals(fileInfo.fileDownloadUrl) : fileInfo.fileDownloadUrl != null);
    }

    /**
     * The fields go in a different order than in equals, but it is the same set, so equal objects
     * still get equal hashes. Changing downloadStatus after the object is put into a hash-based
     * collection changes its hash.
     */
    @Override
    public int hashCode() {
        int result = fileBookId;
        result = 31 * result + fileType;
        result = 31 * result + filePageNo;
        result = 31 * result + fileMediaId;
        // Folds the long size into an int by XOR-ing its high and low 32 bits.
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (fileDownloadUrl != null ? fileDownloadUrl.hashCode() : 0);
        result = 31 * result + downloadStatus;
        result = 31 * result + linkEventType;
        result = 31 * result + linkId;
        return result;
    }
}

package com.bravano.vvportal.viewer.viewerentity;

/**
 * One media file of a book (media_type 1 audio, 2 video, 3 image, 4 text) as listed by the
 * server; maps to a media_list row.
 */
public class BookMedia {
    private int mediaId;

    private int mediaType;

    private String mediaUrl;

    private long mediaFileSize;

    private int mediaBookId;

    public BookMedia(int mediaId, int mediaType, String mediaUrl, long mediaFileSize, int mediaBookId) {
        this.mediaId = mediaId;

        this.mediaType = mediaType;

        this.mediaUrl = mediaUrl;

        this.mediaFileSize = mediaFileSize;

        this.mediaBookId = mediaBookId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public long getMediaFileSize() {
        return mediaFileSize;
    }

    public int getMediaBookId() {
        return mediaBookId;
    }
}

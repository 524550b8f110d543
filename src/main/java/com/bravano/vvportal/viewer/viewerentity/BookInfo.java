/*
 * Carries one book's settings as public fields filled by a single constructor: int ids, counts,
 * sizes and flags, long size and update time, string start and end values, and a set of string
 * URLs.
 */
package com.bravano.vvportal.viewer.viewerentity;

public class BookInfo {
    public int bookId;

    public int bookPage;

    public int bookFreePage;

    public long bookSize;

    public int bookWidth;

    public int bookHeight;

    public int bookBGM;
    public String bookBgmStart;
    public String bookBgmEnd;
    public int bookBgmLoop;
    public int pageBgmLoop;

    public int bookDisplay;

    public int bookMenuVisible;

    public String bookFontUrl;

    public String bookFileUrl;

    public int bookType;

    public long bookUpdateTime;

    public String bookBigZipUrl;

    public String bookBigPdfUrl;

    public String bookFirstPdfUrl;

    public String bookBigPdfMapUrl;

    public String bookBigAuthUrl;

    public String bookBigAuthMapUrl;


    /**
     * The 23 parameters follow the field order, and many neighbours share a type (int, int, int or
     * String, String), so swapped arguments still compile and land in the wrong field. The
     * parameters bigZipUrl, bigPdfUrl, bigPdfMapUrl, bigAuthUrl and bigAuthMapUrl are stored in
     * the matching bookBig fields. Nothing is checked here: null URLs, zero sizes and negative
     * pages are all kept as given.
     */
    public BookInfo(int bookId, int bookPage, int bookFreePage, long bookSize,
                    int bookWidth, int bookHeight,
                    int bookBGM, String bookBgmStart, String bookBgmEnd, int bookBgmLoop, int pageBgmLoop, int bookDisplay, int bookMenuVisible,
                    String bookFontUrl, String bookFileUrl, int bookType, long bookUpdateTime, String bigZipUrl, String bigPdfUrl, String bookFirstPdfUrl,
                    String bigPdfMapUrl, String bigAuthUrl, String bigAuthMapUrl) {
        this.bookId = bookId;

        this.bookPage = bookPage;

        this.bookFreePage = bookFreePage;

        this.bookSize = bookSize;

        this.bookWidth = bookWidth;

        this.bookHeight = bookHeight;

        this.bookBGM = bookBGM;
        this.bookBgmStart = bookBgmStart;
        this.bookBgmEnd = bookBgmEnd;
        this.bookBgmLoop = bookBgmLoop;
        this.pageBgmLoop = pageBgmLoop;

        this.bookDisplay = bookDisplay;

        this.bookMenuVisible = bookMenuVisible;

        this.bookFontUrl = bookFontUrl;

        this.bookFileUrl = bookFileUrl;

        this.bookType = bookType;

        this.bookUpdateTime = bookUpdateTime;

        this.bookBigZipUrl = bigZipUrl;

        this.bookBigPdfUrl = bigPdfUrl;

        this.bookFirstPdfUrl = bookFirstPdfUrl;

        this.bookBigPdfMapUrl = bigPdfMapUrl;

        this.bookBigAuthUrl = bigAuthUrl;

        this.bookBigAuthMapUrl = bigAuthMapUrl;
    }
}

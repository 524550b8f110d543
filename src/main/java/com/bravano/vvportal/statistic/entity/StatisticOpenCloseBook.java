package com.bravano.vvportal.statistic.entity;

/**
 * A book opened or closed in the viewer (open_close_book table). One stored statistic event, read
 * back by StatisticDAO for upload.
 */
public class StatisticOpenCloseBook {
    /** open_app_id */
    public String openAppId;

    /** user_id */
    public int userId;

    /** action_time (seconds) */
    public long actionTime;

    /** target_company_id */
    public int targetCompanyId;

    /** book_id */
    public int bookId;

    /** book_view_serial_no */
    public long bookViewSerialNo;

    /** aciont_page_no */
    public int actionPageNo;

    /** is_purchase */
    public int isPurchase;

    /** open_or_close */
    public int openOrClose;

    public StatisticOpenCloseBook(String openAppId, int userId, long actionTime,
                                  int targetCompanyId, int bookId, long bookViewSerialNo,
                                  int actionPageNo, int isPurchase, int openOrClose) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.isPurchase = isPurchase;
        this.openOrClose = openOrClose;
    }
}

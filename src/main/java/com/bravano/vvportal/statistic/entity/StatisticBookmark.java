package com.bravano.vvportal.statistic.entity;

/**
 * A bookmark added or removed in the viewer (bookmark table). One stored statistic event, read
 * back by StatisticDAO for upload.
 */
public class StatisticBookmark {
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

    /** action_status */
    public int actionStatus;

    public StatisticBookmark(String openAppId, int userId, long actionTime, int targetCompanyId,
                             int bookId, long bookViewSerialNo, int actionPageNo,
                             int actionStatus) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.actionStatus = actionStatus;
    }
}

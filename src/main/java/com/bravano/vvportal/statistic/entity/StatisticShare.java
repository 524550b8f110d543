package com.bravano.vvportal.statistic.entity;

/**
 * A share from the viewer (share table). One stored statistic event, read back by StatisticDAO
 * for upload.
 */
public class StatisticShare {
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

    /** share_id */
    public int shareId;

    public StatisticShare(String openAppId, int userId, long actionTime, int targetCompanyId,
                          int bookId, long bookViewSerialNo, int actionPageNo, int shareId) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.shareId = shareId;
    }
}

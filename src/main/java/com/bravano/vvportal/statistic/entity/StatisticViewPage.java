package com.bravano.vvportal.statistic.entity;

/**
 * A page viewed in the viewer (view_page table). One stored statistic event, read back by
 * StatisticDAO for upload.
 */
public class StatisticViewPage {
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

    /** is_purchase */
    public int isPurchase;

    /** page_no */
    public int pageNo;

    public StatisticViewPage(String openAppId, int userId, long actionTime, int targetCompanyId,
                             int bookId, long bookViewSerialNo, int isPurchase, int pageNo) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.isPurchase = isPurchase;
        this.pageNo = pageNo;
    }
}

package com.bravano.vvportal.statistic.entity;

/**
 * A book or series added to the bookshelf (add_to_shelf table). One stored statistic event, read
 * back by StatisticDAO for upload.
 */
public class StatisticAddToShelf {
    /** open_app_id */
    public String openAppId;

    /** user_id */
    public int userId;

    /** action_time (seconds) */
    public long actionTime;

    /** target_company_id */
    public int targetCompanyId;

    /** target_id */
    public int targetId;

    /** target_type_id */
    public int targetTypeId;

    public StatisticAddToShelf(String openAppId, int userId, long actionTime, int targetCompanyId,
                               int targetId, int targetTypeId) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.targetId = targetId;
        this.targetTypeId = targetTypeId;
    }
}

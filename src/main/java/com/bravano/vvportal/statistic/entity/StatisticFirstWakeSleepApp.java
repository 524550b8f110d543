package com.bravano.vvportal.statistic.entity;

/**
 * The first wake or sleep of a new app session, with the previous app version
 * (first_wake_sleep_app table). One stored statistic event, read back by StatisticDAO for upload.
 */
public class StatisticFirstWakeSleepApp {
    /** open_app_id */
    public String openAppId;

    /** user_id */
    public int userId;

    /** action_time (seconds) */
    public long actionTime;

    /** open_or_close */
    public int openOrClose;

    /** old_version */
    public String oldVersion;

    public StatisticFirstWakeSleepApp(String openAppId, int userId, long actionTime,
                                      int openOrClose, String oldVersion) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.openOrClose = openOrClose;
        this.oldVersion = oldVersion;
    }
}

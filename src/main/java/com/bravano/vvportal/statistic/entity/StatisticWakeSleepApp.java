package com.bravano.vvportal.statistic.entity;

/**
 * The app woken or sent to sleep (wake_sleep_app table). One stored statistic event, read back by
 * StatisticDAO for upload.
 */
public class StatisticWakeSleepApp {
    /** open_app_id */
    public String openAppId;

    /** user_id */
    public int userId;

    /** action_time (seconds) */
    public long actionTime;

    /** open_or_close */
    public int openOrClose;

    public StatisticWakeSleepApp(String openAppId, int userId, long actionTime, int openOrClose) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.openOrClose = openOrClose;
    }
}

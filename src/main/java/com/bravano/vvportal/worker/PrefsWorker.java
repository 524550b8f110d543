/*
 * Keeps small app settings, flags and timestamps as static get/put pairs over one
 * SharedPreferences file, opened when the class is first loaded. Each put writes with apply(), so
 * the next get sees the value at once while the disk write finishes in the background. Several
 * time getters fall back to the current time in seconds, so an absent value reads as "just now"
 * rather than zero.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public final class PrefsWorker {
    
    public static final String OLD_DB_DELETED = "old_db_deleted";
    public static final String OLD_VERSION = "old_version";
    private static final String IS_NOT_VERSION_2_2 = "is_not_version_2_2";
    public static final String MSG_TIME = "msg_time";
    private static final String APP_START_TIME = "app_start_time";
    private static final String APP_STOP_TIME = "app_stop_time";
    private static final String STATISTIC_SEND_TIME = "statistic_send_time";
    private static final String STATISTIC_SEND_COUNT = "statistic_send_count";
    private static final String REQUEST_SSL = "request_ssl";
    public static final String LAST_CLICK_TIME = "last_click_time";
    public static final String VIEWER_MENU_PAGE = "viewer_menu_page";
    private static final String PACKAGE_PAGE = "package_page";
    public static final String SERVER_TIME = "server_time";
    private static final String SERVICE_TIME = "service_time";
    private static final String CUR_VERSION = "cur_version";
    private static final String LAST_SRC_VERSION = "last_src_version";
    private static final String MARKET_FLAG = "market_flag";
    /**
     * Opened from MyApplication.instance during class initialization, so the application instance
     * must exist before any method here is first called. Every method shares this one file.
     */
    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE);

    /**
     * 总套餐页
     *
     * @param position 位置
     */
    public static void setPackagePage(int position) {
        // apply() updates memory at once and writes to disk later; it returns no result and
        // reports no write failure.
        prefs.edit().putInt(PACKAGE_PAGE, position).apply();
    }

    /**
     * 取出总套餐页
     *
     * @return 页数
     */
    public static int getPackagePage() {
        // Returns 0 before any page has been stored.
        return prefs.getInt(PACKAGE_PAGE, 0);
    }

    /**
     * 服务器时间
     *
     * @param serverTime 服务器时间
     */
    public static void setServerTime(long serverTime) {
        prefs.edit().putLong(SERVER_TIME, serverTime).apply();
    }

    /**
     * 取出存储的服务器的时间
     *
     * @return 服务器时间(秒)
     */
    public static long getServerTime() {
        // Without a stored value this returns the device clock in seconds. Integer division drops
        // the milliseconds, so 12,345,678 ms gives 12,345.
        return prefs.getLong(SERVER_TIME, System.currentTimeMillis() / 1000);
    }

    /**
     * 最后一次请求到消息时间
     *
     * @param uId  用户ID
     * @param time 请求到消息的时间戳
     */
    public static void setGetUserMsgTime(int uId, long time) {
        // The user id is appended to the prefix, so each user has their own entry; user 42 uses
        // the key "msg_time42".
        prefs.edit().putLong(MSG_TIME + uId, time).apply();
    }

    /**
     * 最后一次请求消息时间
     *
     * @param uId 用户ID
     * @return 时间戳
     */
    public static long getLastGetUserMsgTime(int uId) {
        // 0 means no time has been stored for this user.
        return prefs.getLong(MSG_TIME + uId, 0);
    }

    /**
     * 最后一次请求到服务器时间
     *
     * @param uId  用户ID
     * @param time 请求到服务器的时间戳
     */
    public static void setGetUserServiceTime(int uId, long time) {
        // Keyed per user the same way as the message time, with SERVICE_TIME as the prefix.
        prefs.edit().putLong(SERVICE_TIME + uId, time).apply();
    }

    /**
     * 最后一次请求服务器时间
     *
     * @param uId 用户ID
     * @return 时间戳
     */
    public static long getLastGetUserServiceTime(int uId) {
        return prefs.getLong(SERVICE_TIME + uId, 0);
    }

    /**
     * 查看器目录当前页数
     *
     * @param page 页数
     */
    public static void putViewerMenuPage(int page) {
        prefs.edit().putInt(VIEWER_MENU_PAGE, page).apply();
    }

    public static int getViewerMenuPage() {
        return prefs.getInt(VIEWER_MENU_PAGE, 0);
    }

    /**
     * 判断老版本数据库是否删除
     *
     * @return 结果
     */
    public static boolean isOldDatabaseDelete() {
        // Stays false until oldDatabaseDeleted has run once; nothing in this class sets it back.
        return prefs.getBoolean(OLD_DB_DELETED, false);
    }

    /**
     * 老版本数据库已经删除
     */
    public static void oldDatabaseDeleted() {
        prefs.edit().putBoolean(OLD_DB_DELETED, true).apply();
    }

    /**
     * 获取老版本版本名称
     *
     * @return 旧版本名称
     */
    public static String getOldVersionName() {
        // When nothing is stored, returns the current version name from appInfo, or "" if that is
        // null, so callers never get null.
        return prefs.getString(OLD_VERSION, MyApplication.instance.appInfo.curVersionName == null ?
                "" : MyApplication.instance.appInfo.curVersionName);
    }

    /**
     * 存放老版本的currentVersionName
     *
     * @param version 版本名称
     */
    public static void putOldVersionName(String version) {
        prefs.edit().putString(OLD_VERSION, version).apply();
    }

    /**
     * 获取客户端版本名
     *
     * @return 版本名称
     */
    public static String getCurVersionName() {
        // Returns null, not "", when no version has been stored, unlike getOldVersionName.
        return prefs.getString(CUR_VERSION, null);
    }

    /**
     * 存放客户端的currentVersionName
     *
     * @param version 版本名称
     */
    public static void putCurVersionName(String version) {
        prefs.edit().putString(CUR_VERSION, version).apply();
    }


    /**
     * app 上一次启动时间
     *
     * @return 时间戳秒
     */
    public static long getAppLastStartTime() {
        // Like getServerTime, an absent value falls back to now in seconds, so a first run sees no
        // time elapsed since the last start.
        return prefs.getLong(APP_START_TIME, System.currentTimeMillis() / 1000);
    }

    /**
     * 存放App上次启动时间戳
     *
     * @param time 时间(秒)
     */
    public static void putAppLastStartTime(long time) {
        prefs.edit().putLong(APP_START_TIME, time).apply();
    }

    /**
     * APP上次停止时间
     *
     * @return 时间戳秒
     */
    public static long getAppLastStopTime() {
        // Uses the same now-in-seconds fallback as getAppLastStartTime.
        return prefs.getLong(APP_STOP_TIME, System.currentTimeMillis() / 1000);
    }

    /**
     * 存放APP上次结束时间
     *
     * @param time 时间(秒)
     */
    public static void putAppLastStopTime(long time) {
        prefs.edit().putLong(APP_STOP_TIME, time).apply();
    }

    /**
     * 上次发送统计时间
     *
     * @return 时间戳 秒
     */
    public static long getStatisticSendTime() {
        // Before the first send, the last send time reads as the current time.
        return prefs.getLong(STATISTIC_SEND_TIME, System.currentTimeMillis() / 1000);
    }

    /**
     * 存放上次发送统计时间
     *
     * @param time 时间戳(秒)
     */
    public static void putStatisticSendTime(long time) {
        prefs.edit().putLong(STATISTIC_SEND_TIME, time).apply();
    }

    /**
     * 上次发送统计次数
     *
     * @return 上次发送统计次数
     */
    public static int getStatisticSendCount() {
        // Returns 0 before any count is stored.
        return prefs.getInt(STATISTIC_SEND_COUNT, 0);
    }

    /**
     * 存放上次发送统计次数
     *
     * @param count 次数
     */
    public static void putStatisticSendCount(int count) {
        prefs.edit().putInt(STATISTIC_SEND_COUNT, count).apply();
    }

    /**
     * 上次点击时间
     *
     * @return 时间戳
     */
    public static long getLastClickTime() {
        // Unlike the start and stop times, a missing click time reads as 0.
        return prefs.getLong(LAST_CLICK_TIME, 0);
    }

    /**
     * 存放上次点击时间
     *
     * @param time 时间戳
     */
    public static void putLastClickTime(long time) {
        prefs.edit().putLong(LAST_CLICK_TIME, time).apply();
    }

    /**
     * 获取渠道号
     *
     * @return 渠道号
     */
    public static String getMarketFlag() {
        // Returns null when no market flag has been stored.
        return prefs.getString(MARKET_FLAG, null);
    }

    /**
     * 存放渠道号
     *
     * @param marketFlag 渠道号
     */
    public static void putMarketFlag(String marketFlag) {
        prefs.edit().putString(MARKET_FLAG, marketFlag).apply();
    }

    public static boolean getIsRequestSSL() {
        // Defaults to true. In this class only putRequestNotSSL changes it, and no method here
        // sets it back to true.
        return prefs.getBoolean(REQUEST_SSL, true);
    }

    /**
     * 不是ssl请求成功
     */
    public static void putRequestNotSSL() {
        prefs.edit().putBoolean(REQUEST_SSL, false).apply();
    }

    public static void putLastSrcVersion(String versionCode) {
        prefs.edit().putString(LAST_SRC_VERSION, versionCode).apply();
    }

    public static String getLastSrcVersion() {
        // Returns "" rather than null when no source version has been stored.
        return prefs.getString(LAST_SRC_VERSION, "");
    }

    public static boolean getIsNotVersion2_2() {
        // Stays false until putIsNotVersion2_2 stores a value.
        return prefs.getBoolean(IS_NOT_VERSION_2_2, false);
    }

    public static void putIsNotVersion2_2(boolean is) {
        prefs.edit().putBoolean(IS_NOT_VERSION_2_2, is).apply();
    }
}

/*
 * Stand-in for the Tencent QQ SDK's QQToken class: the signed-in QQ session (app id, open id and
 * access token) that Tencent hands to UserInfo.
 */
package com.tencent.connect.auth;

/**
 * The QQ session of one Tencent instance. Open id and access token are null until login.
 */
public class QQToken {
    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
}

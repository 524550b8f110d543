/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken class: a Weibo sign-in session (user id, access
 * token, refresh token and expiry time).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A Weibo session. The expiry time is an absolute time in milliseconds; 0 means unknown.
 */
public class Oauth2AccessToken {
    private String mUid = "";
    private String mToken = "";
    private String mRefreshToken = "";
    private long mExpiresTime;

    public Oauth2AccessToken() {
    }

    /**
     * Reads a session from a sign-in result: "uid", "access_token", "refresh_token" and
     * "expires_in" (seconds from now). Returns null for a null bundle.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(valueOf(bundle, "uid"));
        token.setToken(valueOf(bundle, "access_token"));
        token.setRefreshToken(valueOf(bundle, "refresh_token"));
        String expiresIn = valueOf(bundle, "expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                long seconds = Long.parseLong(expiresIn);
                if (seconds != 0) {
                    token.setExpiresTime(System.currentTimeMillis() + seconds * 1000);
                }
            } catch (NumberFormatException e) {
                // An unreadable lifetime leaves the expiry unknown, so the session is not valid.
            }
        }
        return token;
    }

    private static String valueOf(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** True when there is a token and it has not expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && mExpiresTime != 0
                && System.currentTimeMillis() < mExpiresTime;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}

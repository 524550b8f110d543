/*
 * Stand-in for the Weibo SDK's AuthInfo class: the app's Weibo app key, redirect URL and scope.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * The app's Weibo registration, used for sign-in.
 */
public class AuthInfo {
    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }
}

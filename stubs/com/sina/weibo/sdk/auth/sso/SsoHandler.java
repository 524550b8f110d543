/*
 * Stand-in for the Weibo SDK's SsoHandler class: single sign-on through the Weibo app. There is
 * no Weibo app here, so no sign-in is ever started through another activity.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * Weibo single sign-on for one activity.
 */
public class SsoHandler {
    private final Activity mActivity;
    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    /**
     * Takes the activity result of a sign-in started through the Weibo app. No such sign-in is
     * ever started here, so there is nothing to report.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}

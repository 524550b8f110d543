/*
 * Stand-in for the Weibo SDK's IWeiboShareAPI interface: the app's handle for sharing to Weibo.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Registers the app with Weibo, sends share requests and routes Weibo's answer.
 */
public interface IWeiboShareAPI {

    boolean registerApp();

    /**
     * Passes the answer carried back to the activity (in onNewIntent) to handler. True when there
     * was an answer to pass.
     */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    /** Sends a share request from activity; true when it was taken. */
    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
            WeiboAuthListener authListener);
}

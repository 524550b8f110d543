/*
 * Stand-in for the Weibo SDK's WeiboAuthListener interface: the outcome of a Weibo sign-in.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the outcome of a Weibo sign-in. onComplete's bundle can be read with
 * Oauth2AccessToken.parseAccessToken.
 */
public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}

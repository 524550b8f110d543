/*
 * Stand-in for the Weibo SDK's BaseResponse class: Weibo's answer to a share request. The app
 * reads nothing from it; the stand-in only ever answers a share as done.
 */
package com.sina.weibo.sdk.api.share;

/**
 * Weibo's answer to a request, handed to IWeiboHandler.Response.onResponse.
 */
public class BaseResponse {

    public BaseResponse() {
    }
}

/*
 * Stand-in for the Weibo SDK's BaseRequest class: the common base of requests sent to Weibo.
 */
package com.sina.weibo.sdk.api.share;

/**
 * A request to Weibo. transaction is the caller's id for the request.
 */
public abstract class BaseRequest {
    public String transaction;
}

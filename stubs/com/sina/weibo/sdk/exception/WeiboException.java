/*
 * Stand-in for the Weibo SDK's WeiboException: the error reported to WeiboAuthListener.
 */
package com.sina.weibo.sdk.exception;

/**
 * A failed Weibo request.
 */
public class WeiboException extends RuntimeException {

    public WeiboException() {
    }

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
    }
}

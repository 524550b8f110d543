/*
 * Stand-in for the Weibo SDK's IWeiboHandler interface: the receivers of Weibo's answers.
 */
package com.sina.weibo.sdk.api.share;

/**
 * Holder of the answer receiver type.
 */
public interface IWeiboHandler {

    /** Receives Weibo's answer to a share request. */
    interface Response {
        void onResponse(BaseResponse resp);
    }
}

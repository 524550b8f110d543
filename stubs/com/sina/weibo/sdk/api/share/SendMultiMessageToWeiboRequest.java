/*
 * Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest class: the share-a-post request.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Shares multiMessage as a Weibo post.
 */
public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;

    public SendMultiMessageToWeiboRequest() {
    }
}

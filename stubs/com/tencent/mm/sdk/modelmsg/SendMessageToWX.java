/*
 * Stand-in for the WeChat SDK's SendMessageToWX class: the share-a-message request.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Holder of the share request type.
 */
public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    /** Shares message to a chat (WXSceneSession) or to the moments timeline (WXSceneTimeline). */
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        public Req() {
        }
    }
}

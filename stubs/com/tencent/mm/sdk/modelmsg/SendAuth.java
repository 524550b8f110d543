/*
 * Stand-in for the WeChat SDK's SendAuth class: the WeChat sign-in request.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Holder of the sign-in request type.
 */
public final class SendAuth {

    private SendAuth() {
    }

    /** Asks WeChat to sign in with the given scope; state is echoed back with the answer. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public Req() {
        }
    }
}

/*
 * Stand-in for the WeChat SDK's IWXAPI interface: the app's handle to WeChat.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Registers the app with WeChat and sends it requests.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    /** Hands a request to WeChat; true when it was taken. */
    boolean sendReq(BaseReq req);
}

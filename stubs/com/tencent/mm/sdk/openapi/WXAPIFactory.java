/*
 * Stand-in for the WeChat SDK's WXAPIFactory class. There is no WeChat app here: the IWXAPI it
 * makes takes each request and keeps the last one, which getLastRequest() returns so the sent
 * message can be inspected.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Makes IWXAPI handles.
 */
public final class WXAPIFactory {

    /** The last request any IWXAPI took, or null. */
    private static volatile BaseReq sLastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI();
    }

    /** The last request handed to sendReq by any IWXAPI made here, or null if none. */
    public static BaseReq getLastRequest() {
        return sLastRequest;
    }

    /** Takes every request: registering and sending always succeed. */
    private static class StandInWXAPI implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            sLastRequest = req;
            return true;
        }
    }
}

/*
 * Stand-in for the Weibo SDK's WeiboShareSDK class. There is no Weibo app here: the
 * IWeiboShareAPI it makes takes a share request and answers it as done, the way the Weibo app
 * would: it brings the sending activity back with a new intent (FLAG_ACTIVITY_SINGLE_TOP, so the
 * activity gets onNewIntent), and when the activity then calls handleWeiboResponse its handler
 * gets a BaseResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Makes IWeiboShareAPI handles.
 */
public final class WeiboShareSDK {

    /** Extra of the answer intent: the transaction of the request it answers. */
    private static final String EXTRA_TRANSACTION = "_weibo_transaction";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new StandInWeiboShareAPI();
    }

    /** Answers every share request as done. */
    private static class StandInWeiboShareAPI implements IWeiboShareAPI {

        /** The request sent and not yet answered through handleWeiboResponse, or null. */
        private BaseRequest mPendingRequest;

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (mPendingRequest == null) {
                return false;
            }
            mPendingRequest = null;
            handler.onResponse(new BaseResponse());
            return true;
        }

        @Override
        public boolean sendRequest(final Activity activity, BaseRequest request, AuthInfo authInfo,
                String token, WeiboAuthListener authListener) {
            mPendingRequest = request;
            final Intent answer = new Intent(activity, activity.getClass());
            answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            answer.putExtra(EXTRA_TRANSACTION, request.transaction);
            // Posted so the activity finishes the step that sent the request first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.startActivity(answer);
                    }
                }
            });
            return true;
        }
    }
}

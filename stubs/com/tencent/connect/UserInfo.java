/*
 * Stand-in for the Tencent QQ SDK's UserInfo class: fetches the signed-in QQ user's profile.
 * There is no QQ service here, so it answers with the profile of the device's stand-in QQ user.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile request for the session in a QQToken.
 */
public class UserInfo {

    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /**
     * Reports the profile to listener.onComplete on the main thread, as a JSON object with "ret"
     * (0), "nickname", "figureurl_qq_2" (empty: the stand-in user has no avatar), "province" and
     * "gender" (both empty: unknown). Reports onError when the token holds no signed-in user.
     */
    public void getUserInfo(final IUiListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (mToken == null || mToken.getOpenId() == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-1, "not signed in", null));
                }
            });
            return;
        }

        final JSONObject profile = new JSONObject();
        try {
            profile.put("ret", 0);
            profile.put("nickname", "QQ user");
            profile.put("figureurl_qq_2", "");
            profile.put("province", "");
            profile.put("gender", "");
        } catch (JSONException e) {
            // Keys and values are all valid, so put cannot fail.
            throw new IllegalStateException(e);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(profile);
            }
        });
    }
}

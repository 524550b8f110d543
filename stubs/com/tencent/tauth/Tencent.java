/*
 * Stand-in for the Tencent QQ SDK's Tencent class: the QQ sign-in entry point. There is no QQ
 * app on this device, so login answers at once with a QQ identity made for this device (an open
 * id derived from the Android ID) and the app's own third-party login path runs from there.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * QQ sign-in for one app id. login() signs in as this device's stand-in QQ user and reports the
 * session to the listener on the main thread.
 */
public class Tencent {

    /** Lifetime reported for the access token, in seconds (90 days). */
    private static final long EXPIRES_IN = 90L * 24 * 60 * 60;

    private final QQToken mToken;
    /** Open id of this device's stand-in QQ user, fixed for the life of this instance. */
    private final String mDeviceOpenId;

    private Tencent(String appId, Context context) {
        mToken = new QQToken(appId);
        mDeviceOpenId = "qq-standin-" + deviceKey(context);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Hands an activity result from the QQ app to the listener. Sign-in here never goes through
     * another activity, so there is never a result to hand back.
     */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    /**
     * Signs in and reports a JSON object with "ret" (0), "openid", "access_token" and
     * "expires_in" to listener.onComplete on the main thread. Returns 0.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final String accessToken = "qq-standin-token-" + UUID.randomUUID().toString();
        mToken.setOpenId(mDeviceOpenId);
        mToken.setAccessToken(accessToken);

        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", mDeviceOpenId);
            response.put("access_token", accessToken);
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            // Keys and values are all valid, so put cannot fail.
            throw new IllegalStateException(e);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public QQToken getQQToken() {
        return mToken;
    }

    /** The signed-in user's open id, or null before login. */
    public String getOpenId() {
        return mToken.getOpenId();
    }

    /**
     * A key for this device: a name-based UUID of the Android ID, or of one fixed key when the
     * device has no Android ID, so that every sign-in on this device is the same QQ user.
     */
    private static String deviceKey(Context context) {
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(androidId)) {
            androidId = "no-android-id";
        }
        return UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8"))).toString();
    }
}

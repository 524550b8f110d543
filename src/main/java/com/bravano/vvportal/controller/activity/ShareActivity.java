/*
 * Shares an intro text and a cover thumbnail to Weibo, then closes. onCreate reads intro and cover
 * from the intent. Only on a fresh start with both present does it set up the share API and SSO
 * handler and send a multi-message; otherwise it finishes at once. Share replies come back through
 * onNewIntent to onResponse, while an authorisation round trip returns through onActivityResult to
 * the SSO handler, and onComplete stores a valid token.
 */
package com.bravano.vvportal.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.ShareWorker;

public class ShareActivity extends Activity implements WeiboAuthListener, IWeiboHandler.Response {

    private IWeiboShareAPI weiboAPI;
    private AuthInfo authInfo;
    private SsoHandler ssoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        UITool.setScreenPortAtPhone(this);

        Intent intent = getIntent();

        String intro = intent.getStringExtra("intro");

        String cover = intent.getStringExtra("cover");

        //如果系统回收了则不处理
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(intro) && !TextUtils.isEmpty(cover)) {
                weiboAPI = WeiboShareSDK.createWeiboAPI(MyApplication.instance, "-1");
                weiboAPI.registerApp();
                authInfo = new AuthInfo(this, "-1", "-1", "");
                ssoHandler = new SsoHandler(this, authInfo);

                // ShareWorker turns the cover into a thumbnail; a null result makes sendWeibo send
                // text only.
                sendWeibo(intro, ShareWorker.getThumbBitmap(cover));
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onComplete(Bundle bundle) {
        // Only a session-valid token is saved, so later shares can read it back through
        // AccessTokenKeeper.
        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
        if (newToken.isSessionValid()) {
            AccessTokenKeeper.writeAccessToken(MyApplication.instance, newToken);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the SSO handler, which may call back onComplete, onCancel or
        // onWeiboException on this activity; the activity then closes.
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The share reply arrives as a new intent; handleWeiboResponse routes it to onResponse,
        // which closes the activity.
        weiboAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        finish();
    }

    public void sendWeibo(String intro, Bitmap thumb) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        // The app's share URL is appended directly after the intro with no separator.
        textObject.text = intro + MyApplication.instance.appInfo.shareUrl;
        weiboMessage.textObject = textObject;

        if (thumb != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(thumb);
            weiboMessage.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(MyApplication.instance);
        // Stays empty when no token is stored. sendRequest gets this activity as its auth
        // listener, so an authorisation started there reports back through onComplete.
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }

        weiboAPI.sendRequest(this, request, authInfo, token, this);
    }

    public void showToast(final int resId) {
        // Posts to the UI thread so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

}

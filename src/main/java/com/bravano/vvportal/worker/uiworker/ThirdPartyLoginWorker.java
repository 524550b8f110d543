/*
 * Carries out QQ login. The Tencent SDK supplies the user's profile, and the nickname, avatar,
 * province and gender are converted to the portal's values. The avatar is downloaded, then the
 * portal's thirdLogin request is sent and its reply parsed. Depending on the reply, the code
 * broadcasts a kick notice, a phone-binding request, success (after updating local data and the
 * current member) or failure. Blocking work runs on MyApplication's executorService, and results
 * reach the UI only as local broadcasts.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.json.JSONObject;

public class ThirdPartyLoginWorker {

    public static void thirdLoginSetBtnTrueBroadcast() {
        final Intent i = new Intent("action_third_login_set_btn_true");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void thirdLoginSuccessBroadcast() {
        final Intent i = new Intent("action_worker_third_login_success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void thirdLoginFailBroadcast() {
        final Intent i = new Intent("action_worker_third_login_fail");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void thirdLoginKickMemberBroadcast(Member member) {
        final Intent i = new Intent("action_worker_third_login_kick_member");
        i.putExtra("key_worker_data", member);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void thirdLoginBindPnBroadcast(Member member) {
        final Intent i = new Intent("action_worker_third_login_bind_pn");
        i.putExtra("key_worker_data", member);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Only moves getQQInfo onto the executor. An exception here is logged without a failure
     * broadcast.
     */
    public static void parseQQVerify(final Tencent mTencent) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getQQInfo(mTencent);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * The SDK's error and cancel callbacks both end in a failure broadcast. A completed profile is
     * handed to handleQQInfo, which moves the work back onto the executor.
     */
    public static void getQQInfo(final Tencent mTencent) {
        UserInfo mInfo = new UserInfo(MyApplication.instance, mTencent.getQQToken());
        mInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                handleQQInfo(o, mTencent);
            }

            @Override
            public void onError(UiError uiError) {
                thirdLoginFailBroadcast();
            }

            @Override
            public void onCancel() {
                thirdLoginFailBroadcast();
            }
        });
    }

    private static void handleQQInfo(final Object response, final Tencent mTencent) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String openID = mTencent.getOpenId();
                    // A response that is not a JSONObject throws ClassCastException and ends in
                    // the failure broadcast below. optString returns an empty string for missing
                    // keys, so the later equals calls never run on null.
                    JSONObject json = (JSONObject) response;
                    String name = json.optString("nickname");
                    String logoUrl = json.optString("figureurl_qq_2");
                    String province = json.optString("province");
                    String keyGender = json.optString("gender");

                    //转化性别
                    int gender = getGenderId(keyGender);

                    Bitmap logo = null;
                    if (!TextUtils.isEmpty(logoUrl)) {
                        // The download blocks this executor thread. On an I/O error or out of
                        // memory it returns null, and login goes ahead without an avatar.
                        logo = getBitmap(logoUrl);
                    }

                    // Stores the 1-based position of the province in R.array.province, with 0 when
                    // the province is empty or not listed. For example, a match with the third
                    // entry gives 3.
                    int provinceResID = 0;
                    String[] strArrays = MyApplication.instance.getResources().getStringArray(R.array.province);
                    for (int i = 0; i < strArrays.length; i++) {
                        if (province.equals(strArrays[i])) {
                            provinceResID = i + 1;
                            break;
                        }
                    }

                    // These copies give the failure callback final values, so a retry sends
                    // exactly what the first request sent.
                    Bitmap finalLogo = logo;
                    final int finalGender = gender;
                    final int finalProvinceResID = provinceResID;
                    boolean hasSend = RequestWorker.thirdLogin(openID, 3, provinceResID, gender, name, logo, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            parseQQLoginFromVVP(responseBody);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // When the SSL check helper returns true, the request is sent again
                            // with this same handler, so the retry's outcome passes through these
                            // callbacks. Any other failure, or a retry that cannot be sent,
                            // broadcasts failure.
                            if (RequestWorker.onMyErrorWithSSLCheckThroughAsyncHttp(error)) {
                                if (!RequestWorker.thirdLogin(openID, 3, finalProvinceResID, finalGender, name, finalLogo, this)) {
                                    thirdLoginFailBroadcast();
                                }
                            }
                            else {
                                thirdLoginFailBroadcast();
                            }
                        }
                    });

                    // thirdLogin returns false when the request was not sent, and no callback will
                    // follow in that case.
                    if (!hasSend) {
                        thirdLoginFailBroadcast();
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                    thirdLoginFailBroadcast();
                }
            }
        });
    }

    /**
     * 转化性别
     */
    private static int getGenderId(final String keyGender) {

        // Compares against the localized gender strings and returns 1 for male, 2 for female and 0
        // for anything else, including an empty string.
        int genderId = 0;

        if (keyGender.equals(MyApplication.instance.getResources().getString(R.string.gender_male))) {
            genderId = 1;
        } else if (keyGender.equals(MyApplication.instance.getResources().getString(R.string.gender_female))) {
            genderId = 2;
        }

        return genderId;
    }

    /**
     * The parsed result holds the Member at index 0 and the error id as an Integer at index 1. A
     * kick status is checked first and wins even if the member is null. Any exception, including
     * an SQLException from thirdLoginSuccess, ends in the failure broadcast.
     */
    private static void parseQQLoginFromVVP(final byte[] responseBody) {
        try {
            Object[] loginResult = ResponseWorker.parseQQLogin(responseBody);

            final Member member = (Member) loginResult[0];
            final int errID = (Integer) loginResult[1];

            if (errID == Const.STATUS_KICK_MEMBER) {
                thirdLoginKickMemberBroadcast(member);
            }
            else {
                if (member != null) {
                    //用户需要有手机号，且手机号不能等于identifier
                    if (TextUtils.isEmpty(member.mobile) || member.mobile.equals(member.identifier)) {
                        thirdLoginBindPnBroadcast(member);
                    }
                    else {
                        thirdLoginSuccess(member);
                    }
                }
                else {
                    thirdLoginFailBroadcast();
                }
            }

        } catch (Exception e) {
            LogTool.error(e);
            thirdLoginFailBroadcast();
        }
    }

    /**
     * The success broadcast is sent only after handleLogin returns. If it throws, the broadcast is
     * skipped and the exception propagates to the caller.
     */
    private static void thirdLoginSuccess(final Member member) throws SQLException {
        handleLogin(member);
        thirdLoginSuccessBroadcast();
    }

    /**
     * Guest purchases for this member id are deleted and the stored member updated before the
     * in-memory member is replaced. If either database step throws, MyApplication.instance.member
     * keeps its previous value.
     */
    public static void handleLogin(final Member member) throws SQLException {
        PayDAO.getInstance().deleteGuestPurchase(member.id);

        DatabaseWorker.updateMemberWhenLogin(member);

        MyApplication.instance.member = member;
    }

    /**
     * Performs a blocking HTTP GET, so on Android it must run off the main thread. It returns null
     * on an I/O error, on out of memory, or when the data cannot be decoded. The stream is closed
     * and the connection disconnected in every case.
     */
    public static Bitmap getBitmap(String imageUri) {
        Bitmap bmImg;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL myFileUrl = new URL(imageUri);
            conn = (HttpURLConnection) myFileUrl.openConnection();

            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
        }
        catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
            bmImg = null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bmImg;
    }

}

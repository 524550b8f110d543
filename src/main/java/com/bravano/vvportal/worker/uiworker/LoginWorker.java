/*
 * Turns login responses and login or logout events into local broadcasts. parseLogin parses on the
 * application executor and reports either success with the account and password, or failure with
 * code 0. The login and logout broadcasts first stop all downloads and then announce the change,
 * and the login action depends on a shared application flag.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class LoginWorker {
    public static void sendLogoutBroadcast() {
        //退出登录时停止下载
        BookViewerWorker.getInstance().stopDownloadAll();
        Intent i = new Intent("action_logout_success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendLoginBroadcast() {
        Intent i = new Intent();
        //登录时停止下载
        BookViewerWorker.getInstance().stopDownloadAll();

        // The flag chooses between the viewer-login and normal-login actions. Both branches reset
        // it to false, so it affects only the next login, while viewerLoginSuccess records which
        // path was taken.
        if (MyApplication.instance.viewerLoginClickFlag) {
            i.setAction("action_viewer_login_success");
            MyApplication.instance.viewerLoginSuccess = true;
            MyApplication.instance.viewerLoginClickFlag = false;
        } else {
            i.setAction("action_login_success");
            MyApplication.instance.viewerLoginSuccess = false;
            MyApplication.instance.viewerLoginClickFlag = false;
        }

        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void parseLogin(final String response, final String account, final String pass, final boolean registerAction) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, not only JSON errors, is logged and reported as a failure
                    // with error code 0.
                    int result = ResponseWorker.parseLogin(response);
                    onSuccess(result, account, pass);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0);
                }
            }
        });
    }

    private static void onSuccess(int result, String acco, String pass) {
        Intent i = new Intent();
        // An empty or null password is treated as a third-party login. It gets its own action and
        // key_worker_data_4 set to true, while account and password are still attached in both
        // cases.
        if (!TextUtils.isEmpty(pass)) {
            i.setAction("action_worker_login_success");
        } else {
            i.setAction("action_worker_third_login_success");
            i.putExtra("key_worker_data_4", true);
        }

        i.putExtra("key_worker_data", result);
        i.putExtra("key_worker_data_2", acco);
        i.putExtra("key_worker_data_3", pass);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void onFail(int errorCode) {
        Intent i = new Intent();
        i.setAction("action_worker_login_fail");
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

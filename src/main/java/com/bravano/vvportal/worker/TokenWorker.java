/*
 * Sets up the device token, the app token and the current member at startup, and reports each
 * outcome as a broadcast carrying actType under "bundle_key_activity_type". initToken uses tokens
 * already in the database when both exist. Otherwise it reads them from token files, creates any
 * that are missing, writes them back and registers them with the server. initUser likewise reuses
 * the last logged-in member or asks the server for a guest account. Server responses are parsed on
 * MyApplication's executorService, and the caller learns of success, server failure or network
 * failure only from these broadcasts.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

public final class TokenWorker {
    public static void initToken(final String tag, final int actType) throws SQLException, IOException {
        String deviceToken = UserTokenDAO.getInstance().getDeviceToken();
        String appToken = UserTokenDAO.getInstance().getAppToken();
        // Both tokens must be non-empty to skip registration; if either is missing, the flow goes
        // through the file and server path.
        if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(deviceToken)) {
            final long time = System.currentTimeMillis();
            // This branch reports its outcome asynchronously, through the broadcasts sent by
            // registerAppToken, not through a return value.
            String[] arr = handleDBTokenIsEmpty(tag, actType, time);
            final String deviceToken2 = arr[0];
            final String appToken2 = arr[1];
        } else {
            MyApplication.instance.setAppToken(deviceToken, appToken);
            UserTokenDAO.getInstance().getClientSettingAndSetAppInfo();// 从最后数据库获取客户端配置，设置到Global Object内
            sendInitTokenSuccess(actType);
        }
    }

    /**
     * Returns {deviceToken, appToken} and starts server registration with them on every path. A
     * missing file is logged and treated as empty, while a failed write is rethrown as an
     * IOException.
     */
    private static String[] handleDBTokenIsEmpty(String tag, final int actType, final long time) throws IOException {
        String[] arr = new String[2];
        String file_token_str = null;
        String temp_token_str = null;
        try {
            // A FileNotFoundException leaves the string null, which the emptiness check below
            // treats like an empty file.
            file_token_str = FileWorker.readStringFromFile(FileTool.getDeviceTokenFile());
        } catch (FileNotFoundException e) {
            LogTool.error(e);
        }
        try {
            temp_token_str = FileWorker.readStringFromFile(FileTool.getAppTokenFile());
        } catch (FileNotFoundException e) {
            LogTool.error(e);
        }

        // If either file is empty, both tokens come from generateToken, which reuses the stored
        // device token when the device file has one.
        if (TextUtils.isEmpty(file_token_str) || TextUtils.isEmpty(temp_token_str)) { // 重新生成设备token和应用Token
            arr = generateToken(file_token_str, time);
            try {
                // The device file is rewritten only when it was empty, so an existing device token
                // and its saved time are left untouched; the app file is always rewritten.
                if (TextUtils.isEmpty(file_token_str)) {
                    // Each line is stored as token, underscore, time in milliseconds, such as
                    // "abc_1234". Reading splits on "_" and keeps the part before the first
                    // underscore.
                    FileWorker.writeStringToFile(arr[0] + "_" + time, FileTool.getDeviceTokenFile());
                }
                FileWorker.writeStringToFile(arr[1] + "_" + time, FileTool.getAppTokenFile());
            } catch (IOException e) {
                e.printStackTrace();
                throw new IOException("check permission", e);
            }
        } else {
            // Both files have content, so the stored tokens are reused without regeneration. Their
            // saved times are ignored, and the current time is sent to the server instead.
            String[] deviceLineArr = file_token_str.split("_");
            String[] appLineArr = temp_token_str.split("_");

            String deviceToken0 = deviceLineArr[0];
            arr[0] = deviceToken0;

            String appToken0 = appLineArr[0];
            arr[1] = appToken0;
        }
        registerAppToken(tag, arr[0], arr[1], actType, String.valueOf(time));
        return arr;
    }

    private static void registerAppToken(String tag, final String deviceToken, final String appToken, final int actType, final String timeStr) {
        if (RequestWorker.networkIsAvailable()) {
            RequestWorker.setToken(appToken, deviceToken, tag, new VVPRequestCallback() {
                @Override
                public void onResponse(final String response) {
                    // Parsing is handed to the executor, so ResponseWorker work runs off the
                    // callback's thread.
                    MyApplication.instance.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 解析注册应用token信息
                                int regCode = ResponseWorker.parseSetTokenResp(response, deviceToken, appToken, timeStr);
                                // Only code 1 counts as success. It also stores true under
                                // IS_NOT_VERSION_2_2 before the success broadcast.
                                if (regCode == 1) {// 配置文件处理完成
                                    PrefsWorker.putIsNotVersion2_2(true);
                                    sendInitTokenSuccess(actType);
                                } else {
                                    sendInitServerFail(actType);
                                }
                            } catch (Exception e) {
                                // Any exception during parsing becomes a server failure, not a
                                // network failure.
                                LogTool.error(e);
                                sendInitServerFail(actType);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    sendInitNetFail(actType);
                }
            });
        } else {
            // Without a network no request is made, and the network-failure broadcast is sent at
            // once.
            sendInitNetFail(actType);
        }
    }

    private static String[] generateToken(String deviceTokenCacheStr, final long time) {
        String[] arr = new String[2];
        String deviceToken0 ;
        if (TextUtils.isEmpty(deviceTokenCacheStr)) {
            // A new device token hashes Build.SERIAL, the ANDROID_ID and the given time with
            // VVPMD5.md5, so the time makes the input differ on each generation.
            String android_id = Settings.Secure.getString(MyApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            String sb = Build.SERIAL + android_id + time;
            deviceToken0 = VVPMD5.md5(sb);
            arr[0] = deviceToken0;
        } else {
            String[] deviceLineArr = deviceTokenCacheStr.split("_");
            deviceToken0 = deviceLineArr[0];
            arr[0] = deviceToken0;
        }

        // The app token depends only on the device token, the package name and a fixed suffix, so
        // the same device token always yields the same app token.
        String appTokenSubStr = deviceToken0 + MyApplication.instance.appInfo.packageName + "APP_TOKEN_SALT";
        String appToken0 = VVPMD5.md5(appTokenSubStr);
        arr[1] = appToken0;
        return arr;
    }

    public static void initUser(final String tag, final int actType) throws SQLException {
        Member member = UserTokenDAO.getInstance().getLastLoginMember();
        // With no stored member, a guest is registered over the network; otherwise the stored
        // member is used and no request is made.
        if (member == null) {
            registerGuest(tag, actType);
        } else {
            MyApplication.instance.member = member;
            sendInitUserSuccess(actType);
        }
    }

    private static void registerGuest(String tag, final int actType) {
        if (RequestWorker.networkIsAvailable()) {
            RequestWorker.getGuestUserId(tag, new VVPRequestCallback() {
                @Override
                public void onResponse(final String response) {
                    MyApplication.instance.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Member member = ResponseWorker.parseGetGuestUserIdResp(response);
                                // The parsed member is assigned before the check, so a null result
                                // also clears any member already set on the application.
                                MyApplication.instance.member = member;
                                if (MyApplication.instance.member == null) {
                                    sendInitServerFail(actType);
                                } else {
                                    sendInitUserSuccess(actType);
                                }
                            } catch (Exception e) {
                                LogTool.error(e);
                                sendInitServerFail(actType);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    sendInitNetFail(actType);
                }
            });
        } else {
            sendInitNetFail(actType);
        }
    }

    /**
     * The four send helpers differ only in the action name. Receivers read actType from the extra
     * to match the result to the request that started it.
     */
    public static void sendInitTokenSuccess(int actType) {
        Intent broadcast = new Intent("app_init_token_success");
        broadcast.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(broadcast);
    }

    public static void sendInitUserSuccess(int actType) {
        Intent broadcast = new Intent("app_init_member_success");
        broadcast.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(broadcast);
    }

    private static void sendInitServerFail(int actType) {
        Intent broadcast = new Intent("app_init_server_fail");
        broadcast.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(broadcast);
    }

    private static void sendInitNetFail(int actType) {
        Intent broadcast = new Intent("app_init_net_fail");
        broadcast.putExtra("bundle_key_activity_type", actType);
        BroadcastTool.sendLocalBroadcast(broadcast);
    }
}

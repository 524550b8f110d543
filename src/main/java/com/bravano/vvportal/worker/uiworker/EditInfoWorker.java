/*
 * Sends user-info edits and parses logout and save-info responses, reporting each outcome as a
 * local broadcast. saveUserInfo sends the save request, and an HTTP success hands the body to
 * parseSaveInfo. parseSaveInfo and parseLogout parse on the application's shared executor, off the
 * calling thread, and end in onSuccess or onFail. Both broadcasts carry the flag, and only flag 50
 * (the save-info path) also adds the edited field's type, so receivers can tell which field the
 * result belongs to.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.sql.SQLException;

import org.json.JSONException;

public class EditInfoWorker {

    public static final int TYPE_INFO_DATE = 0;
    public static final int TYPE_INFO_PROV = 1;
    public static final int TYPE_INFO_GEND = 2;
    public static final int TYPE_INFO_NICK = 3;
    public static final int TYPE_INFO_HEAD = 4;

    /**
     * Logout results have no field type, so -1 is passed. Any JSONException or SQLException during
     * parsing is logged and becomes a failure broadcast with error code 0.
     */
    public static void parseLogout(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseLogout(response);
                    onSuccess(result, flag, -1);
                } catch (JSONException | SQLException e) {
                    LogTool.error(e);
                    onFail(0, flag, -1);
                }
            }
        });
    }

    public static void saveUserInfo(final int type, final Object data) {
        RequestWorker.saveInfo(type, data, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Flag 50 marks this as a save-info result, which is what makes onSuccess and
                // onFail attach the type extra.
                parseSaveInfo(50, responseBody, type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // When the SSL-aware error check returns true, the identical request is resent
                // with this same handler, so a later failure goes through this check again.
                // Otherwise a failure broadcast with code 0 is sent.
                if (RequestWorker.onMyErrorWithSSLCheckThroughAsyncHttp(error)) {
                    RequestWorker.saveInfo(type, data, this);
                    return;
                }
                onFail(0, 50, type);
            }
        });
    }

    private static void parseSaveInfo(final int flag, final byte[] response, final int type) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens on the executor thread. A JSON error is logged and turned
                    // into onFail with the same flag and type, so the receiver still learns which
                    // field failed.
                    int result = ResponseWorker.parseSaveInfo(response);
                    onSuccess(result, flag, type);
                } catch (JSONException e) {
                    LogTool.error(e);
                    onFail(0, flag, type);
                }
            }
        });
    }

    /**
     * Sends action_worker_edit_info_fail. Extras are the error code and flag, plus the type under
     * key_worker_data_2 only when the flag is 50.
     */
    public static void onFail(int errorCode, int flag, int type) {
        Intent i = new Intent();
        i.setAction("action_worker_edit_info_fail");
        i.putExtra("key_worker_error_code", errorCode);
        i.putExtra("key_worker_flag", flag);

        if (flag == 50) {
            i.putExtra("key_worker_data_2", type);
        }

        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void onSuccess(Object obj, int flag, int type) {
        Intent i = new Intent();
        i.setAction("action_worker_edit_info_success");
        // The cast requires obj to be Serializable, otherwise a ClassCastException is thrown. The
        // int results passed in this class are boxed to Integer, which satisfies it.
        i.putExtra("key_worker_data", (Serializable) obj);
        i.putExtra("key_worker_flag", flag);

        // Mirrors onFail, so success and failure receivers read the same flag and type extras.
        if (flag == 50) {
            i.putExtra("key_worker_data_2", type);
        }

        BroadcastTool.sendLocalBroadcast(i);
    }
}

/*
 * Parses recommendation page data on the application executor and reports the outcome as the local
 * broadcast action_worker_rec_success or action_worker_rec_fail. Access goes through a lazily
 * created singleton that holds no other state.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class RecommendWorker {

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile RecommendWorker instance = null;

    private RecommendWorker() {

    }

    public static RecommendWorker getInstance() {
        if (instance == null) {
            synchronized (RecommendWorker.class) {
                if (instance == null) {
                    instance = new RecommendWorker();
                }
            }
        }
        return instance;
    }

    private void onFail(int errCode) {
        Intent i = new Intent("action_worker_rec_fail");
        i.putExtra("key_worker_error_code",errCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void onSuccess() {
        Intent i = new Intent("action_worker_rec_success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public void parseRecData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A result of 1 means success. Any other result, and any exception, sends the
                    // failure action with error code 0, and neither outcome carries data.
                    int result = ResponseWorker.parsePageData(response,Const.API_ID_GET_REC_DATA, 1);

                    if(result == 1) {
                        onSuccess();
                    }
                    else {
                        onFail(0);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0);
                }
            }
        });
    }
}

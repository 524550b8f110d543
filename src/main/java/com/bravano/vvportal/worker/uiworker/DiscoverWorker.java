/*
 * Parses the category list and ranking responses on the application's executor and reports each
 * outcome as a broadcast Intent. A flag of 31 marks ranking results and any other value the
 * category index, and onSuccess and onFail pick the action name from it. Failures always carry
 * error code 0.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class DiscoverWorker {
    /**
     * 子线程上，获取分类列表
     *
     * @param response
     */
    public static void parseCategory(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                int flag = 30;
                try {
                    ResponseWorker.parseCategory(response);
                    // Success depends only on the parse not throwing. No server status is checked
                    // here, unlike parseRankData.
                    onSuccess(flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 子线程上，解析排行数据
     *
     * @param response
     */
    public static void parseRankData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                int flag = 31;
                try {
                    // Any status other than 1 is sent as a failure, with the same code 0 as an
                    // exception.
                    int serverStatus = ResponseWorker.parsePageData(response, Const.API_ID_GET_RANK_LIST, 2);
                    if (serverStatus == 1) {
                        onSuccess(flag);
                    } else {
                        onFail(0, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    private static void onFail(int errorCode, int flag) {
        Intent intent = new Intent();
        // Any flag other than 31, including 30 for categories, maps to the index action.
        if(flag == 31)
            intent.setAction("action_worker_dis_rank_fail");
        else
            intent.setAction("action_worker_dis_index_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void onSuccess(int flag) {
        Intent intent = new Intent();
        if(flag == 31)
            intent.setAction("action_worker_dis_rank_success");
        else
            intent.setAction("action_worker_dis_index_success");
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }
}

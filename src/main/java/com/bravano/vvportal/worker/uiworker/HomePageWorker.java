package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

/**
 * Parses the book-set home screen replies (page data of location 5 and the buy list) off the
 * caller's thread and reports through the BookSetPrimaryPageFragment broadcast actions.
 */
public class HomePageWorker {

    private static final String ACTION_GET_PAGE_DATA_SUCCESS = "get_page_data_success";
    private static final String ACTION_GET_PAGE_DATA_FAIL = "get_page_data_fail";
    private static final String ACTION_GET_BUY_LIST_SUCCESS = "get_buy_list_success";
    private static final String ACTION_GET_BUY_LIST_FAIL = "get_buy_list_fail";

    private HomePageWorker() {

    }

    private static void send(String action) {
        BroadcastTool.sendLocalBroadcast(new Intent(action));
    }

    private static void sendFail(String action) {
        Intent i = new Intent(action);
        i.putExtra("key_worker_error_code", 0);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Stores the home page channels (api id 8, channel location 5). Only a status of 1 counts as
     * success; any other status or an exception reports failure.
     */
    public static void parseHomePageData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parsePageData(response, Const.API_ID_GET_HOME_PAGE_DATA, 5);

                    if (result == 1) {
                        send(ACTION_GET_PAGE_DATA_SUCCESS);
                    } else {
                        sendFail(ACTION_GET_PAGE_DATA_FAIL);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    sendFail(ACTION_GET_PAGE_DATA_FAIL);
                }
            }
        });
    }

    /**
     * Stores the purchase records of userId. Only a status of 1 counts as success.
     */
    public static void parseBuyList(final String response, final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseBuyList(response, userId);

                    if (result == 1) {
                        send(ACTION_GET_BUY_LIST_SUCCESS);
                    } else {
                        sendFail(ACTION_GET_BUY_LIST_FAIL);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    sendFail(ACTION_GET_BUY_LIST_FAIL);
                }
            }
        });
    }
}

/*
 * Parses a series' book list on the application executor and broadcasts the outcome. The mark is
 * appended to the action name, so a receiver registered with a given mark hears only that
 * request's result. For example, mark "7" gives action_worker_more_success7 or
 * action_worker_more_fail7.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.util.ArrayList;

public class MoreWorker {


    public static void parseSeriesBook(final String mark, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Book> books = ResponseWorker.parseSeriesBook(response);
                    onSuccess(books, mark);
                } catch (Exception e) {
                    // Any parsing exception is logged and reported as failure code 0 under the
                    // same mark.
                    LogTool.error(e);
                    onFail(0, mark);
                }
            }
        });
    }

    private static void onFail(int errorCode, String mark) {
        Intent i = new Intent("action_worker_more_fail" + mark);
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(Object obj, String mark) {
        Intent i = new Intent("action_worker_more_success" + mark);
        // The list is an ArrayList, which is Serializable, so the cast holds for results from
        // parseSeriesBook.
        i.putExtra("key_worker_data", (Serializable) obj);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

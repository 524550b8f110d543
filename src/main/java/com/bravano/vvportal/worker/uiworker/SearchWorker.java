/*
 * Parses keyword suggestions or search results on the application executor and reports them by
 * local broadcast. The action string is a flag-chosen prefix with the caller's key appended. Only
 * receivers registered for that exact suffix get the result, so several screens can run searches
 * without seeing each other's replies. Flag 90 selects the keyword actions; every other flag
 * selects the search actions.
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

public class SearchWorker {

    /**
     * The key is appended directly to the action. For example, flag 90 with key "home" gives
     * action_worker_search_keyword_failhome, and a null key appends the text "null".
     */
    private static void onFail(int errCode, int flag, String key) {
        Intent i = new Intent();
        if(flag == 90) {
            i.setAction("action_worker_search_keyword_fail" + key);
        }
        else {
            i.setAction("action_worker_search_search_fail" + key);
        }

        i.putExtra("key_worker_error_code",errCode);
        i.putExtra("key_worker_flag",flag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(int flag, Object o, String key) {
        Intent i = new Intent();

        if(flag == 90) {
            i.setAction("action_worker_search_keyword_success" + key);
        }
        else {
            i.setAction("action_worker_search_search_success" + key);
        }

        i.putExtra("key_worker_flag",flag);
        // The payload is an ArrayList, which is Serializable, so the cast succeeds for both parse
        // methods.
        i.putExtra("key_worker_data",(Serializable)o);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void parseKeywords(final int flag, final String response, final String key) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keywordList = ResponseWorker.parseGetKeyword(response);
                    onSuccess(flag,keywordList,key);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag,key);
                }
            }
        });
    }

    public static void parseSearch(final int flag, final String response, final String key) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Book> bookList = ResponseWorker.parseSearch(response);
                    onSuccess(flag,bookList,key);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag,key);
                }
            }
        });
    }
}

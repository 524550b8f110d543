/*
 * Parses registration-related responses (get code, verify, bind phone number, change) on the
 * application executor and reports each one by local broadcast. Whatever integer ResponseWorker
 * returns is sent as the data of a success broadcast, so a server-side rejection still arrives
 * under a success action. Receivers must read key_worker_data to tell the difference. Only an
 * exception produces a failure broadcast, with error code 0. The flag picks the action: 40, 41 and
 * 45 share the first-step action, 43 the second step, 44 the password change. Other flags leave
 * the action unset.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;

public class RegisterWorker {

    /**
     * The parsed result is sent as-is, so every value reaches receivers as a success broadcast.
     */
    public static void parseGetCode(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseGetCode(response);
                    onSuccess(result,flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    public static void parseVerify(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseVerify(response);
                    onSuccess(result,flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    /**
     * memberLogin and account are passed through unchanged to ResponseWorker.parseBindPN.
     */
    public static void parseBindPN(final int flag, final Member memberLogin, final String account, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseBindPN(memberLogin,account,response);
                    onSuccess(result,flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    public static void parseChange(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseChange(response);
                    onSuccess(result,flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    /**
     * Flags 40, 41 and 45 all share one action, so receivers must read key_worker_flag to tell
     * them apart. A flag outside 40 to 45, or 42, sends an intent with no action.
     */
    private static void onFail(int errCode, int flag) {
        Intent i = new Intent();

        if(flag == 40 || flag == 41
                || flag == 45) {
            i.setAction("action_worker_register_one_fail");
        }
        else if(flag == 43) {
            i.setAction("action_worker_register_two_fail");
        }
        else if(flag == 44) {
            i.setAction("action_worker_register_modify_pass_fail");
        }

        i.putExtra("key_worker_error_code",errCode);
        i.putExtra("key_worker_flag",flag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * o is the boxed Integer result, which is Serializable. For example, parseVerify returning 2
     * with flag 43 sends action_worker_register_two_success with key_worker_data 2 and
     * key_worker_flag 43.
     */
    private static void onSuccess(Object o, int flag) {
        Intent i = new Intent();

        if(flag == 40 || flag == 41
                || flag == 45) {
            i.setAction("action_worker_register_one_success");
        }
        else if(flag == 43) {
            i.setAction("action_worker_register_two_success");
        }
        else if(flag == 44) {
            i.setAction("action_worker_register_modify_pass_success");
        }

        i.putExtra("key_worker_data",(Serializable)o);
        i.putExtra("key_worker_flag",flag);
        BroadcastTool.sendLocalBroadcast(i);
    }
}

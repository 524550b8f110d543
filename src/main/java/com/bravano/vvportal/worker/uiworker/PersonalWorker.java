/*
 * Handles the personal area: user info, messages, the purchase list, services and code activation.
 * Fetch methods check the network, then send the request from MyApplication's executorService and
 * hand the raw response text to a FragPersonalListener. Parse methods take response text, run
 * ResponseWorker on the executor, and report the outcome as a local broadcast. The integer flag
 * chooses the broadcast action. The class keeps no state of its own and reads the current member
 * and the executor from MyApplication.instance.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonalWorker {

    public interface FragPersonalListener {
        void onResponse(String r);
        void onError();
    }

    /**
     * Flags 80 to 83 each map to their own failure action. Any other flag leaves the action unset,
     * but the intent is still sent with the error code and flag extras. For example, onFail(0, 82)
     * sends action_worker_personal_buy_list_fail with key_worker_error_code 0 and key_worker_flag
     * 82.
     */
    public static void onFail(int errCode,int flag) {
        Intent i = new Intent();

        if(flag == 80) {
            i.setAction("action_worker_personal_user_info_fail");
        }
        else if(flag == 81) {
            i.setAction("action_worker_personal_message_message_fail");
        }
        else if(flag == 83) {
            i.setAction("action_worker_personal_message_personal_fail");
        }
        else if(flag == 82) {
            i.setAction("action_worker_personal_buy_list_fail");
        }

        i.putExtra("key_worker_error_code",errCode);
        i.putExtra("key_worker_flag",flag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Uses the same flag-to-action mapping as onFail. The payload is cast to Serializable, so a
     * non-Serializable object throws ClassCastException here, while null passes through as a null
     * extra.
     */
    public static void onSuccess(int flag, Object o) {
        Intent i = new Intent();

        if(flag == 80) {
            i.setAction("action_worker_personal_user_info_success");
        }
        else if(flag == 81) {
            i.setAction("action_worker_personal_message_message_success");
        }
        else if(flag == 83) {
            i.setAction("action_worker_personal_message_personal_success");
        }
        else if(flag == 82) {
            i.setAction("action_worker_personal_buy_list_success");
        }

        i.putExtra("key_worker_flag",flag);
        i.putExtra("key_worker_data",(Serializable)o);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Only a result of 1 counts as success, and that success broadcast carries no data. Every
     * other result, and any exception, is reported as error code 0, so the actual result value is
     * not passed on to receivers.
     */
    public static void parseBuyList(final int flag, final int memberID, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseBuyList(response, memberID);

                    if (result == 1) {
                        onSuccess(flag,null);
                    }
                    else {
                        onFail(0,flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    /**
     * The return value of ResponseWorker.parseUserInfo is not examined, so only an exception leads
     * to a failure broadcast. On success, the data extra is the boxed Integer 0.
     */
    public static void parseUserInfo(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWorker.parseUserInfo(response);
                    onSuccess(flag,0);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    /**
     * When the network is unavailable, or when whetherCheck is set and needSendRequest
     * declines, nothing is sent and the listener is never called. Listener calls never arrive on
     * the caller's thread.
     */
    public static void getServiceData(final boolean whetherCheck, final int memberID, final String tag, final FragPersonalListener listener) {
        if(RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When whetherCheck is false, the needSendRequest gate is skipped and the
                        // request always goes out.
                        if(!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_SERVICE)) {
                            RequestWorker.getService(tag, memberID, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    listener.onResponse(response);
                                }

                                @Override
                                public void onError() {
                                    listener.onError();
                                }
                            });
                        }
                    } catch (Exception ignored) {
                        listener.onError();
                    }
                }
            });

        }
    }

    /**
     * Works like getServiceData but is gated on needSendRequest. It sends this member's stored
     * last message fetch time with the request.
     */
    public static void getMessage(final boolean whetherCheck, final int memberID, final String tag, final FragPersonalListener listener) {
        if(RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_MESSAGE)) {
                            // The timestamp is stored per member, so each account resumes from its
                            // own last fetch.
                            long time = PrefsWorker.getLastGetUserMsgTime(memberID);
                            RequestWorker.getMessage(tag, memberID, time, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    listener.onResponse(response);
                                }

                                @Override
                                public void onError() {
                                    listener.onError();
                                }
                            });
                        }
                    } catch (Exception ignored) {
                        listener.onError();
                    }
                }
            });
        }
    }

    /**
     * Reports through the fixed actions get_service_success and get_service_fail, with no flag or
     * error extras. Any result other than 1, and any exception, goes to the failure action.
     */
    public static void parseService(final String response, final int memberID) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseService(response,memberID);

                    if (result == 1) {
                        getServiceSuccess();
                    }
                    else {
                        getServiceFail();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    getServiceFail();
                }
            }
        });
    }

    /**
     * Neither the parse result nor a failure produces a broadcast. Exceptions are only logged, so
     * callers get no signal either way.
     */
    public static void parseServiceInfo(final String response, final int serviceId, final int memberID) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWorker.parseGetServiceInfo(response,serviceId, memberID);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });

    }

    /**
     * The member id is captured before the request so that the parse stores data under the member
     * who made the request. The request call itself reads member.id again, and
     * MyApplication.instance.member must not be null. Unlike the fetch methods above, there is no
     * network check or tag, and request errors are silently dropped.
     */
    public static void getServiceInfo(final int serviceId) {
        final int memberID = MyApplication.instance.member.id;

        RequestWorker.getServiceInfo(null, MyApplication.instance.member.id, serviceId, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                parseServiceInfo(response,serviceId,memberID);
            }

            @Override
            public void onError() {

            }
        });
    }

    private static void getServiceSuccess() {
        BroadcastTool.sendLocalBroadcast(new Intent("get_service_success"));
    }

    private static void getServiceFail() {
        BroadcastTool.sendLocalBroadcast(new Intent("get_service_fail"));
    }

    /**
     * Flag 83 parses a message count and broadcasts success with no data. Flag 81 parses and
     * broadcasts the message list. Any other flag does nothing and sends no broadcast. An
     * exception in either branch sends the failure action for that flag with error code 0.
     */
    public static void parseGetMessage(final String response, final int flag, final boolean checkKickFlag, final int memberID, final int memberType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(flag == 83) {
                        ResponseWorker.parseMessageCount(response,checkKickFlag, memberID, memberType);
                        onSuccess(flag,null);
                    }
                    else if(flag == 81) {
                        ArrayList<Message> messageList = ResponseWorker.parseMessage(response,checkKickFlag, memberID, memberType);
                        onSuccess(flag,messageList);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0,flag);
                }
            }
        });
    }

    /**
     * A network error becomes activateFail(0). Passing -1 for memberID, goodsId or itemType skips
     * the local collection record after a successful activation.
     */
    public static void activate(final String actCode, final int memberID, final int goodsId, final int itemType,
                                final int companyId, final String companyIdentifier, final String goodsIdentifier) {
        RequestWorker.activate(null, actCode, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                parseActivateResp(response, memberID, goodsId, itemType, companyId, companyIdentifier, goodsIdentifier);
            }

            @Override
            public void onError() {
                activateFail(0);
            }
        });
    }

    private static void parseActivateResp(final String response, final int memberID, final int goodsId, final int itemType,
                                          final int companyId, final String companyIdentifier, final String goodsIdentifier) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseActivateResp(response);

                    if (result == 1) {
                        // The success broadcast goes out before the collection record is queued.
                        // Receivers therefore cannot rely on that record already existing.
                        activateSuccess();

                        // Only these three ids are checked for -1. companyId and the two
                        // identifiers are passed through as given.
                        if(memberID != -1 && goodsId != -1 && itemType != -1) {
                            DatabaseWorker.addCollAsync(memberID, goodsId, itemType, companyId, companyIdentifier, goodsIdentifier);
                        }
                    }
                    else {
                        // A non-1 server result is forwarded as the error code. Network errors and
                        // exceptions use 0 instead.
                        activateFail(result);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    activateFail(0);
                }
            }
        });
    }

    private static void activateFail(int errorCode) {
        Intent intent = new Intent("activate_fail");
        intent.putExtra("bundle_key_api_result", errorCode);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void activateSuccess() {
        BroadcastTool.sendLocalBroadcast(new Intent("activate_success"));
    }
}

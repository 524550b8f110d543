/*
 * Drives Alipay purchases from order request to local records and on-screen results. payStart
 * shows a progress dialog and asks the server for an order; parseAlipay then parses the reply on
 * the shared pool, stores or updates the order through PayDAO and reports the result to the
 * payment screen through local broadcasts. Other entry points repair the state afterwards: locally
 * paid orders the server has not listed are reported again, unresolved orders trigger a fresh
 * buy-list download, and checkPayStatusInDetail corrects a server-given pay status with the local
 * order status. Database and parse work runs on MyApplication's executor, so callers must not
 * expect results to exist when these methods return.
 */
package com.bravano.vvportal.alipay;

import android.app.FragmentManager;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.fragment.dialog.PayProgressDialog;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.sql.SQLException;
import java.util.ArrayList;

public class AlipayWorker {

    /**
     * 开始支付
     *
     * @param tagRequest         volley网络请求 tag
     * @param itemId             商品id
     * @param itemType           商品类型
     * @param fragManager        manager
     * @param tagProgress        支付进度条 fragment tag
     * @param companyIndentifier
     * @param identifier
     * @param companyId
     * @param cover
     */
    public static void payStart(String tagRequest, final int itemId, final int itemType, FragmentManager fragManager, String tagProgress, String companyIndentifier, String identifier, int companyId, String cover) {
        // The dialog is shown before the request goes out, and every outcome below is reported by
        // broadcast.
        showPayProgressDialog(fragManager, tagProgress);

        // Requires a logged-in member; a null member throws here.
        final int userId = MyApplication.instance.member.id;
        RequestWorker.alipay(tagRequest, String.valueOf(userId), String.valueOf(itemId), String.valueOf(itemType), new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                parseAlipay(response, itemId, itemType, userId, companyIndentifier, identifier, companyId, cover);
            }

            @Override
            public void onError() {
                // A network error is reported with error code 0, the same code used for a parse
                // failure.
                sendAlipayFailToPayFrag(0);
            }
        });
    }

    /**
     * 解析支付宝返回信息
     */
    public static void parseAlipay(String response, final int itemId, final int itemType, final int userId, String companyIdentifier, String identifier, int companyId, String cover) {
        // Parsing and database writes run on the pool, not in the network callback.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AlipayEntity alipayEntity = ResponseWorker.parseAlipay(response, itemId, itemType, companyIdentifier, identifier, companyId, cover);
                    if (alipayEntity != null) {
                        // A payed value of 2 means the server already counts the item as bought,
                        // so the order is finished locally instead of being saved as unpaid.
                        if (alipayEntity.payed != 2) {
                            //向本地插入未付款的订单数据
                            PayDAO.getInstance().insertOrUpdateAlipay(alipayEntity);
                        } else {
                            //该本地订单成功
                            updatePayDataWithSuccessOrDuplicate(alipayEntity);
                            //通知支付成功
                            sendPaySuccessToPayFrag(alipayEntity, false);
                        }
                        //向PayFragment发送支付宝界面显示数据信息的广播
                        sendAlipaySuccessToPayFrag(alipayEntity);
                    } else {
                        //删除先前插入的订单
                        PayDAO.getInstance().deleteAlipayOrderByMember(itemId, itemType, userId);
                        //通知支付失败
                        sendAlipayFailToPayFrag(0);
                    }
                } catch (Exception e) {
                    LogTool.error(e);

                    // Cleanup after a failure has its own try so that a database error there still
                    // ends in the fail broadcast.
                    try {
                        //删除先前插入的订单
                        PayDAO.getInstance().deleteAlipayOrderByMember(itemId, itemType, userId);
                    } catch (SQLException e1) {
                        LogTool.error(e1);
                    }
                    //通知支付失败
                    sendAlipayFailToPayFrag(0);
                }
            }
        });
    }

    /**
     * Marks the order paid, records the purchase and adds a collection entry, in that order; any
     * SQLException stops the remaining steps and goes to the caller.
     */
    public static void updatePayDataWithSuccessOrDuplicate(AlipayEntity alipayEntity) throws SQLException {
        //更新状态为已付款
        PayDAO.getInstance().updateAlipayOrderSuccess(alipayEntity.type, alipayEntity.id, alipayEntity.memberId);
        //插入购买成功的信息
        PayDAO.getInstance().insertOrUpdatePurchase(alipayEntity.type, alipayEntity.id, alipayEntity.memberId, alipayEntity.companyId, alipayEntity.companyIdentifier, alipayEntity.identifier,
                alipayEntity.name, alipayEntity.buyTime, alipayEntity.price, alipayEntity.author, alipayEntity.categoryName, alipayEntity.cover);
        //插入收藏空数据
        DatabaseWorker.addCollSync(alipayEntity.memberId, alipayEntity.id, alipayEntity.type, alipayEntity.companyId, alipayEntity.companyIdentifier, alipayEntity.identifier);
    }

    public static void showPayProgressDialog(FragmentManager fm, String tag) {
        PayProgressDialog fragPro = PayProgressDialog.newInstance();
        fragPro.show(fm, tag);
    }

    public static void hidePayProgressDialog(FragmentManager fm, String tag) {
        // Looks the dialog up by tag; if none is found, nothing happens. Dismissing with state
        // loss allowed lets this run after the activity has saved its state.
        PayProgressDialog fragPro = (PayProgressDialog) fm.findFragmentByTag(tag);
        if (fragPro != null) fragPro.dismissAllowingStateLoss();
    }

    public static String getOrderInfo(AlipayEntity alipayEntity) {

        // Builds key="value" pairs joined by "&", each value wrapped in double quotes, for example
        // partner="…"&service="mobile.securitypay.pay".
        StringBuilder sb = new StringBuilder();
        //商户PID
        sb.append("partner=").append("\"").append(alipayEntity.partnerId).append("\"");

        sb.append("&service=").append("\"").append("mobile.securitypay.pay").append("\"");
        sb.append("&_input_charset=").append("\"").append("utf-8").append("\"");
        //支付完成后支付宝异步通知的地址
        sb.append("&notify_url=").append("\"").append(alipayEntity.notifyUrl).append("\"");
        //要传递的参数用来判断什么app
        sb.append("&app_id=").append("\"").append("YOUR_ALIPAY_APP_ID").append("\"");
        //订单号
        sb.append("&out_trade_no=").append("\"").append(alipayEntity.outTradeNo).append("\"");
        //商品名
        sb.append("&subject=").append("\"").append(alipayEntity.name).append("\"");
        //固定用1，不可变
        sb.append("&payment_type=").append("\"").append("1").append("\"");
        //商户收款账号
        sb.append("&seller_id=").append("\"").append(alipayEntity.sellerId).append("\"");
        //商品金额
        sb.append("&total_fee=").append("\"").append(alipayEntity.price).append("\"");
        //商品描述
        sb.append("&body=").append("\"");
        // Uses the intro when it has text, else the item name.
        String bo = TextUtils.isEmpty(alipayEntity.intro) ? alipayEntity.name : alipayEntity.intro;
        // A text of 10 characters or fewer is kept whole; a longer one keeps only its first 9
        // characters, so an 11-character intro becomes 9.
        bo = bo.length() > 10 ? bo.substring(0, 9) : bo;
        sb.append(bo);
        sb.append("\"");
        //超时时间
        sb.append("&it_b_pay=").append("\"").append("30m").append("\"");
        return sb.toString();
    }

    private static void sendAlipayFailToPayFrag(int errorCode) {
        Intent i = new Intent();
        i.setAction("action_alipay_alipay_fail");
        // Receivers read the code under this key; every caller here passes 0.
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void sendAlipaySuccessToPayFrag(AlipayEntity alipayEntity) {
        Intent i = new Intent();
        // Receivers must register this exact action string to get the entity.
        i.setAction("acton_alipay_alipay_success");
        i.putExtra("key_alipay_entity", alipayEntity);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendPayConfirmToPayFrag() {
        Intent i = new Intent();
        i.setAction("action_alipay_pay_confirm");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendPaySuccessToPayFrag(AlipayEntity alipayEntity, boolean showToast) {
        Intent i = new Intent();
        i.setAction("action_alipay_pay_success");
        i.putExtra("key_alipay_entity", alipayEntity);
        // The boolean under this key says whether to show a toast; parseAlipay passes false.
        i.putExtra("key_worker_data", showToast);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void sendPayFailToPayFrag() {
        Intent i = new Intent();
        i.setAction("action_alipay_pay_fail");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void notifyServerAlipaySuccess(String tag, final String outTradeNo, final int id, final int type, final int memberId) {
        // A null or empty order number sends nothing.
        if (!TextUtils.isEmpty(outTradeNo)) {
            RequestWorker.alipaySuccess(outTradeNo, tag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    parseAlipaySuccess(response, id, type, memberId);
                }

                // Errors are ignored; the order stays unconfirmed on the server and can be sent
                // again by sendNotSendOrder.
                @Override
                public void onError() {
                }
            });
        }
    }

    private static void parseAlipaySuccess(String response, final int id, final int type, final int memberId) {
        // The server reply is handed to ResponseWorker on the pool, and any exception is only
        // logged.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWorker.parseAlipaySuccess(response, id, type, memberId);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void sendNotSendOrder(final ArrayList<AlipayEntity> serverSuccessList, final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local orders marked paid; nothing happens when there are none.
                    ArrayList<AlipayEntity> localSuccessList = PayDAO.getInstance().getSuccessOrderList(userId);
                    if (!localSuccessList.isEmpty()) {
                        int size = serverSuccessList.size();
                        for (int i = 0; i < size; i++) {
                            // Removal depends on AlipayEntity's equals, so only local entries
                            // equal to a server entry are dropped.
                            localSuccessList.remove(serverSuccessList.get(i));
                        }

                        int localSize = localSuccessList.size();
                        for (int i = 0; i < localSize; i++) {
                            AlipayEntity entity = localSuccessList.get(i);
                            // Each remaining order is one the server has not listed as paid, so it
                            // is reported again with no request tag.
                            notifyServerAlipaySuccess(null, entity.outTradeNo, entity.id, entity.type, entity.memberId);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void checkBuyError() {
        // Without a logged-in member there is nothing to check.
        if (MyApplication.instance.member == null) return;
        final int memberId = MyApplication.instance.member.id;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean errorPay = false;
                    try {
                        // A database error here is logged and treated as no bad order.
                        errorPay = PayDAO.getInstance().hasErrorPayOrder(memberId);
                    } catch (SQLException e) {
                        LogTool.error(e);
                    }
                    // The buy list is requested only when a bad local order exists and the network
                    // is up.
                    if (errorPay && RequestWorker.networkIsAvailable()) {
                        getBuyList(memberId);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void getBuyList(final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                RequestWorker.getBuyList(null, new VVPRequestCallback() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is parsed on the pool again instead of in the network
                        // callback.
                        MyApplication.instance.executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ResponseWorker.parseBuyList(response, userId);
                                } catch (Exception e) {
                                    LogTool.error(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
    }

    /**
     * Returns the pay status to show, corrected by the local order status; any SQLException is
     * logged and the input value is returned unchanged.
     */
    public static int checkPayStatusInDetail(int type, int userId, int id, int payed) {
        try {
            String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
            int payStatus = PayDAO.getInstance().getItemPayStatus(userId, id, type, payedSeriesBookIdStr);
            //根据本地订单状态修正支付状态
            if (payStatus != -1) {
                // Server says 1: local 2 turns it into 2, local 0 or 3 turns it into 4, any other
                // local value keeps 1. Example: payed 1 with local 0 returns 4.
                if (payed == 1) {
                    if (payStatus == 2) {
                        payed = 2;
                    } else if (payStatus == 0) {
                        payed = 4;
                    } else if (payStatus == 3) {
                        payed = 4;
                    }

                } else if (payed == 2) {
                    //本地状态不一致时重新获取购买列表
                    if (payStatus != 2) {
                        // Server says 2 but the local record disagrees, so the buy list is
                        // downloaded again; the returned value stays 2.
                        getBuyList(userId);
                    }
                }
            }
        } catch (SQLException e) {
            LogTool.error(e);
        }

        return payed;
    }
}

/*
 * Sends in-process broadcasts through LocalBroadcastManager bound to the application instance, so
 * only receivers registered through it in this process get them. Each sender builds an Intent with
 * a fixed action string and extras, and receivers must register for those exact strings. The
 * purchase path branches on MyApplication.instance.viewerPayClickFlag: a viewer purchase stores
 * the paid id on the application and sends a viewer-specific action, while other purchases send a
 * book or series action plus a notice to the purchase screen. A series purchase is also expanded
 * on the executor into one book broadcast per book id read from BookStoreAndSetDAO. The delayed
 * senders hop onto executorService and then post to the shared static handler with a fixed delay.
 */
package com.bravano.vvportal.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;

// 本地广播处理
public final class BroadcastTool {

    /**
     * Created when the class is first loaded, so the posted runnables run on the Looper of
     * whichever thread loads the class first; that thread must have a Looper or the constructor
     * throws.
     */
    public static Handler handler = new Handler();

    /**
     * Pair every registration with unregisterLocalReceiver on the same instance;
     * LocalBroadcastManager holds the receiver until then.
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApplication.instance).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              都用
    //
    //----------------------------------------------------------------------------------------------
    // 被挤下线也用
    public static synchronized void sendBeenKick(){
        // Takes the class lock, so concurrent calls send one at a time.
        Intent intent = new Intent("action_been_kick");
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              书籍详情
    //
    //----------------------------------------------------------------------------------------------
    // 添加书籍到收藏
    public static void sendBookAddCollToDetail(int bookId) {
        Intent intent = new Intent("action_book_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", bookId);
        sendLocalBroadcast(intent);
    }


    // 删除收藏的书籍
    public static void sendBookDelCollToDetail(int bookId) {
        Intent intent = new Intent("action_book_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", bookId);
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              专辑详情
    //
    //----------------------------------------------------------------------------------------------
    // 添加专辑到收藏
    public static void sendSeriesAddCollToDetail(int seriesId) {
        Intent intent = new Intent("action_series_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", seriesId);
        sendLocalBroadcast(intent);
    }

    // 删除收藏的专辑
    public static void sendSeriesDelCollToDetail(int seriesId) {
        Intent intent = new Intent("action_series_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", seriesId);
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              推荐书库
    //
    //----------------------------------------------------------------------------------------------
    // 书籍、专辑添加/删除成功
    public static void sendAddDelCollectionToBS() {
        Intent intent = new Intent("action_add_coll_to_bs");
        sendLocalBroadcast(intent);
    }

    // 购买重复
    public static void sendPayDuplicateBroadcast() {
        // The duplicate action is followed by the same purchase-screen notice a non-viewer success
        // sends, so its receivers react in both cases.
        Intent intent = new Intent();
        intent.setAction("action_pay_duplicate");
        sendLocalBroadcast(intent);

        sendPaySuccessToPurchase();
    }

    // 发送购买成功广播
    public static void sendPaySuccessBroadcast(int itemId, int itemType) {

        // The click flag is reset on both branches, so one flag setting covers exactly one
        // purchase result. The viewer branch leaves viewerPaySuccess and viewerPayId set for later
        // readers and sends neither the purchase-screen notice nor per-book broadcasts.
        if (MyApplication.instance.viewerPayClickFlag) {
            // 阅读器的购买成功
            MyApplication.instance.viewerPayClickFlag = false;
            MyApplication.instance.viewerPaySuccess = true;
            MyApplication.instance.viewerPayId = itemId;

            Intent intent = new Intent("action_viewer_book_pay_success");
            sendPaySuccessIntent(itemId, itemType, intent);

        } else {
            // 非阅读器的购买成功
            MyApplication.instance.viewerPaySuccess = false;
            MyApplication.instance.viewerPayClickFlag = false;
            sendPaySuccess(itemId, itemType);
            sendPaySuccessToPurchase();
        }
    }

    /**
     * itemType 1 means a book; any other value is handled as a series. The per-book expansion is
     * only scheduled here, so the series broadcast goes out first and the book broadcasts follow
     * later from the executor thread.
     */
    private static void sendPaySuccess(int itemId, int itemType){
        Intent intent = new Intent();
        if (itemType == 1) {
            intent.setAction("action_book_pay_success");
        } else {
            intent.setAction("action_series_pay_success");
            sendBookOfSeriesPaySuccess(itemId);
        }
        sendPaySuccessIntent(itemId, itemType, intent);
    }

    /**
     * Both item keys are written into the caller's Intent, whose action is already set.
     */
    private static void sendPaySuccessIntent(int itemId, int itemType, Intent intent){
        intent.putExtra("key_detail_item_id", itemId);
        intent.putExtra("key_detail_item_type", itemType);

        sendLocalBroadcast(intent);
    }

    private static void sendPaySuccessToPurchase() {
        Intent intent = new Intent("action_alipay_success_to_purchase");
        sendLocalBroadcast(intent);
    }

    // 专辑变书籍
    private static void sendBookOfSeriesPaySuccess(final int itemId) {
        // Runs on the executor because the database lookup must not block the caller.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Ids come back as a comma-separated string. Each is rebroadcast as type 1, so
                    // the expansion never recurses into another series.
                    String bookIds = BookStoreAndSetDAO.getInstance().getSeriesBookId(itemId);
                    if (!TextUtils.isEmpty(bookIds)) {
                        // Example: "12,,15" splits into "12", "" and "15"; the empty piece is
                        // skipped, leaving two book broadcasts. A non-numeric piece makes parseInt
                        // throw, which ends the loop for the remaining ids.
                        String[] bookIdList = bookIds.split(",");
                        for (String bookId : bookIdList) {
                            if (!TextUtils.isEmpty(bookId)) {
                                sendPaySuccess(Integer.parseInt(bookId), 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, whether in the lookup or the parsing, is logged and the
                    // remaining book broadcasts are dropped.
                    LogTool.error(e);
                }
            }
        });
    }

    public static void sendBSRefresh() {
        Intent intent = new Intent("action_rec_refresh_data_to_bs");
        sendLocalBroadcast(intent);
    }

    public static void sendHasGotPurchase() {
        Intent intent = new Intent("action_has_got_purchase");
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              下载相关
    //
    //----------------------------------------------------------------------------------------------
    // 停止下载
    public static void finishLoadingNotOpenBook(int bookId) {
        Intent intent = new Intent("action_stop_load_not_open_book");
        intent.putExtra("key_book_id", bookId);
        sendLocalBroadcast(intent);
    }

    //下载中的 停止下载
    public static void finishLoadingCheckWhetherOpenBook(DownloadInfo downloadInfo) {
        Intent intent = new Intent("action_stop_load_open_book");
        intent.putExtra("key_download_info", downloadInfo);
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              书籍列表
    //
    //----------------------------------------------------------------------------------------------
    // 关闭专辑详细dialog
    public static void closeSeriesDialog() {
        Intent intent = new Intent("action_close_series_dialog");
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              个人中心
    //
    //----------------------------------------------------------------------------------------------
    // 个人中心　切换到　我的购买
    public static void personalSwitchToPurchase() {
        Intent intent = new Intent("personal_switch_to_purchase");
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              阅读中
    //
    //----------------------------------------------------------------------------------------------
    // 单本书　更新成功
    public static void updateItemSuccess(int type, int id) {
        Intent intent = new Intent("update_item_success");
        intent.putExtra("bundle_key_item_key", type);
        intent.putExtra("bundle_key_item_id", id);
        sendLocalBroadcast(intent);
    }

    // 阅读中 列表 更新成功
    public static void updateItemListSuccess() {
        Intent intent = new Intent("update_item_list_success");
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              网络
    //
    //----------------------------------------------------------------------------------------------
    // 无网
    public static void noWifiNotification(boolean show) {
        Intent intent = new Intent("action_net_connection_no_wifi");
        intent.putExtra("bundle_key_no_wifi_dialog_show", show);
        sendLocalBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------
    //
    //              延迟发送广播
    //
    //----------------------------------------------------------------------------------------------
    // 延迟发送本地广播
    @SuppressWarnings("UnusedReturnValue")
    public static boolean sendLocalBroadcastDelay(final Activity activity, final Intent intent) {
        // Sends nothing when the activity is still alive and returns false, so the caller must
        // send the intent itself in that case.
        boolean needDelay = false;
        if (activity.isDestroyed()) {// activity已销毁时，延迟1秒再发广播
            needDelay = true;
            // The executor step only posts to the handler; the broadcast itself fires one second
            // later on the handler's thread.
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendLocalBroadcast(intent);
                        }
                    }, 1000);
                }
            });
        }
        // True means a delayed send has been scheduled.
        return needDelay;
    }

    // 延迟 发送 退出广播
    public static void sendQuitViewer() {
        // Always delayed by 500 ms with the same executor-then-handler route, whatever state the
        // caller is in.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendLocalBroadcast(new Intent("quit_viewer"));
                    }
                }, 500);
            }
        });

    }
}

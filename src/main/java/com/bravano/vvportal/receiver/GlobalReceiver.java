package com.bravano.vvportal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.worker.network.RequestWorker;

/**
 * Watches connectivity changes for the book downloads (registered by the store and book-set
 * screens). When the device falls back from Wi-Fi to mobile data while a book is downloading and
 * the user has not allowed mobile downloads, the running download is paused and the no-Wi-Fi
 * dialog is asked for (RequestWorker.whetherSendNoWifiNotify); its buttons resume the queue or
 * stop all downloads (VVPNoWifiActivity).
 */
public class GlobalReceiver extends BroadcastReceiver {

    public GlobalReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (RequestWorker.getWifiStatus() != Const.WifiState.NO_WIFI) {
            return;
        }
        // DownloadManager locks itself, so its calls are kept off the main thread
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager downloadManager = DownloadManager.getInstance();
                    DownloadInfo downloadInfo = downloadManager.getThreadDownloadInfo();
                    if (downloadInfo != null && RequestWorker.whetherSendNoWifiNotify(downloadInfo.bookId)) {
                        downloadManager.stopDownloadThread();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }
}

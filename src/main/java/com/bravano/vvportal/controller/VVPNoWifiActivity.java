/*
 * Base activity that, while started, reacts to local broadcasts about downloading over a mobile
 * network and about invalid books. It answers them with the no-wifi dialog or a toast. The user's
 * choice in that dialog sets the application's mobile-download flags and either stops all
 * downloads or continues them. The receiver is registered in onStart and unregistered in onStop,
 * and showNoWifiAlert is true only between those two calls. onCreate reattaches this activity as
 * the listener of a NOT_WIFI dialog that was restored after recreation.
 */
package com.bravano.vvportal.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.constants.LocalBroadAction;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

public class VVPNoWifiActivity extends Activity implements VVPAlertDialog.OnAlertBtnClickListener {
    /**
     * A private copy kept separately from the subclass's public field; both come from
     * getFragmentManager.
     */
    private FragmentManager fragmentManager;
    private VVPNoWifiReceiver vvpNoWifiDialogReceiver;
    /**
     * Gates the dialog and toast for activities other than ViewerLoadingActivity.
     */
    private boolean showNoWifiAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentManager = getFragmentManager();
        super.onCreate(savedInstanceState);

        VVPAlertDialog noWifi = (VVPAlertDialog) fragmentManager.findFragmentByTag(FragmentTag.NOT_WIFI);
        if (noWifi != null) {
            noWifi.setNegBtnListener(this);
            noWifi.setPosBtnListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showNoWifiAlert = true;
        // A new receiver is created on each start; the previous one was unregistered in onStop, so
        // only one is registered at a time.
        initWifiReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        showNoWifiAlert = false;
        BroadcastTool.unregisterLocalReceiver(vvpNoWifiDialogReceiver);
    }

    private void initWifiReceiver() {
        vvpNoWifiDialogReceiver = new VVPNoWifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocalBroadAction.ACTION_NET_CONNECTION_NO_WIFI);
        filter.addAction(LocalBroadAction.BOOK_INVALID);
        BroadcastTool.registerLocalReceiver(vvpNoWifiDialogReceiver, filter);
    }

    @Override
    public void onAlertNegClick(String tag, View v) {
        if (tag.equals(FragmentTag.NOT_WIFI)) {
            // Marks the question as answered with mobile download refused, stops every download
            // and ends any loading with -1.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = false;
            DownloadManager.getInstance().stopAllDownloadBook(true);
            BroadcastTool.finishLoadingNotOpenBook(-1);
        }
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        if (tag.equals(FragmentTag.NOT_WIFI)) {
            // Marks mobile download as allowed, then resumes the download queue.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = true;
            DownloadManager.getInstance().downloadNext();
        }
    }


    class VVPNoWifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case LocalBroadAction.BOOK_INVALID:
                    // ViewerLoadingActivity always shows the toast. Other activities show it only
                    // if the global suppress flag is off and they are started.
                    if (VVPNoWifiActivity.this instanceof ViewerLoadingActivity){
                        showBookInvalidToast();
                    }else{
                        if (!MyApplication.instance.notShowNoWifiDialog && showNoWifiAlert) {
                            showBookInvalidToast();
                        }
                    }

                    break;
                case LocalBroadAction.ACTION_NET_CONNECTION_NO_WIFI:
                    // If the extra is false on ViewerLoadingActivity, control falls to the else
                    // branch. For example, with notShowNoWifiDialog false and the activity
                    // started, the dialog still appears.
                    if (VVPNoWifiActivity.this instanceof ViewerLoadingActivity
                            && intent.getBooleanExtra("bundle_key_no_wifi_dialog_show", true)){
                        DialogFragmentWorker.showNoWifiDialog(getResources(), fragmentManager, FragmentTag.NOT_WIFI, VVPNoWifiActivity.this);
                    }else{
                        if (!MyApplication.instance.notShowNoWifiDialog && showNoWifiAlert) {
                            DialogFragmentWorker.showNoWifiDialog(getResources(), fragmentManager, FragmentTag.NOT_WIFI, VVPNoWifiActivity.this);
                        }
                    }

                    break;
            }
        }
    }

    private void showBookInvalidToast() {
        // A new toast is built on every call, unlike the reused toasts in VVPBaseActivity.
        Toast bookValidToast = new Toast(this);
        View toastView = this.getLayoutInflater().inflate(R.layout.layout_toast_book_invalid, null);


        bookValidToast.setGravity(Gravity.CENTER, 0, 0);
        bookValidToast.setDuration(Toast.LENGTH_SHORT);
        bookValidToast.setView(toastView);
        bookValidToast.show();
    }
}

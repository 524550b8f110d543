/*
 * Decides at startup whether the app can run at all. Without mounted storage it shows one alert
 * whose positive button ends the process. With storage it resets the mobile-download flags on a
 * fresh launch and shows the welcome layout. In that case the base class's onCreate runs the token
 * and member checks, which later open the home screen.
 */
package com.bravano.vvportal.controller.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.FileTool;

/**
 * Entry screen. It needs mounted storage before the token check runs, and otherwise shows only a
 * quit dialog.
 */
public class WelcomeActivity
        extends VVPShelfBaseActivity
        implements VVPAlertDialog.OnAlertBtnClickListener{
    /**
     * SDCard不存在对话框的Tag 
     */
    private static final String TAG_DIALOG_ALERT = "dialog_alert";

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDCard未加载
        if (!FileTool.sdCardIsMounted()) {
            // The base setup still runs here, so its handler and receivers exist. Because storage
            // is missing, it skips the token check.
            super.onCreate(savedInstanceState);
            // After a configuration change the fragment manager restores the dialog, so it is
            // looked up by tag first. Creating a new one every time would stack a second copy.
            VVPAlertDialog dialog = (VVPAlertDialog) getFragmentManager().
                    findFragmentByTag(TAG_DIALOG_ALERT);
            if (dialog == null) {
                Resources res = getResources();
                dialog = VVPAlertDialog.newInstance(TAG_DIALOG_ALERT,
                        res.getString(R.string.quit),
                        null,
                        res.getString(R.string.sd_card_error),
                        null,
                        false,
                        false);
                dialog.show(getFragmentManager(), TAG_DIALOG_ALERT);
            }

            // Set outside the null check so that a dialog restored after recreation also gets this
            // activity instance as its listener.
            dialog.setPosBtnListener(this);
        }
        // SDCard已加载
        else {
            // The token check (in the base setup) runs only on this branch.
            super.onCreate(savedInstanceState);
            // savedInstanceState == null,表示储存卡加载后第一次启动
            if (savedInstanceState == null) {
                // 初始化移动网络下载标志(定义应用全局有效)
                MyApplication.instance.mobileDownload = false;
                MyApplication.instance.mobileDownloadChecked = false;
            }
            // Must run before setContentView. Requesting a window feature after the content is set
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_welcome);
        }
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        // Ends the whole process, not just this activity, because the app cannot work without
        // storage.
        System.exit(0);
    }

    @Override
    public void onAlertNegClick(String tag, View v) {

    }
}

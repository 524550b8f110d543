/*
 * Base activity that adds shared behaviour on top of the no-wifi handling. It holds reusable
 * toasts, opens the database connection on start and closes it on stop, and ties the pay, login
 * and kick-member dialogs back to itself. In onCreate, the fields and a local receiver are set up
 * before the superclass runs; dialog callbacks are reattached after it, once restored fragments
 * exist. A login-success broadcast goes to VVPReceiver, then to loginSuccess or thirdLoginSuccess,
 * and finally to loginSuccessBiz. That last step shows a toast, rebroadcasts the login and closes
 * the login dialog. Each pay or login exit path calls UITool.resetScreenAtPad to undo the portrait
 * lock that showPayFragment or thirdLoginBegin sets.
 */
package com.bravano.vvportal.controller;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.activity.ServiceActivity;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

public class VVPBaseActivity extends VVPNoWifiActivity implements VVPAlertDialog.OnAlertBtnClickListener, PayFragment.PayDialogCallback, LoginDialog.LoginDialogCallback {

    /**
     * Passed as the request tag to DialogFragmentWorker.showPayFragment.
     */
    public static final String VOLLEY_TAG = "volley_tag_vvp_base_activity";

    /**
     * payToast uses a custom view, and payToastIV and payToastTV point into it. All three are null
     * until initToast runs at the end of onCreate.
     */
    private Toast payToast;
    private ImageView payToastIV;
    private TextView payToastTV;

    /**
     * A single toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast commonToast;

    /**
     * Assigned in onCreate before super.onCreate. It refers to the same manager as the
     * superclass's private field.
     */
    public FragmentManager fragmentManager;

    /**
     * Any other subclass keeps the default 0, so VVPReceiver ignores login broadcasts there, just
     * as it does on the welcome screen.
     */
    protected int actType;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives while the activity
     * is stopped.
     */
    private VVPReceiver vvpReceiver;

    //////////////////////////////通用事件 start////////////////////////////////

    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            showToast(R.string.open_url_error);
        }
    }

    public void openServiceActivity(String url,int serviceId) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            // Applies the same scheme check, but opens the page inside ServiceActivity and passes
            // the URL and service id as extras.
            Intent intent = new Intent(this, ServiceActivity.class);
            intent.putExtra("bundle_key_service_url",url);
            intent.putExtra("bundle_key_service_id",serviceId);
            startActivity(intent);
        } else {
            showToast(R.string.open_url_error);
        }
    }

    public void showPayToast(final boolean success, final String text) {
        // The toast's views are touched on the UI thread, so this can be called from network
        // callbacks on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payToastTV.setText(text);

                if (success)
                    payToastIV.setImageResource(R.mipmap.ic_pay_toast_success);
                else
                    payToastIV.setImageResource(R.mipmap.ic_pay_toast_fail);

                payToast.show();
            }
        });
    }

    public void showToast(final int textResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toast.setText works here only because commonToast was created with makeText.
                commonToast.setText(textResId);
                commonToast.show();
            }
        });
    }

    public void networkErrorToast() {
        showToast(R.string.error_text_net_error);
    }

    public void toastAppError() {
        showToast(R.string.app_error);
    }

    protected void sendQuitViewerBroadcast() {
        BroadcastTool.sendQuitViewer();
    }

    //////////////////////////////通用事件 end////////////////////////////////

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart opens the connection and the matching onStop closes it. Both calls are
        // asynchronous.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches a destroyed activity.
        BroadcastTool.unregisterLocalReceiver(vvpReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These three steps need nothing from the superclass and finish before super.onCreate
        // runs.
        fragmentManager = getFragmentManager();
        initActType();
        initReceiver();

        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, which is where Activity restores saved fragments.
        // Dialogs restored this way do not keep their callback references and need them set again.
        resetDialogFragmentListener();

        initToast();
    }

    private void initToast() {
        // makeText with an empty string builds the standard toast view that setText later needs. A
        // Toast given its own view through setView cannot use setText.
        commonToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        commonToast.setGravity(Gravity.CENTER, 0, 0);
        commonToast.setDuration(Toast.LENGTH_SHORT);


        // payToast is changed through payToastTV and payToastIV, never through setText.
        payToast = new Toast(this);

        View toastView = this.getLayoutInflater().inflate(R.layout.layout_toast, null);

        payToastTV = (TextView) toastView.findViewById(R.id.tv_toast);
        payToastIV = (ImageView) toastView.findViewById(R.id.iv_toast);

        payToast.setGravity(Gravity.CENTER, 0, 0);
        payToast.setDuration(Toast.LENGTH_SHORT);
        payToast.setView(toastView);
    }

    // 0: welcome, 1: book store, 2: book set detail, 3: viewer
    private void initActType() {
        // The first matching check wins, so a class that is an instance of two of these types gets
        // the earlier value.
        if (this instanceof WelcomeActivity) {
            actType = 0;
        } else if (this instanceof BookSetActivity) {
            actType = 2;
        } else if (this instanceof BookStoreActivity) {
            actType = 1;
        } else if (this instanceof BookActivity) {
            actType = 3;
        }
    }

    private void initReceiver() {
        vvpReceiver = new VVPReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_worker_third_login_success");
        filter.addAction("action_worker_login_success");
        BroadcastTool.registerLocalReceiver(vvpReceiver, filter);
    }

    private void resetDialogFragmentListener() {
        // Each lookup returns null when that dialog is not currently added.
        LoginDialog loginDialog = (LoginDialog) fragmentManager.findFragmentByTag(FragmentTag.LOGIN_DIALOG);
        PayFragment payFragment = (PayFragment) fragmentManager.findFragmentByTag(FragmentTag.PAY);
        VVPAlertDialog kickMember = (VVPAlertDialog) fragmentManager.findFragmentByTag(FragmentTag.KICK_MEMBER);

        if (loginDialog != null) {
            loginDialog.setLoginDialogCallback(this);
        }

        if (payFragment != null) {
            payFragment.setPayDialogCallback(this);
        }
        if (kickMember != null) {
            kickMember.setPosBtnListener(this);
        }
    }

    ///////////////////////////////////////////////////////// 弹层关闭事件 start ////////////////////////////////////////////////////

    //PayFragment的关闭事件 start//

    public void closePayFragment() {
        PayFragment fragment = (PayFragment) fragmentManager.findFragmentByTag(FragmentTag.PAY);
        if (fragment != null) {
            // dismissAllowingStateLoss avoids an exception if this runs after the activity's state
            // has been saved.
            fragment.dismissAllowingStateLoss();
        }

    }

    public void showPayFragment(final int itemId, final int itemType, final String name, final String price, final String companyIdentifier, String identifier, final int companyId, String cover) {
        // Locks a pad to portrait; the dismiss, login, success and error callbacks below undo
        // this.
        UITool.setScreenPortAtPad(this);
        // The worker takes companyId before companyIdentifier and price after identifier, which is
        // not the order of this method's parameters.
        DialogFragmentWorker.showPayFragment(fragmentManager, VOLLEY_TAG, FragmentTag.PAY_PROGRESS, FragmentTag.PAY, itemId, itemType, name, companyId, companyIdentifier, identifier, price, cover, this);
    }

    @Override
    public void payDialogDismiss() {
        UITool.resetScreenAtPad(this);
        DialogFragmentWorker.onPayDismissClick(fragmentManager, this);
    }

    @Override
    public void payDialogLoginClick() {
        UITool.resetScreenAtPad(this);
        // The pay dialog is handled through the worker first, and only then does the login dialog
        // open.
        DialogFragmentWorker.onPayLoginClick(fragmentManager, this);
        showLoginDialog();
    }

    @Override
    public void paySuccessOrDuplicate() {
        UITool.resetScreenAtPad(this);
        DialogFragmentWorker.onPaySuccessOrDuplicate(fragmentManager, this);
    }

    @Override
    public void payDataError() {
        UITool.resetScreenAtPad(this);
    }

    //PayFragment的关闭事件 end//

    //LoginDialog的关闭事件 start//

    public void showLoginDialog() {
        // This activity serves both as the login dialog's callback and as its other listener
        // argument.
        DialogFragmentWorker.showLoginDialog(fragmentManager,FragmentTag.LOGIN_DIALOG, this, this);
    }

    @Override
    public void loginDialogDismiss(LoginDialog loginDialog) {
        DialogFragmentWorker.loginDialogDismiss(fragmentManager, this, loginDialog);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void thirdLoginKickMember(Member member) {
        // A third-party account is released with an empty password, and with its own type and
        // login token.
        DialogFragmentWorker.showKickMemberDialog(getResources(), fragmentManager, FragmentTag.KICK_MEMBER, this, member.account, "", member.type, member.loginToken);
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void registerOneReturnClick(int registerFrom) {
        // Only registerFrom 3 resets the screen and re-enables the third-party login buttons; any
        // other value does nothing.
        if (registerFrom == 3) {
            UITool.resetScreenAtPad(this);
            ThirdPartyLoginWorker.thirdLoginSetBtnTrueBroadcast();
        }
    }

    @Override
    public void registerOneDismissClick(int registerFrom) {
        if (registerFrom == 3) {
            UITool.resetScreenAtPad(this);
        }
    }

    @Override
    public void thirdLoginFail() {
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void thirdLoginBegin() {
        UITool.setScreenPortAtPad(this);
    }

    @Override
    public void vvpLoginBegin() {
        UITool.resetScreenAtPad(this);
    }

    @Override
    public void vvpLoginKickMember(String acc, String psw) {
        // An account login is released with user type 1, the entered password and an empty token.
        DialogFragmentWorker.showKickMemberDialog(getResources(), fragmentManager, FragmentTag.KICK_MEMBER, this, acc, psw, 1, "");
        UITool.resetScreenAtPad(this);
    }


    //LoginDialog的关闭事件 end//

    ///////////////////////////////////////////////////////// 弹层关闭事件 end ////////////////////////////////////////////////////

    @Override
    public void onAlertPosClick(String tag, View v) {
        // NOT_WIFI and every other tag go to VVPNoWifiActivity.
        if (tag.equals(FragmentTag.KICK_MEMBER)) {
            handleKickMemberClick(v);
        } else {
            super.onAlertPosClick(tag, v);
        }
    }

    @Override
    public void onAlertNegClick(String tag, View v) {
        super.onAlertNegClick(tag, v);
    }


    private void handleKickMemberClick(View v) {
        // The values come from tags on the clicked view. A missing user-type tag would throw when
        // the cast unboxes it.
        final String acc = (String) v.getTag(R.id.release_device_login_account);
        final String pass = (String) v.getTag(R.id.release_device_login_password);
        final String loginToken = (String) v.getTag(R.id.release_device_login_token);
        final int userType = (int) v.getTag(R.id.release_device_user_type);
        // After the device is released, the same credentials are run through
        // LoginWorker.parseLogin again.
        RequestWorker.releaseDevice(null, new VVPRequestCallback() {
            @Override
            public void onResponse(String s) {
                LoginWorker.parseLogin(s, acc, pass, false);
            }

            @Override
            public void onError() {
                networkErrorToast();
            }
        }, acc, pass, userType, loginToken);
    }

    private void loginSuccess(Intent intent) {
        // A missing extra reads as -1, so only an explicit 1 counts as success.
        int result = intent.getIntExtra("key_worker_data", -1);
        if (result == 1) {
            loginSuccessBiz();
        }
    }

    private void thirdLoginSuccess(Intent intent) {
        int result = intent.getIntExtra("key_worker_data", -1);
        // When the kick flag is set, success requires result 1. Otherwise success is assumed: for
        // example, flag false with result 0 still calls loginSuccessBiz. The screen is reset in
        // every case.
        boolean isQQKick = intent.getBooleanExtra("key_worker_data_4", false);
        if (isQQKick) {
            if (result == 1) {
                loginSuccessBiz();
            }
        } else {
            loginSuccessBiz();
        }

        UITool.resetScreenAtPad(this);
    }

    private void loginSuccessBiz() {
        boolean loginInViewer = true;
        // Example: actType 3 always proceeds. actType 1 with viewerLoginClickFlag set does nothing
        // here.
        if ((actType == 1 || actType == 2) && MyApplication.instance.viewerLoginClickFlag) {
            loginInViewer = false;
        }

        if (loginInViewer) {
            showToast(R.string.login_success);
            LoginWorker.sendLoginBroadcast();
            DialogFragmentWorker.closeLoginDialog(fragmentManager,this);
        }
    }

    class VVPReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //如果是延迟发送的作废
            if (BroadcastTool.sendLocalBroadcastDelay(VVPBaseActivity.this, intent)) return;

            String action = intent.getAction();
            // On the welcome screen (actType 0), both actions are received but ignored.
            switch (action) {
                case "action_worker_third_login_success":
                    if (actType != 0) {
                        thirdLoginSuccess(intent);
                    }
                    break;
                case "action_worker_login_success":
                    if (actType != 0) {
                        loginSuccess(intent);
                    }
                    break;
            }
        }
    }
}

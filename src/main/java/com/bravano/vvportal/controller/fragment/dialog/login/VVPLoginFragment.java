/*
 * Handles the login form: it reads the account and password, rejects empty input, and sends the
 * account with an MD5 hash of the password through RequestWorker.login, passing the response to
 * LoginWorker.parseLogin. LoginReceiver, registered in onCreate and unregistered in onDestroy,
 * turns the worker's broadcasts into a success callback, a kick-member callback, or an alert that
 * hides itself. Navigation buttons forward to VVPLoginCallback, which must be set before the user
 * can click anything.
 */
package com.bravano.vvportal.controller.fragment.dialog.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

public class VVPLoginFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBaseActivity mActivity;

    private View btnDismiss, btnReturn;

    private View btnLogin, btnRegister, btnForgetPassword;

    private View icAlert;
    private TextView tvAlert;

    private EditText etAccount, etPwd;

    /**
     * Timestamp-suffixed per instance so onDestroy cancels only this fragment's requests.
     */
    private String VOLLEY_TAG;

    /**
     * Only schedules alert hiding; showAlert and onDestroy clear all its pending runnables.
     */
    private Handler mHandler;

    private LoginReceiver mReceiver;

    public static VVPLoginFragment newInstance() {
        VVPLoginFragment frag = new VVPLoginFragment();
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host extends VVPBaseActivity; toasts and the
        // receiver depend on it.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Cancels pending alert hides, in-flight requests and broadcast delivery, in that order,
        // before the base teardown.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_vvp_login" + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_vvp, container, false);
        getViews(view);
        setListeners();
        view.setOnTouchListener(this);
        return view;
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnForgetPassword.setOnClickListener(this);
        // On non-pad devices the dismiss button is hidden instead of wired.
        if (MyApplication.instance.isPad) btnDismiss.setOnClickListener(this);
        else btnDismiss.setVisibility(View.GONE);
        setBtnClickable(true);
    }

    /**
     * Toggles all five buttons together; login disables only btnLogin, but every failure path
     * re-enables all five through this method.
     */
    private void setBtnClickable(boolean clickable) {
        btnReturn.setClickable(clickable);
        btnLogin.setClickable(clickable);
        btnRegister.setClickable(clickable);
        btnForgetPassword.setClickable(clickable);
        btnDismiss.setClickable(clickable);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_login_dismiss_dialog);
        btnReturn = view.findViewById(R.id.btn_login_return_back);
        btnLogin = view.findViewById(R.id.btn_login_login);
        btnRegister = view.findViewById(R.id.btn_login_register);
        btnForgetPassword = view.findViewById(R.id.btn_login_forget_password);

        etAccount = (EditText) view.findViewById(R.id.et_login_account);
        etPwd = (EditText) view.findViewById(R.id.et_login_password);
        icAlert = view.findViewById(R.id.ic_lgoin_account_alert);
        tvAlert = (TextView) view.findViewById(R.id.tv_lgoin_account_alert);
    }

    /**
     * Hides the alert after the alert_dismiss_time integer resource, in milliseconds; always
     * called right after showAlert.
     */
    private void hideAlert() {
        Resources resources = getResources();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                icAlert.setVisibility(View.GONE);
                tvAlert.setVisibility(View.GONE);
            }
        }, resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void showAlert(String text) {
        // Removes an earlier scheduled hide so the new alert stays for the full delay.
        mHandler.removeCallbacksAndMessages(null);

        icAlert.setVisibility(View.VISIBLE);
        tvAlert.setVisibility(View.VISIBLE);

        TextTool.setText(tvAlert, text);
    }

    @Override
    public void onClick(View v) {
        // Taps for which UITool.quickClick() returns true are ignored.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_login_return_back:
                vvpLoginCallback.vvpLoginReturnClick();
                break;
            case R.id.btn_login_dismiss_dialog:
                vvpLoginCallback.vvpLoginDismissClick();
                break;
            case R.id.btn_login_login:
                checkEdit();
                break;
            case R.id.btn_login_register:
                vvpLoginCallback.vvpRegisterClick();
                break;
            case R.id.btn_login_forget_password:
                vvpLoginCallback.vvpForgetPasswordClick();
                break;
            default:
                break;
        }
    }

    /**
     * An empty account and an empty password both show the same 1110 alert; only when both are
     * filled does login run, with the hashed password.
     */
    private void checkEdit() {
        String account = etAccount.getText().toString();
        String pwd = etPwd.getText().toString();

        if (TextUtils.isEmpty(account)) passEmpty();
            // pass check
        else if (TextUtils.isEmpty(pwd)) passEmpty();
        else login(account, VVPMD5.md5(pwd));
    }

    private void passEmpty() {
        showAlert(getResources().getString(R.string.error_text_1110));
        hideAlert();
    }

    /**
     * The parameters are final so the anonymous callback can pass them to parseLogin; pass is
     * already the MD5 hash.
     */
    private void login(final String account, final String pass) {
        if (RequestWorker.networkIsAvailable()) {
            // Only the login button is disabled while the request is in flight.
            btnLogin.setClickable(false);
            RequestWorker.login(VOLLEY_TAG, account, pass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    LoginWorker.parseLogin(response, account, pass, false);
                }

                @Override
                public void onError() {
                    // A request error re-enables every button and shows the activity's network
                    // error toast.
                    setBtnClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        } else {
            // Offline, nothing is disabled and only the toast is shown.
            mActivity.networkErrorToast();
        }
    }

    /**
     * Listens only for the login success and failure actions from the worker.
     */
    private void initReceiver() {
        mReceiver = new LoginReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_login_success");
        mFilter.addAction("action_worker_login_fail");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this receiver does nothing
            // with the intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                if (action.equals("action_worker_login_success")) {

                    // The result defaults to -1; the second and third extras carry the account and
                    // password that are handed on for the kick-member case.
                    int result = intent.getIntExtra("key_worker_data", -1);
                    String account = intent.getStringExtra("key_worker_data_2");
                    String pass = intent.getStringExtra("key_worker_data_3");

                    if (result == 1) {
                        vvpLoginCallback.vvpLoginSuccess();
                    } else if (result == Const.STATUS_KICK_MEMBER) {
                        vvpLoginCallback.vvpLoginKickMember(account, pass);
                        setBtnClickable(true);
                    } else {
                        setBtnClickable(true);
                        showLoginFailToast(result);
                    }
                } else if (action.equals("action_worker_login_fail")) {
                    // A failure broadcast has no code, so -1 selects the generic login_fail alert.
                    showLoginFailToast(-1);
                    setBtnClickable(true);
                }
            }
        }
    }

    /**
     * Despite the name, shows an inline alert rather than a toast: 1110 gets its own text and any
     * other code gets login_fail; the alert then hides itself after the delay.
     */
    private void showLoginFailToast(int result) {
        Resources res = getResources();

        if (result == 1110) {
            showAlert(res.getString(R.string.error_text_1110));
        } else {
            showAlert(res.getString(R.string.login_fail));
        }
        hideAlert();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity);
        return true;
    }

    /**
     * login btn click interface
     */
    public void setVVPLoginCallback(VVPLoginCallback callback) {
        vvpLoginCallback = callback;
    }

    /**
     * Called without null checks from clicks and broadcasts, so it must be set before the view is
     * shown.
     */
    private VVPLoginCallback vvpLoginCallback;

    /**
     * vvpLoginKickMember receives the account and hashed password carried in the broadcast;
     * vvpLoginSuccess is called only for result 1.
     */
    public interface VVPLoginCallback {
        void vvpRegisterClick();

        void vvpLoginReturnClick();

        void vvpLoginDismissClick();

        void vvpForgetPasswordClick();

        void vvpLoginKickMember(String account, String pass);

        void vvpLoginSuccess();
    }
}

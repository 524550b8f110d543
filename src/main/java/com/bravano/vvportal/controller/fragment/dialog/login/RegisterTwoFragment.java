/*
 * Runs the second step of a form that serves both registration and password reset: newInstance
 * stores the account and a type, and the user types a new password twice. On submit, checkEdit
 * validates locally and sends only an MD5 hash of the password through RequestWorker. Type 1 sends
 * a register request whose response goes to LoginWorker.parseLogin; any other type sends
 * forgetPwd, whose response goes to RegisterWorker.parseChange. RegisterTwoReceiver, registered in
 * onCreate and unregistered in onDestroy, then waits for worker broadcasts and either re-enables
 * the submit button or reports success to the host through OnRegisterTwoBtnClickListener.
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
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.bravano.vvportal.worker.uiworker.RegisterWorker;

public class RegisterTwoFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private VVPBaseActivity mActivity;

    private View btnDismiss, btnReturn;

    private TextView tvPadTitle;

    private View icAlert;
    private TextView tvAlert;

    private EditText etPass, etConPass;

    private TextView btnRegisterTwo;

    private String mAccount;

    /**
     * 1 selects registration; any other value selects password reset, both for the texts set in
     * setViews and for the request checkEdit sends.
     */
    private int mType;

    /**
     * Made unique per instance with a timestamp, so onDestroy cancels only this fragment's queued
     * Volley requests.
     */
    private String VOLLEY_TAG;
    private RegisterTwoReceiver mReceiver;
    /**
     * Used only to delay hiding the alert; showAlert and onDestroy clear everything it holds with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler;

    /**
     * The keys "data" and "type" must match the ones onCreate reads back.
     */
    public static RegisterTwoFragment newInstance(String account, int type) {
        RegisterTwoFragment frag = new RegisterTwoFragment();
        Bundle args = new Bundle();
        args.putString("data", account);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDestroy() {
        // Drops pending hide runnables so none runs against views after destruction, then cancels
        // in-flight requests by tag and stops broadcast delivery.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host extends VVPBaseActivity; the toasts and the
        // receiver depend on this reference.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_regist_two" + System.currentTimeMillis();
        mHandler = new Handler();

        // Registered here, before any view exists, so broadcasts are handled for the whole span
        // from onCreate to onDestroy.
        initReceiver();

        // Resets only the pwd/account pair used by register, not mAccount.
        initPassAndAccount();

        Bundle args = getArguments();
        // With no arguments, errorToDismiss runs inside onCreate, so the listener must already be
        // set and onAttach must already have set mActivity.
        if (args != null) {
            mAccount = args.getString("data");
            mType = args.getInt("type");
        } else errorToDismiss();
    }

    /**
     * Shows a retry toast and asks the host to close the form; used both for missing arguments and
     * for an empty account at submit time.
     */
    private void errorToDismiss() {
        mActivity.showToast(R.string.error_to_retry);
        mOnRegisterTwoBtnClickListener.onRegisterTwoDismissClick();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_two, container, false);
        getViews(view);
        setListeners();
        setViews();
        view.setOnTouchListener(this);
        return view;
    }

    private void setViews() {
        // With type 1 only the title changes; with other types the submit button text changes as
        // well.
        if (mType == 1) {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.register_title));
        } else {
            TextTool.setText(tvPadTitle, getResources().getString(R.string.forget_password_title));
            TextTool.setText(btnRegisterTwo, getResources().getString(R.string.forget_password_commit));
        }
    }

    private void setListeners() {
        btnRegisterTwo.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        // Only pads get a working dismiss button; on other devices it is hidden.
        if (MyApplication.instance.isPad) btnDismiss.setOnClickListener(this);
        else btnDismiss.setVisibility(View.GONE);
        btnRegisterTwo.setClickable(true);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_register_two_dismiss_dialog);
        btnReturn = view.findViewById(R.id.btn_register_two_return_back);
        tvPadTitle = (TextView) view.findViewById(R.id.tv_register_two_title);
        icAlert = view.findViewById(R.id.ic_register_two_alert);
        tvAlert = (TextView) view.findViewById(R.id.tv_register_two_alert);
        etPass = (EditText) view.findViewById(R.id.et_register_password);
        etConPass = (EditText) view.findViewById(R.id.et_register_confirm_password);
        btnRegisterTwo = (TextView) view.findViewById(R.id.btn_register_register_two);
    }

    /**
     * Schedules the alert icon and text to hide after the alert_dismiss_time integer resource, in
     * milliseconds; callers call it right after showAlert.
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
        // Cancels any earlier scheduled hide, so a new alert gets the full delay instead of
        // vanishing early.
        mHandler.removeCallbacksAndMessages(null);

        icAlert.setVisibility(View.VISIBLE);
        tvAlert.setVisibility(View.VISIBLE);

        TextTool.setText(tvAlert, text);
    }

    @Override
    public void onClick(View v) {
        // Taps for which UITool.quickClick() returns true are dropped.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_two_return_back:
                mOnRegisterTwoBtnClickListener.onRegisterTwoReturnClick();
                break;
            case R.id.btn_register_two_dismiss_dialog:
                mOnRegisterTwoBtnClickListener.onRegisterTwoDismissClick();
                break;
            case R.id.btn_register_register_two:
                checkEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty account, then empty password or one
     * rejected by TextTool.checkPassword, then a mismatch. For example, "abc123" and "abc124"
     * reach passNotSame, while equal valid values reach the network step.
     */
    private void checkEdit() {
        String pass = etPass.getText().toString();
        String conPass = etConPass.getText().toString();

        if (TextUtils.isEmpty(mAccount)) errorToDismiss();
            // pass check
        else if (TextUtils.isEmpty(pass) || !TextTool.checkPassword(pass)) passError();
            // password confirm check
        else if (!conPass.equals(pass)) passNotSame();
        else {
            // The plain password never leaves this method; both requests get VVPMD5.md5(pass).
            if (mType == 1) register(VVPMD5.md5(pass), mAccount);
            else forgetPwd(VVPMD5.md5(pass), mAccount);
        }
    }

    /**
     * Disables submit until onError or a receiver broadcast re-enables it; when offline it shows a
     * toast and leaves the button clickable.
     */
    private void forgetPwd(String pass, String account) {
        if (RequestWorker.networkIsAvailable()) {
            btnRegisterTwo.setClickable(false);
            RequestWorker.forgetPwd(VOLLEY_TAG, account, pass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    RegisterWorker.parseChange(43, response);
                }

                @Override
                public void onError() {
                    setBtnRegisterDef();
                }
            });
        } else {
            mActivity.showToast(R.string.error_text_net_error);
        }
    }

    /**
     * Hold the hashed password and account of the current register request so its response
     * callback can hand them to parseLogin; reset to empty strings in onCreate and when offline.
     */
    private String pwd, account;

    private void register(String pass, String accountVar) {
        if (RequestWorker.networkIsAvailable()) {
            btnRegisterTwo.setClickable(false);
            // Stored before the request goes out, because the anonymous callback reads these
            // fields rather than the parameters.
            pwd = pass; account = accountVar;
            RequestWorker.register(VOLLEY_TAG, account, pass, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // Passes true as the last argument, while the login screen passes false for
                    // the same parser.
                    LoginWorker.parseLogin(response, account, pwd, true);
                }

                @Override
                public void onError() {
                    setBtnRegisterDef();
                }
            });
        } else {
            mActivity.showToast(R.string.error_text_net_error);
            initPassAndAccount();
        }
    }

    private void initPassAndAccount() {
        pwd = ""; account = "";
    }

    /**
     * Re-enables only the submit button, which forgetPwd and register disable.
     */
    private void setBtnRegisterDef() {
        btnRegisterTwo.setClickable(true);
    }

    /**
     * Shows a mismatch alert and schedules it to hide.
     */
    private void passNotSame() {
        showAlert(getResources().getString(R.string.error_text_1120));
        hideAlert();
    }

    /**
     * Shows a bad-password alert and schedules it to hide.
     */
    private void passError() {
        showAlert(getResources().getString(R.string.error_text_1107));
        hideAlert();
    }

    /**
     * Any touch on the root view hides the keyboard; returning true consumes the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity);
        return true;
    }

    class RegisterTwoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this receiver handles
            // nothing for the intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                // Defaults to -1, so an intent without the flag is ignored by the success branch.
                int flag = intent.getIntExtra("key_worker_flag", -1);
                if (action.equals("action_worker_register_two_success")) {

                    // 43 is the flag passed to parseChange by forgetPwd
                    if (flag == 43) {
                        int result = intent.getIntExtra("key_worker_data", -1);

                        // 1 means the change succeeded; any other code shows a toast and
                        // re-enables submit so the user can retry.
                        if (result == 1) {
                            mOnRegisterTwoBtnClickListener.onRegisterTwoChangeSuccess(mType);
                        } else {
                            showChangeFailToast(result);
                            setBtnRegisterDef();
                        }
                    }

                } else if (action.equals("action_worker_register_two_fail")) {

                    // A failure broadcast carries no code here; it only lets the user submit
                    // again.
                    setBtnRegisterDef();

                } else if ((action.equals("action_worker_login_success"))) {

                    // This branch does not check the flag, so it handles any login-success
                    // broadcast the worker sends while this fragment is registered.
                    int result = intent.getIntExtra("key_worker_data", -1);

                    if (result == 1) {
                        mOnRegisterTwoBtnClickListener.onRegisterTwoRegisterSuccess();
                    } else {
                        showRegisterFailToast(result);
                        setBtnRegisterDef();
                    }
                }
            }
        }
    }

    /**
     * Maps 1104, 1120 and 1107 to the strings with the same numbers; 1124 and every other code,
     * including the -1 default, show error_text_1124.
     */
    private void showChangeFailToast(int result) {
        if (result == 1104) {
            mActivity.showToast(R.string.error_text_1104);
        } else if (result == 1120) {
            mActivity.showToast(R.string.error_text_1120);
        } else if (result == 1107) {
            mActivity.showToast(R.string.error_text_1107);
        } else if (result == 1124){
            mActivity.showToast(R.string.error_text_1124);
        } else {
            mActivity.showToast(R.string.error_text_1124);
        }
    }

    /**
     * Same mapping as showChangeFailToast for 1104, 1120 and 1107; any other code, for example -1,
     * shows error_text_1122.
     */
    private void showRegisterFailToast(int result) {
        if (result == 1104) {
            mActivity.showToast(R.string.error_text_1104);
        } else if (result == 1120) {
            mActivity.showToast(R.string.error_text_1120);
        } else if (result == 1107) {
            mActivity.showToast(R.string.error_text_1107);
        } else {
            mActivity.showToast(R.string.error_text_1122);
        }
    }

    /**
     * Listens for three actions: the two register-two outcomes and login success, which the
     * register path produces.
     */
    private void initReceiver() {
        mReceiver = new RegisterTwoReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_register_two_success");
        mFilter.addAction("action_worker_register_two_fail");
        mFilter.addAction("action_worker_login_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * login register two btn click interface
     */
    public void setOnRegisterTwoBtnClickListener(OnRegisterTwoBtnClickListener mListener) {
        mOnRegisterTwoBtnClickListener = mListener;
    }

    /**
     * Must be set before onCreate can call errorToDismiss and before any click or broadcast
     * arrives, since every use calls it without a null check.
     */
    private OnRegisterTwoBtnClickListener mOnRegisterTwoBtnClickListener;

    public interface OnRegisterTwoBtnClickListener  {
        void onRegisterTwoDismissClick();

        void onRegisterTwoReturnClick();

        void onRegisterTwoRegisterSuccess();

        /**
         * Receives mType so the host can tell a completed registration from a completed password
         * reset.
         */
        void onRegisterTwoChangeSuccess(int type);
    }
}

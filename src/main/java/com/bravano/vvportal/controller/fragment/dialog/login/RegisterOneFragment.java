/*
 * Drives the phone-and-SMS-code step through three network calls: getCode, verify and bindPhone.
 * Each one sends a request tagged with VOLLEY_TAG and passes the raw response to RegisterWorker
 * with a flag. RegisterWorker's answer comes back as a local broadcast to RegisterOneReceiver,
 * which handleResult routes by that flag. The outcome then goes to the listener set by
 * LoginDialog. mHandler runs the alert-hide and code-countdown runnables on the thread that
 * created the fragment. onDestroy removes both runnables, cancels the tagged requests and
 * unregisters the receiver.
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
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.RegisterWorker;

/**
 * First step of the register flow inside LoginDialog: the phone number and the SMS code. It serves
 * three types: 1 register a new account, 2 reset a forgotten password, 3 bind a phone number to a
 * QQ login that has none. For types 1 and 2 a verified code hands the phone number on to
 * RegisterTwoFragment (through LoginDialog); for type 3 the phone is bound right here.
 */
public class RegisterOneFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Seconds before another code may be requested.
     */
    private static final int CODE_WAIT_SECONDS = 60;

    // RegisterWorker flags: 40 code request, 41 code check, 45 phone binding
    private static final int FLAG_GET_CODE = 40;
    private static final int FLAG_VERIFY = 41;
    private static final int FLAG_BIND_PN = 45;

    /**
     * Set in onAttach, which runs before onCreate, so errorToDismiss can already toast through it.
     */
    private VVPBaseActivity mActivity;

    private View btnDismiss, btnReturn;

    private TextView tvPadTitle;

    private View icAlert;
    private TextView tvAlert;

    private EditText etPhone, etCode;

    private TextView btnGetCode, btnNext;

    /**
     * The QQ member to bind a phone to (type 3 only).
     */
    private Member mThirdMember;

    /**
     * Read from the "type" argument, where 0 means the argument was missing. setViews shows the
     * binding titles for anything other than 1 or 2.
     */
    private int mType;

    /**
     * The phone number the last code check or binding was sent for. It is what the next step
     * gets, even if the field was edited meanwhile.
     */
    private String mPhone;

    /**
     * 0 means no countdown is running and the code button is enabled. Otherwise it counts down
     * from CODE_WAIT_SECONDS, one step per countdownRunnable tick.
     */
    private int codeSecondsLeft;

    /**
     * A tag shared by all of this instance's requests, so onDestroy can cancel exactly those.
     */
    private String VOLLEY_TAG;
    private RegisterOneReceiver mReceiver;
    /**
     * Created in onCreate with no looper argument, so it posts to the thread that ran onCreate.
     */
    private Handler mHandler;

    private final Runnable hideAlertRunnable = new Runnable() {
        @Override
        public void run() {
            icAlert.setVisibility(View.GONE);
            tvAlert.setVisibility(View.GONE);
        }
    };

    /**
     * Ticks once a second and reposts itself only while seconds remain. From 60 it shows 59, 58
     * and so on. At 0, setCodeBtnText restores the "get code" label and makes the button clickable
     * again.
     */
    private final Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            codeSecondsLeft--;
            setCodeBtnText();
            if (codeSecondsLeft > 0) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The "data" and "type" keys written here are the ones onCreate reads back.
     */
    public static RegisterOneFragment newInstance(Member thirdLoginMember, int registerType) {
        RegisterOneFragment frag = new RegisterOneFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", thirdLoginMember);
        args.putInt("type", registerType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDestroy() {
        // Dropping the posted runnables and cancelling the tagged requests stops them from
        // touching views or the listener after the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp keeps the tag apart from tags of instances created at a different
        // millisecond, so cancelAll in onDestroy does not reach their requests.
        VOLLEY_TAG = "frag_regist_one" + System.currentTimeMillis();
        mHandler = new Handler();

        // Registered before any request can be sent, so no broadcast answer arrives without a
        // receiver.
        initReceiver();

        Bundle args = getArguments();
        if (args != null) {
            mThirdMember = (Member) args.getSerializable("data");
            mType = args.getInt("type");
        }

        if (savedInstanceState != null) {
            // Only the phone number survives recreation; the countdown and the alert state start
            // over.
            mPhone = savedInstanceState.getString("phone");
        }

        // Binding needs the QQ member, and every type needs to be known.
        if (args == null || (mType == 3 && mThirdMember == null)) {
            errorToDismiss();
        }
    }

    /**
     * Reports a dismiss for the current type, so LoginDialog closes this step instead of showing a
     * page that cannot work.
     */
    private void errorToDismiss() {
        mActivity.showToast(R.string.error_to_retry);
        mOnRegisterOneBtnClickListener.onRegisterOneDismissClick(mType);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_one, container, false);
        getViews(view);
        setListeners();
        setViews();
        // The root view takes every touch on empty space. onTouch hides the keyboard and consumes
        // the event.
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("phone", mPhone);
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_register_one_dismiss_dialog);
        btnReturn = view.findViewById(R.id.btn_register_one_return_back);
        tvPadTitle = (TextView) view.findViewById(R.id.tv_register_one_title);
        icAlert = view.findViewById(R.id.ic_register_one_alert);
        tvAlert = (TextView) view.findViewById(R.id.tv_register_one_alert);
        etPhone = (EditText) view.findViewById(R.id.et_register_phone);
        etCode = (EditText) view.findViewById(R.id.et_register_code);
        btnGetCode = (TextView) view.findViewById(R.id.btn_register_get_code);
        btnNext = (TextView) view.findViewById(R.id.btn_register_register_one);
    }

    private void setListeners() {
        btnNext.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        // The dismiss button is live only on a pad layout; on other devices it is hidden.
        if (MyApplication.instance.isPad) btnDismiss.setOnClickListener(this);
        else btnDismiss.setVisibility(View.GONE);
        btnNext.setClickable(true);
    }

    private void setViews() {
        Resources res = getResources();
        if (mType == 1) {
            TextTool.setText(tvPadTitle, res.getString(R.string.register_title));
        } else if (mType == 2) {
            TextTool.setText(tvPadTitle, res.getString(R.string.forget_password_title));
        } else {
            TextTool.setText(tvPadTitle, res.getString(R.string.register_one_bind_title));
            TextTool.setText(btnNext, res.getString(R.string.register_one_bind_commit));
        }
        // codeSecondsLeft is 0 on a fresh instance, so this shows the "get code" label with the
        // button enabled.
        setCodeBtnText();
    }

    private void hideAlert() {
        // Hides the alert after the alert_dismiss_time integer resource has passed, counted in
        // milliseconds by postDelayed.
        mHandler.postDelayed(hideAlertRunnable, getResources().getInteger(R.integer.alert_dismiss_time));
    }

    private void showAlert(String text) {
        // Only the pending hide is dropped; a running code countdown goes on.
        mHandler.removeCallbacks(hideAlertRunnable);

        icAlert.setVisibility(View.VISIBLE);
        tvAlert.setVisibility(View.VISIBLE);

        TextTool.setText(tvAlert, text);
    }

    /**
     * The pending hide is cancelled before the new one is posted, so every alert stays up for the
     * full time.
     */
    private void alert(int resId) {
        showAlert(getResources().getString(resId));
        hideAlert();
    }

    @Override
    public void onClick(View v) {
        // A tap for which UITool.quickClick returns true is dropped.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_one_return_back:
                mOnRegisterOneBtnClickListener.onRegisterOneReturnClick(mType);
                break;
            case R.id.btn_register_one_dismiss_dialog:
                mOnRegisterOneBtnClickListener.onRegisterOneDismissClick(mType);
                break;
            case R.id.btn_register_get_code:
                getCode();
                break;
            case R.id.btn_register_register_one:
                checkEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server to send an SMS code. The code action is the register type: 1 register,
     * 2 change password, 3 bind phone.
     */
    private void getCode() {
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            alert(R.string.register_one_phone_empty);
        } else if (RequestWorker.networkIsAvailable()) {
            // Disabled until an outcome arrives. onError, a fail broadcast and a non-1 result
            // re-enable it. A result of 1 starts the countdown, which keeps it disabled.
            btnGetCode.setClickable(false);
            // mType goes along as the code action, so the server sends the code for the matching
            // flow.
            RequestWorker.getCode(VOLLEY_TAG, phone, mType, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The result is not handled here. RegisterWorker broadcasts it back tagged
                    // with FLAG_GET_CODE.
                    RegisterWorker.parseGetCode(FLAG_GET_CODE, response);
                }

                @Override
                public void onError() {
                    btnGetCode.setClickable(true);
                    mActivity.networkErrorToast();
                }
            });
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void checkEdit() {
        String phone = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();

        // The phone is checked first, then the code. Type 3 binds directly, while types 1 and 2
        // only verify the code.
        if (TextUtils.isEmpty(phone)) alert(R.string.register_one_phone_empty);
        else if (TextUtils.isEmpty(code)) alert(R.string.register_one_code_empty);
        else if (mType == 3) bindPhone(phone, code);
        else verify(phone, code);
    }

    private void verify(String phone, String code) {
        if (RequestWorker.networkIsAvailable()) {
            // Blocks repeated submits. setBtnNextDef re-enables the button on every outcome path
            // of this request.
            btnNext.setClickable(false);
            // Stored before sending, so a later success reports the number that was checked, not
            // what the field holds now.
            mPhone = phone;
            RequestWorker.verify(VOLLEY_TAG, phone, code, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    RegisterWorker.parseVerify(FLAG_VERIFY, response);
                }

                @Override
                public void onError() {
                    setBtnNextDef();
                    mActivity.networkErrorToast();
                }
            });
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void bindPhone(final String phone, String code) {
        if (RequestWorker.networkIsAvailable()) {
            btnNext.setClickable(false);
            mPhone = phone;
            // The QQ member's id is sent as a string together with the phone and code.
            RequestWorker.bindPN(VOLLEY_TAG, phone, code, String.valueOf(mThirdMember.id), new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The phone number is passed so RegisterWorker can attach it to the QQ member.
                    RegisterWorker.parseBindPN(FLAG_BIND_PN, mThirdMember, phone, response);
                }

                @Override
                public void onError() {
                    setBtnNextDef();
                    mActivity.networkErrorToast();
                }
            });
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void setBtnNextDef() {
        btnNext.setClickable(true);
    }

    private void startCodeCountDown() {
        // Drops any running tick first, so two chains never count down at twice the speed.
        mHandler.removeCallbacks(countDownRunnable);
        codeSecondsLeft = CODE_WAIT_SECONDS;
        setCodeBtnText();
        // The label already shows 60; the first decrement happens a second later.
        mHandler.postDelayed(countDownRunnable, 1000);
    }

    /**
     * While the countdown runs the button shows the seconds left and does not react.
     */
    private void setCodeBtnText() {
        // With 42 seconds left the button reads the register_one_code_wait text formatted with 42
        // and ignores taps.
        Resources res = getResources();
        if (codeSecondsLeft > 0) {
            TextTool.setText(btnGetCode, res.getString(R.string.register_one_code_wait, codeSecondsLeft));
            btnGetCode.setClickable(false);
        } else {
            TextTool.setText(btnGetCode, res.getString(R.string.register_one_get_code));
            btnGetCode.setClickable(true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the page background closes the soft keyboard.
        UITool.hideInput(mActivity);
        return true;
    }

    class RegisterOneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this intent is not handled in this pass.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                // -1 matches no flag, so handleResult ignores it, and a fail broadcast with it
                // re-enables the next button.
                int flag = intent.getIntExtra("key_worker_flag", -1);
                if (action.equals("action_worker_register_one_success")) {
                    // RegisterWorker sends the parsed status as data whatever it is; only 1 is a
                    // success, anything else is the server's error code.
                    int result = intent.getIntExtra("key_worker_data", -1);
                    handleResult(flag, result);
                } else if (action.equals("action_worker_register_one_fail")) {
                    // A failed code request only needs the code button restored. Any other flag
                    // restores the next button.
                    if (flag == FLAG_GET_CODE) {
                        setCodeBtnText();
                    } else {
                        setBtnNextDef();
                    }
                    mActivity.showToast(R.string.error_to_retry);
                }
            }
        }
    }

    /**
     * Routes an answer by the flag of the request it belongs to. Only a result of 1 moves the flow
     * on; any other value becomes an alert through showFailAlert.
     */
    private void handleResult(int flag, int result) {
        switch (flag) {
            case FLAG_GET_CODE:
                if (result == 1) {
                    startCodeCountDown();
                    mActivity.showToast(R.string.register_one_code_sent);
                } else {
                    setCodeBtnText();
                    showFailAlert(result, R.string.register_one_code_send_fail);
                }
                break;
            case FLAG_VERIFY:
                // The next button is re-enabled before branching, so it is usable again on both
                // success and failure.
                setBtnNextDef();
                if (result == 1) {
                    mOnRegisterOneBtnClickListener.registerOneVerifyCodeSuccess(mPhone, mType);
                } else {
                    showFailAlert(result, R.string.register_one_code_error);
                }
                break;
            case FLAG_BIND_PN:
                setBtnNextDef();
                if (result == 1) {
                    mOnRegisterOneBtnClickListener.onThirdLoginBindPnSuccess(mType);
                } else {
                    showFailAlert(result, R.string.register_one_bind_fail);
                }
                break;
            default:
                break;
        }
    }

    private void showFailAlert(int result, int defResId) {
        // 1104: the account is already registered or not valid.
        if (result == 1104) {
            alert(R.string.error_text_1104);
        } else {
            alert(defResId);
        }
    }

    private void initReceiver() {
        mReceiver = new RegisterOneReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_register_one_success");
        mFilter.addAction("action_worker_register_one_fail");

        // Listens only for the two RegisterWorker actions matched in onReceive.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * login register one btn click interface; set again by LoginDialog after recreation
     */
    public void setOnRegisterOneBtnClickListener(OnRegisterOneBtnClickListener mListener) {
        // Every click path and errorToDismiss call this listener, so it must be set before the
        // user can act.
        mOnRegisterOneBtnClickListener = mListener;
    }

    private OnRegisterOneBtnClickListener mOnRegisterOneBtnClickListener;

    public interface OnRegisterOneBtnClickListener {
        /**
         * The SMS code was accepted (types 1 and 2); the flow goes on with the phone number.
         */
        void registerOneVerifyCodeSuccess(String pn, int type);

        void onRegisterOneReturnClick(int type);

        void onRegisterOneDismissClick(int type);

        /**
         * The phone number was bound to the QQ login (type 3), which is now complete.
         */
        void onThirdLoginBindPnSuccess(int type);
    }
}

/*
 * Shows a dialog where the user types the old password, a new one and a confirmation, checks them
 * on the device, then sends MD5 hashes of the old and new passwords in a modify request for the
 * current member's account. The request callback only hands the response to
 * RegisterWorker.parseChange with the flag 44, and the outcome comes back through local broadcasts
 * that ModifyPassReceiver filters by that same flag. The receiver and Handler are created in
 * onCreate and torn down in onDestroy, so they live for the whole fragment, not just its view. The
 * commit button's clickable state acts as an in-flight guard between the click and the broadcast
 * result.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.RegisterWorker;

public class ModifyPasswordFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    private EditText etOld, etNew, etNewConfirm;
    private View btnCommit;
    private View btnDismiss, btnReturn;
    /**
     * Each alert icon view also serves as the Handler token for its own hide timer, so the two
     * alerts' timers can be cancelled separately.
     */
    private View icModAlert, icNewAlert;
    private TextView tvModAlert, tvNewAlert;
    private Handler mHandler;
    private OnModifyPasswordBtnClickListener mOnModifyPasswordBtnClickListener;
    private ModifyPassReceiver mReceiver;
    private VVPShelfBaseActivity mActivity;
    /**
     * The timestamp suffix makes the tag unique per instance, so cancelAll in onDestroy drops only
     * this dialog's pending requests.
     */
    private String VOLLEY_TAG;

    public static ModifyPasswordFragment newInstance() {

        return new ModifyPasswordFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPShelfBaseActivity; any other activity makes this cast throw
        // ClassCastException. The reference is later used for toasts, hiding the keyboard and
        // delayed broadcasts.
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending hide runnable, so none runs against the views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_mod_password" + System.currentTimeMillis();
        mHandler = new Handler();
        // Registered here rather than in onCreateView, so results still arrive while the view is
        // being recreated.
        initReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) {
            DialogTool.initDialogStyle(getDialog(), false);
        }
        View view = inflater.inflate(R.layout.dialog_modify_password, container, false);
        getViews(view);
        setListeners();
        view.setOnTouchListener(this);
        return view;
    }

    private void setListeners() {
        btnCommit.setOnClickListener(this);
        // The dismiss and return buttons are only looked up on a pad, so on other devices these
        // fields stay null and must stay behind the same flag.
        if (MyApplication.instance.isPad) {
            btnDismiss.setOnClickListener(this);
            btnReturn.setOnClickListener(this);
        }
        // The button is made clickable again each time the view is built, so a fresh view never
        // starts in the disabled in-flight state.
        btnCommit.setClickable(true);
    }

    private void getViews(View view) {
        etOld = (EditText) view.findViewById(R.id.et_modify_old_password);
        etNew = (EditText) view.findViewById(R.id.et_modify_password_password);
        etNewConfirm = (EditText) view.findViewById(R.id.et_modify_password_confirm_password);
        icModAlert = view.findViewById(R.id.ic_mod_alert);
        tvModAlert = (TextView) view.findViewById(R.id.tv_mod_alert);
        icNewAlert = view.findViewById(R.id.ic_new_alert);
        tvNewAlert = (TextView) view.findViewById(R.id.tv_new_alert);
        btnCommit = view.findViewById(R.id.btn_modify_password_commit);
        if (MyApplication.instance.isPad) {
            btnDismiss = view.findViewById(R.id.btn_modify_password_dismiss_dialog);
            btnReturn = view.findViewById(R.id.btn_modify_password_return_back);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.instance.isPad) {
            DialogTool.setLoginDialogSize(getDialog(), getResources(), 1);
        }
    }

    private void showModAlert(String text) {
        // Cancels a hide timer left by an earlier error, so a new message is not hidden early by
        // the old timer.
        mHandler.removeCallbacksAndMessages(icModAlert);
        icModAlert.setVisibility(View.VISIBLE);
        tvModAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvModAlert, text);
    }

    private void showNewAlert(String text) {
        mHandler.removeCallbacksAndMessages(icNewAlert);
        icNewAlert.setVisibility(View.VISIBLE);
        tvNewAlert.setVisibility(View.VISIBLE);
        TextTool.setText(tvNewAlert, text);
    }

    private void hideModAlert() {
        //timer to hide error msg
        Resources resources = getResources();
        // The delay is the alert_dismiss_time integer resource in milliseconds, added to uptime.
        // The token ties this runnable to icModAlert, so the next showModAlert can cancel it.
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                icModAlert.setVisibility(View.GONE);
                tvModAlert.setVisibility(View.GONE);
            }
        }, icModAlert, SystemClock.uptimeMillis() + resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void hideNewAlert() {
        //timer to hide error msg
        Resources resources = getResources();
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                icNewAlert.setVisibility(View.GONE);
                tvNewAlert.setVisibility(View.GONE);
            }
        }, icNewAlert, SystemClock.uptimeMillis() + resources.getInteger(R.integer.alert_dismiss_time));
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks, as judged by UITool.quickClick, are dropped before any branch runs.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_modify_password_dismiss_dialog:
            case R.id.btn_modify_password_return_back:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_modify_password_commit:
                // The keyboard is hidden before validation, so an alert or toast is not covered by
                // it.
                UITool.hideInput(mActivity);
                checkPass();
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure, each showing its own alert. For
     * example, old "abc123" and new "abc123" that both pass the format check stop at the
     * same-as-old alert, and the confirmation is never compared.
     */
    private void checkPass() {
        String old, pwd, pwdConfirm;
        old = etOld.getText().toString();
        pwd = etNew.getText().toString();
        pwdConfirm = etNewConfirm.getText().toString();
        if (TextUtils.isEmpty(old) || !TextTool.checkPassword(old)) {
            oldError();
            return;
        }
        if (TextUtils.isEmpty(pwd) || !TextTool.checkPassword(pwd)) {
            newError();
            return;
        }
        if (TextUtils.equals(pwd, old)) {
            passSameTheOld();
            return;
        }
        if (!TextUtils.equals(pwd, pwdConfirm)) {
            passNotSame();
            return;
        }
        // Only MD5 hashes leave this method; the plain text stays in the EditTexts.
        change(VVPMD5.md5(old), VVPMD5.md5(pwd));
    }

    private void change(String oldPass, String newPass) {
        // When offline, only a toast is shown and the button stays clickable, so the user can
        // retry.
        if (RequestWorker.networkIsAvailable()) {
            // Disabled until a result arrives. setCommitDef re-enables it on a network error, a
            // fail broadcast, or a non-success result.
            btnCommit.setClickable(false);
            RequestWorker.modifyPass(VOLLEY_TAG, MyApplication.instance.member.account, oldPass, newPass,
                    new VVPRequestCallback() {
                        @Override
                        public void onResponse(String response) {
                            // The 44 passed here is the flag the receiver checks, which ties the
                            // broadcast back to this request.
                            RegisterWorker.parseChange(44, response);
                        }

                        @Override
                        public void onError() {
                            setCommitDef();
                        }
                    });
        } else {
            mActivity.showToast(R.string.error_text_net_error);
        }
    }

    private void setCommitDef() {
        btnCommit.setClickable(true);
    }

    private void passNotSame() {
        showNewAlert(getResources().getString(R.string.error_text_1120));
        hideNewAlert();
    }

    private void passSameTheOld() {
        showNewAlert(getResources().getString(R.string.error_text_pwd_is_same_as_old));
        hideNewAlert();
    }

    private void newError() {
        showNewAlert(getResources().getString(R.string.error_text_1107));
        hideNewAlert();
    }

    private void oldError() {
        showModAlert(getResources().getString(R.string.error_text_1107));
        hideModAlert();
    }

    public void setOnModifyPasswordBtnClickListener(OnModifyPasswordBtnClickListener mListener) {
        mOnModifyPasswordBtnClickListener = mListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the dialog background dismiss the keyboard. Returning true consumes them, so
        // they go no further.
        UITool.hideInput(mActivity);
        return true;
    }

    class ModifyPassReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, the intent is left to that call and
            // nothing else runs here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            String action = intent.getAction();
            // A missing flag yields -1, which never matches 44, so broadcasts from other worker
            // calls are ignored.
            int flag = intent.getIntExtra("key_worker_flag", -1);
            if (action.equals("action_worker_register_modify_pass_success")) {
                if (flag == 44) {
                    int result = intent.getIntExtra("key_worker_data", -1);
                    // Result 1 shows a toast, closes the dialog and notifies the listener set
                    // through setOnModifyPasswordBtnClickListener.
                    if (result == 1) {
                        mActivity.showToast(R.string.error_text_1123);
                        dismissAllowingStateLoss();
                        mOnModifyPasswordBtnClickListener.onModifyPasswordSuccess();
                    } else if (result == Const.STATUS_BEEN_KICKED) {
                        dismissAllowingStateLoss();
                        showModifyFailToast(result);
                    } else {
                        showModifyFailToast(result);
                        setCommitDef();
                    }
                }
            } else if (action.equals("action_worker_register_modify_pass_fail")) {
                // A fail broadcast only re-enables the button and shows nothing.
                if (flag == 44) {
                    setCommitDef();
                }
            }
        }
    }

    private void initReceiver() {
        mReceiver = new ModifyPassReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_register_modify_pass_success");
        mFilter.addAction("action_worker_register_modify_pass_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void showModifyFailToast(int result) {
        // Known result codes map to the string resources of matching name. 1101 instead shows the
        // inline alert under the old-password field, and any unlisted code falls back to the same
        // message as 1124.
        if (result == 1104) {
            mActivity.showToast(R.string.error_text_1104);
        } else if (result == 1120) {
            mActivity.showToast(R.string.error_text_1120);
        } else if (result == 1107) {
            mActivity.showToast(R.string.error_text_1107);
        } else if (result == 1124) {
            mActivity.showToast(R.string.error_text_1124);
        } else if (result == 1101) {
            oldError();
        } else {
            mActivity.showToast(R.string.error_text_1124);
        }
    }

    /**
     * Called once, after a successful change, once the dialog has been dismissed.
     */
    public interface OnModifyPasswordBtnClickListener {
        void onModifyPasswordSuccess();
    }
}

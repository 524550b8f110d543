/*
 * Shows a generic alert whose title, message and up to two buttons come from the fragment
 * arguments, each shown only when its text is non-empty. Callers set button listeners and,
 * optionally, a set of account fields, which the fragment keeps in its saved state across
 * recreation. On a button tap the account fields are attached to the tapped view as tags, and the
 * matching listener receives the alert's tag string and that view. The dialog then dismisses
 * itself. Listeners are plain fields, not arguments, so a recreated instance has none until they
 * are set again.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;

/**
 * 没什么功能的普通提示框
 * 成功登陆后收到的提示框应该是业务性的 在业务fragment中维护
 */
public class VVPAlertDialog extends VVPBaseDialogFragment implements View.OnClickListener {

    /**
     * The first seven keys are argument keys written by newInstance; the last four are saved-state
     * keys written by saveFields.
     */
    private static final String KEY_POS = "pos";
    private static final String KEY_NEG = "neg";
    private static final String KEY_MSG = "msg";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CANCELABLE_OUTSIDE = "cancelable_outside";
    private static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_TAG = "tag";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_LOGIN_TOKEN = "login_token";

    private TextView btnPos, btnNeg;
    private TextView tvTitle, tvMessage;
    private View breakLine, btnDivider;

    private String posText;
    private String negText;
    private String titleText;
    private String msgText;
    /**
     * Caller-chosen string passed back to both listener methods, so a listener can tell alerts
     * apart.
     */
    private String tag;
    private boolean cancelableOutside;
    private boolean cancelable;
    /**
     * These four are filled only by setReleaseDeviceFields or by restoring saved state, never from
     * the arguments.
     */
    private String acc;
    private String pass;
    private int userType;
    private String loginToken;

    /**
     * Kept apart, so each button may have its own listener; a missing listener simply means that
     * button just dismisses.
     */
    private OnAlertBtnClickListener mPosBtnListener;
    private OnAlertBtnClickListener mNegBtnListener;

    public interface OnAlertBtnClickListener {
        void onAlertNegClick(String tag, View view);

        void onAlertPosClick(String tag, View view);
    }

    /**
     * Only texts and flags go into the bundle; listeners and account fields must be set on the
     * returned instance afterwards.
     */
    public static VVPAlertDialog newInstance(String tag, String posText, String negText, String msg, String title, boolean cancelableOutside, boolean cancelable) {
        VVPAlertDialog frag = new VVPAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_POS, posText);
        args.putString(KEY_MSG, msg);
        args.putString(KEY_NEG, negText);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_CANCELABLE_OUTSIDE, cancelableOutside);
        args.putBoolean(KEY_CANCELABLE, cancelable);
        args.putString(KEY_TAG, tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is restored before the arguments are read, and the arguments hold no account
        // keys, so neither source overwrites the other.
        restoreFields(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            posText = args.getString(KEY_POS);
            negText = args.getString(KEY_NEG);
            titleText = args.getString(KEY_TITLE);
            msgText = args.getString(KEY_MSG);
            tag = args.getString(KEY_TAG);
            cancelableOutside = args.getBoolean(KEY_CANCELABLE_OUTSIDE);
            cancelable = args.getBoolean(KEY_CANCELABLE);
        }
    }

    private void restoreFields(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            acc = savedInstanceState.getString(KEY_ACCOUNT);
            pass = savedInstanceState.getString(KEY_PASSWORD);
            userType = savedInstanceState.getInt(KEY_USER_TYPE);
            loginToken = savedInstanceState.getString(KEY_LOGIN_TOKEN);
        }
    }

    private void saveFields(Bundle outState) {
        outState.putString(KEY_ACCOUNT, acc);
        outState.putString(KEY_PASSWORD, pass);
        outState.putInt(KEY_USER_TYPE, userType);
        outState.putString(KEY_LOGIN_TOKEN, loginToken);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveFields(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        DialogTool.initDialogStyle(dialog, cancelableOutside);
        // DialogFragment.setCancelable(false) stops the back key and outside touches from
        // cancelling the dialog, independent of the outside-touch style set just above.
        setCancelable(cancelable);
        View v = inflater.inflate(R.layout.dialog_alert, container, false);
        getViews(v);
        // The public setters dereference the view fields, so calling setPosBtn, setNegBtn,
        // setTitle or setMsg before onCreateView throws NullPointerException.
        setViews();
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void setViews() {
        setPosBtn(posText);
        setNegBtn(negText);
        setMsg(msgText);
        setTitle(titleText);
    }

    private void getViews(View v) {
        btnPos = (TextView) v.findViewById(R.id.alert_dialog_btn_pos);
        btnNeg = (TextView) v.findViewById(R.id.alert_dialog_btn_neg);
        tvTitle = (TextView) v.findViewById(R.id.tv_alert_dialog_title);
        tvMessage = (TextView) v.findViewById(R.id.tv_alert_dialog_message);
        breakLine = v.findViewById(R.id.alert_dialog_bl);
        btnDivider = v.findViewById(R.id.alert_dialog_btn_divider);
        btnNeg.setOnClickListener(this);
        btnPos.setOnClickListener(this);
    }

    public void setPosBtnListener(OnAlertBtnClickListener posBtnListener) {
        this.mPosBtnListener = posBtnListener;
    }

    public void setNegBtnListener(OnAlertBtnClickListener negBtnListener) {
        this.mNegBtnListener = negBtnListener;
    }

    public void setPosBtn(String text) {
        // Null or empty text leaves the button and its separator line untouched; the same rule
        // holds in setNegBtn and setTitle.
        if (!TextUtils.isEmpty(text)) {
            TextTool.setText(btnPos, text);
            btnPos.setVisibility(View.VISIBLE);
            breakLine.setVisibility(View.VISIBLE);
        }
    }

    public void setNegBtn(String text) {
        if (!TextUtils.isEmpty(text)) {
            TextTool.setText(btnNeg, text);
            btnNeg.setVisibility(View.VISIBLE);
            btnDivider.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            TextTool.setText(tvTitle, title);
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setMsg(String msg) {
        // Unlike the other setters, this one never changes the message view's visibility.
        if (!TextUtils.isEmpty(msg)) {
            TextTool.setText(tvMessage, msg);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setAlertDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        // Both buttons are disabled first, so a second tap before the dismissal cannot fire
        // another callback.
        btnNeg.setClickable(false);
        btnPos.setClickable(false);

        // The listener reads these back with view.getTag using the same ids; userType is boxed to
        // an Integer.
        v.setTag(R.id.release_device_login_account, acc);
        v.setTag(R.id.release_device_login_password, pass);
        v.setTag(R.id.release_device_user_type, userType);
        v.setTag(R.id.release_device_login_token, loginToken);

        switch (v.getId()) {
            case R.id.alert_dialog_btn_neg:
                if (mNegBtnListener != null) mNegBtnListener.onAlertNegClick(tag, v);
                break;
            case R.id.alert_dialog_btn_pos:
                if (mPosBtnListener != null) mPosBtnListener.onAlertPosClick(tag, v);
                break;
            default:
                break;
        }
        // Dismissal happens after any callback, even when no listener is set or the id matched
        // neither button.
        dismissAllowingStateLoss();
    }

    /**
     * Must be called before the user taps for the values to reach the listener;
     * onSaveInstanceState then carries them across recreation.
     */
    public void setReleaseDeviceFields(String acc, String pass, int userType, String loginToken) {
        this.acc = acc;
        this.pass = pass;
        this.userType = userType;
        this.loginToken = loginToken;
    }
}

/*
 * Shows a fixed success page whose title and message are chosen once from the register type in the
 * arguments. Its two buttons only forward taps to the listener set by LoginDialog, which decides
 * where the flow goes next. The page holds no state beyond the type, the views and that listener.
 */
package com.bravano.vvportal.controller.fragment.dialog.login;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

/**
 * Last step of the register flow inside LoginDialog: tells the user the step succeeded (after a
 * forgotten password was reset, LoginDialog.onRegisterTwoChangeSuccess) and offers "back" and "log
 * in", both reported to LoginDialog.
 */
public class RegisterResultFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set in onAttach and used only to hide the keyboard on background touches.
     */
    private VVPBaseActivity mActivity;

    private View btnReturn, btnLogin;
    private TextView tvTitle, tvMsg;

    private int mType;

    /**
     * The type is stored under "type", the same key onCreate reads.
     */
    public static RegisterResultFragment newInstance(int registerType) {
        RegisterResultFragment frag = new RegisterResultFragment();
        Bundle args = new Bundle();
        args.putInt("type", registerType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the page reads as a password reset, the only flow that opens it.
        mType = args != null ? args.getInt("type", 2) : 2;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_result, container, false);
        getViews(view);
        // The texts are set right after the views are found, before the view is returned, so no
        // default layout text is ever shown.
        setViews();
        setListeners();
        view.setOnTouchListener(this);
        return view;
    }

    private void getViews(View view) {
        btnReturn = view.findViewById(R.id.btn_register_result_return_back);
        btnLogin = view.findViewById(R.id.btn_register_result_login);
        tvTitle = (TextView) view.findViewById(R.id.tv_register_result_title);
        tvMsg = (TextView) view.findViewById(R.id.tv_register_result_msg);
    }

    private void setViews() {
        Resources res = getResources();
        // Type 1 is a new account, 2 a forgotten password, 3 a phone bound to a QQ login.
        if (mType == 1) {
            TextTool.setText(tvTitle, res.getString(R.string.register_title));
            TextTool.setText(tvMsg, res.getString(R.string.register_result_register_success));
        } else if (mType == 3) {
            TextTool.setText(tvTitle, res.getString(R.string.register_one_bind_title));
            TextTool.setText(tvMsg, res.getString(R.string.register_result_bind_success));
        } else {
            TextTool.setText(tvTitle, res.getString(R.string.forget_password_title));
            TextTool.setText(tvMsg, res.getString(R.string.register_result_change_success));
        }
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap for which UITool.quickClick returns true is dropped.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_register_result_return_back:
                // The listener is called without a null check, so LoginDialog must set it before
                // the buttons can be tapped.
                mOnRegisterResultBtnClickListener.onRegisterResultReturnClick();
                break;
            case R.id.btn_register_result_login:
                mOnRegisterResultBtnClickListener.onRegisterResultLoginClick();
                break;
            default:
                break;
        }
    }

    /**
     * Returning true consumes touches on the background, so they do not reach views underneath;
     * the keyboard is hidden as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity);
        return true;
    }

    /**
     * register result btn click interface; set again by LoginDialog after recreation
     */
    public void setOnRegisterResultBtnClickListener(OnRegisterResultBtnClickListener mListener) {
        mOnRegisterResultBtnClickListener = mListener;
    }

    private OnRegisterResultBtnClickListener mOnRegisterResultBtnClickListener;

    public interface OnRegisterResultBtnClickListener {
        void onRegisterResultReturnClick();

        void onRegisterResultLoginClick();
    }
}

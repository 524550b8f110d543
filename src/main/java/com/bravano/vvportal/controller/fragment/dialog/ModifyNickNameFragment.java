/*
 * Shows a dialog for editing the member's nickname, prefilled from
 * MyApplication.instance.member.nickname. On a pad it is styled and sized through DialogTool and
 * wires an extra dismiss button; on a phone neither step runs. Commit checks the network first,
 * then validates the text, passes it to the listener set from outside, and closes the dialog.
 * Touching the root view hides the soft keyboard.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;

/**
 * 修改昵称dialog
 *
 */
public class ModifyNickNameFragment extends VVPBaseDialogFragment implements View.OnClickListener, View.OnTouchListener {

    private View btnCommit, btnDismiss;
    private EditText etNickName;
    /**
     * Set by a cast in onAttach, so the host must be a VVPShelfBaseActivity; it supplies the
     * toasts and the keyboard hiding.
     */
    private VVPShelfBaseActivity mActivity;

    private OnModifyNickNameBtnClickListener mOnModifyNickNameBtnClickListener;

    public static ModifyNickNameFragment newInstance() {
        return new ModifyNickNameFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On phones the dialog keeps its default style and size, since this call and the one in
        // onStart are both made only on a pad.
        if (MyApplication.instance.isPad) {
            DialogTool.initDialogStyle(getDialog(), false);
        }
        View view = inflater.inflate(R.layout.dialog_modify_nick_name, container, false);
        getViews(view);
        setListeners();
        setViews();
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * 设置控件
     */
    private void setViews() {
        TextTool.setText(etNickName, MyApplication.instance.member.nickname);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        btnCommit.setOnClickListener(this);
        // btnDismiss is found and wired only on a pad; on a phone it stays null and only the
        // commit button reaches onClick.
        if (MyApplication.instance.isPad) {
            btnDismiss.setOnClickListener(this);
        }
    }

    /**
     * 获取控件
     */
    private void getViews(View view) {
        etNickName = (EditText) view.findViewById(R.id.et_modify_nick_name);
        btnCommit = view.findViewById(R.id.btn_modify_nick_name_commit);
        if (MyApplication.instance.isPad) {
            btnDismiss = view.findViewById(R.id.btn_modify_nick_name_dissmiss_dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MyApplication.instance.isPad) {
            DialogTool.setLoginDialogSize(getDialog(), getResources(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_modify_nick_name_commit:
                    // Without network the dialog shows an error toast and stays open, and the text
                    // is not checked.
                    if (RequestWorker.networkIsAvailable()) {
                        UITool.hideInput(mActivity);
                        String nikeName = etNickName.getText().toString();
                        // Any space rejects the name, including leading or trailing ones; "Tom
                        // Lee" gets the empty-nickname message.
                        if (TextUtils.isEmpty(nikeName) || nikeName.contains(" ")) {
                            mActivity.showToast(R.string.error_text_nick_empty);
                            return;
                        }
                        // The length counts UTF-16 chars, so 42 passes and 43 is rejected.
                        if (nikeName.length() > 42) {
                            mActivity.showToast(R.string.error_text_nick_long);
                            return;
                        }
                        // The dialog closes only after valid input has been handed on; the
                        // listener has no null check, so it must be set beforehand.
                        mOnModifyNickNameBtnClickListener.onModifyNickNameCommitClick(nikeName);
                        dismissAllowingStateLoss();
                    } else {
                        mActivity.networkErrorToast();
                    }
                    break;
                case R.id.btn_modify_nick_name_dissmiss_dialog:
                    dismissAllowingStateLoss();
                    break;
            }
        }
    }

    /**
     * 设置监听器
     */
    public void setOnModifyNickNameBtnClickListener(OnModifyNickNameBtnClickListener mListener) {
        this.mOnModifyNickNameBtnClickListener = mListener;
    }

    /**
     * dialog监听器接口
     */
    public interface OnModifyNickNameBtnClickListener {
        /**
         * 提交按钮回调
         */
        void onModifyNickNameCommitClick(String nickName);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity);
        // Returning true consumes every touch on the root view, so the keyboard is hidden on each
        // event and the touch goes no further.
        return true;
    }
}

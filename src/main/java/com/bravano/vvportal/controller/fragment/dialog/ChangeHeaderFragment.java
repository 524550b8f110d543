/*
 * Shows a bottom dialog with camera, photo and cancel buttons for changing the avatar.
 * onCreateView styles the dialog through DialogTool, finds the three buttons and makes this
 * fragment their click handler, and onStart sizes the dialog to the bottom. A click reports to the
 * listener given through setOnHeaderClickListener and then closes the dialog.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

/**
 * 更换头像dialog
 *
 */
public class ChangeHeaderFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    private View btnCamera, btnPhoto, btnCancel;

    /**
     * onClick calls this without a null check, so it must be set before the camera or photo button
     * can be tapped.
     */
    private OnHeaderClickListener mOnHeaderClickListener;

    public static ChangeHeaderFragment newInstance() {
        return new ChangeHeaderFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_change_header, container, false);
        getViews(view);
        setListeners();
        return view;
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        btnCamera.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        setBtnClickable(true);
    }

    /**
     * 设置按钮可否点击
     */
    private void setBtnClickable(boolean b) {
        btnCamera.setClickable(b);
        btnPhoto.setClickable(b);
        btnCancel.setClickable(b);
    }

    /**
     * 获取控件
     */
    private void getViews(View view) {
        btnCamera = view.findViewById(R.id.btn_head_dialog_camera);
        btnPhoto = view.findViewById(R.id.btn_head_dialog_photo);
        btnCancel = view.findViewById(R.id.btn_head_dialog_cancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick reports a rapid repeat, the click is ignored completely and the
        // dialog stays open.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_head_dialog_camera:
                    mOnHeaderClickListener.onCameraClick();
                    break;
                case R.id.btn_head_dialog_photo:
                    mOnHeaderClickListener.onPhotoClick();
                    break;
            }
            // Runs for all three buttons; cancel has no case of its own, so it only closes the
            // dialog.
            dismissAllowingStateLoss();
        }
    }

    /**
     * 设置监听器
     */
    public void setOnHeaderClickListener(OnHeaderClickListener mOnHeaderClickListener) {
        this.mOnHeaderClickListener = mOnHeaderClickListener;
    }

    /**
     * 监听器接口
     */
    public interface OnHeaderClickListener {
        /**
         * 拍照
         */
        void onCameraClick();

        /**
         * 相册
         */
        void onPhotoClick();
    }
}

/*
 * Shows a bottom dialog for choosing a gender from two radio buttons, whose title acts as the
 * finish button. The chosen value is kept as a localized string field: it starts as male in
 * onCreate, is matched by checking the male button when the views are set, and is updated by
 * onCheckedChanged. Tapping finish passes the string to the OnPickerFinishClickListener and closes
 * the dialog.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

/**
 * 性别选择
 *
 */
public class GenderPickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView btnFinish;
    private RadioGroup radio;
    /**
     * Holds the display text from resources, not a button id, so the listener receives the
     * localized word.
     */
    private String gender;
    private OnPickerFinishClickListener mOnPickerFinishClickListener;
    public static GenderPickerFragment newInstance() {
        return new GenderPickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so that finishing without touching the radio group still reports male.
        gender = getResources().getString(R.string.gender_male);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(), getResources());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_gender_picker, container, false);
        getViews(view);
        // setViews runs before setListeners, so the initial check does not go through
        // onCheckedChanged; gender is already male from onCreate.
        setViews();
        setListeners();
        return view;
    }

    /**
     * 设置控件
     */
    private void setViews() {
        radio.check(R.id.gender_male);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        radio.setOnCheckedChangeListener(this);
        btnFinish.setOnClickListener(this);
    }

    /**
     * 获取控件
     */
    private void getViews(View view) {
        btnFinish = (TextView)view.findViewById(R.id.tv_gender_picker_title);
        radio = (RadioGroup) view.findViewById(R.id.gender_radio);
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            // The listener must be set before showing, since it is called without a null check.
            mOnPickerFinishClickListener.onGenderPickerFinishClick(gender);
            dismissAllowingStateLoss();
        }
    }

    /**
     * 设置回调接口
     */
    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        this.mOnPickerFinishClickListener = mListener;
    }

    /**
     * 性别选择监听
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves the previous gender in place.
        switch (checkedId) {
            case R.id.gender_male:
                gender = getResources().getString(R.string.gender_male);
                break;
            case R.id.gender_female:
                gender = getResources().getString(R.string.gender_female);
                break;
        }
    }
}

/*
 * Shows a bottom dialog with a DatePicker for the birth date, whose title text also acts as the
 * finish button. Tapping it formats the chosen date as a string, passes it to the
 * OnPickerFinishClickListener set from outside, and closes the dialog. Styling happens in
 * onCreateView and sizing in onStart, both through DialogTool.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

/**
 * 出生年月选择
 *
 */
public class DatePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    private DatePicker picker;

    private TextView btnFinish;

    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        getViews(view);
        setListeners();
        return view;
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    /**
     * 获取控件
     */
    private void getViews(View view) {
        // The title TextView is the only clickable control and serves as the finish button.
        btnFinish = (TextView) view.findViewById(R.id.tv_date_picker_title);
        picker = (DatePicker) view.findViewById(R.id.date_picker);
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            String s_m;
            // DatePicker months are zero-based, hence the +1; only the month is padded to two
            // digits.
            int month = picker.getMonth() + 1;
            if (month < 10) {
                s_m = "0" + month;
            } else {
                s_m = String.valueOf(month);
            }
            // Example: year 2001, month index 2, day 5 gives "2001-03-5"; month index 10, day 15
            // gives "2001-11-15", because the day is not padded.
            String date = picker.getYear() + "-" + s_m + "-" + picker.getDayOfMonth();
            // The listener is used without a null check, so it must be set before the dialog is
            // shown.
            mOnPickerFinishClickListener.onDatePickerFinishClick(date);
            dismissAllowingStateLoss();
        }
    }

    /**
     * 设置回调接口
     */
    public void setOnPickerFinishClickListener(OnPickerFinishClickListener mListener) {
        this.mOnPickerFinishClickListener = mListener;
    }
}

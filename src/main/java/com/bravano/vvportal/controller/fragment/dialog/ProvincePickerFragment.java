/*
 * Dialog that lets the user pick a province from a RecyclerView list and hands the choice to a
 * listener. Tapping a row updates the province label through onProvinceItemClick. Tapping the
 * finish view reports the label's current text, which is whatever the layout shows if no row was
 * picked, and closes the dialog. The label text is saved in onSaveInstanceState and restored in
 * setViews, so a pick survives re-creation.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.recyclerview.adapter.ProvinceItemAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceHolder;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

public class ProvincePickerFragment extends VVPBaseDialogFragment implements View.OnClickListener, ProvinceHolder.OnProvinceItemClickListener {
    private Activity mActivity;
    private OnPickerFinishClickListener mOnPickerFinishClickListener;

    private TextView btnFinish, tvProvince;
    private RecyclerView rv;

    public static ProvincePickerFragment newInstance() {
        return new ProvincePickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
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
        View v = inflater.inflate(R.layout.dialog_province_picker, container, false);

        getViews(v);
        setViews(savedInstanceState);
        setListeners();
        return v;
    }

    private void setViews(Bundle savedInstanceState) {
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter gets this fragment as its row listener, so row taps arrive in
        // onProvinceItemClick.
        rv.setAdapter(new ProvinceItemAdapter(mActivity, this));

        // Only a non-empty saved value is restored; otherwise the label keeps the layout's default
        // text.
        if (savedInstanceState != null) {
            String province = savedInstanceState.getString("data");
            if (!TextUtils.isEmpty(province)) {
                TextTool.setText(tvProvince, province);
            }
        }
    }

    private void setListeners() {
        btnFinish.setOnClickListener(this);
    }

    private void getViews(View v) {
        // The title TextView doubles as the finish button.
        btnFinish = (TextView) v.findViewById(R.id.tv_province_picker_title);
        tvProvince = (TextView) v.findViewById(R.id.tv_province_picker_province);
        rv = (RecyclerView) v.findViewById(R.id.rv_province_picker);
    }

    @Override
    public void onClick(View v) {
        // The listener must be set before the first finish tap; it is notified before the dialog
        // closes.
        if (!UITool.quickClick()) {
            mOnPickerFinishClickListener.onProvincePickerFinishClick(tvProvince.getText().toString());
            dismissAllowingStateLoss();
        }
    }

    public void setOnPickerFinishClickListener(OnPickerFinishClickListener listener) {
        mOnPickerFinishClickListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whatever the label currently shows, which setViews puts back.
        outState.putString("data", tvProvince.getText().toString());
    }

    @Override
    public void onProvinceItemClick(String province) {
        TextTool.setText(tvProvince, province);
    }
}

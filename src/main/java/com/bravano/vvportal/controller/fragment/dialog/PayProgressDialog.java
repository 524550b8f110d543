package com.bravano.vvportal.controller.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;

/**
 * Modal spinner shown by AlipayWorker while the pay order is requested from the server. The user
 * cannot close it; AlipayWorker.hidePayProgressDialog dismisses it once PayFragment has the answer.
 */
public class PayProgressDialog extends VVPBaseDialogFragment {

    public static PayProgressDialog newInstance() {
        return new PayProgressDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back nor a tap outside closes it, so the order request cannot be left running
        // behind a closed spinner.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), false);
        return inflater.inflate(R.layout.dialog_pay_progress, container, false);
    }
}

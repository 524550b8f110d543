/*
 * Lets the user type an activation code and submit it, showing a timed alert for empty or rejected
 * codes. onCreate builds a unique request tag, the Handler and a local broadcast receiver, and
 * onCreateView binds the views and the commit click. A click validates the code and passes it to
 * PersonalWorker.activate. The receiver then reacts to the activate_success and activate_fail
 * actions, either toasting and switching to purchase or mapping the API result code to an alert.
 * onDestroy undoes the onCreate setup: pending alert timers, tagged requests and the receiver.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

public class ActivateFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {

	public static final String BASE_VOLLEY_TAG = "fragment_activate";
	private VVPShelfBaseActivity mActivity;
	/**
	 * Built in onCreate from BASE_VOLLEY_TAG plus the current time, so onDestroy can cancel this
	 * instance's requests without touching those of other instances.
	 */
	private String volleyTag;
	private View rlAlert;
	private TextView tvAlert;
	private EditText etActivate;
	private View btnCommit;
	private Handler mHandler;
	private ActivateReceiver mReceiver;

	public static ActivateFragment newInstance() {
		return new ActivateFragment();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
    }
	
	@Override
	public void onDestroy() {
		// Drops any pending hide so the runnable cannot touch rlAlert after the fragment is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		BroadcastTool.unregisterLocalReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        mHandler = new Handler();
        initReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activate, container, false);
		getViews(view);
        setViews();
        view.setOnTouchListener(this);
		return view;
	}

    private void setViews() {
		btnCommit.setOnClickListener(this);
	}

	private void getViews(View view) {
		etActivate = (EditText) view.findViewById(R.id.et_activate);
		btnCommit = view.findViewById(R.id.btn_activate_commit);
		rlAlert = view.findViewById(R.id.rl_activate_alert);
		tvAlert = (TextView) view.findViewById(R.id.tv_activate_alert);
	}

	private void showAlert(String errorTest) {
    	// Cancels a pending hide from an earlier alert, so the old timer cannot hide a new message
    	// early.
    	mHandler.removeCallbacksAndMessages(null);
    	rlAlert.setVisibility(View.VISIBLE);
        tvAlert.setText(errorTest);
    }

    private void hideAlert(){
    	Resources res = getResources();
    	// The delay comes from the alert_dismiss_time integer resource, and codeError always pairs
    	// showAlert with this call.
    	mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	rlAlert.setVisibility(View.INVISIBLE);
            }
        }, res.getInteger(R.integer.alert_dismiss_time));
    }

	@Override
	public void onClick(View v) {
		// When UITool.quickClick reports a rapid repeat, the click is ignored.
		if (!UITool.quickClick()) {
			UITool.hideInput(mActivity);
			checkActivateCode();
		}
	}

	private void checkActivateCode() {
		String code = etActivate.getText().toString();
		// An empty field shows the activate_code_empty alert without checking the network.
		if(TextUtils.isEmpty(code)){
			codeError(getString(R.string.activate_code_empty));
		}else if (RequestWorker.networkIsAvailable()) {
			PersonalWorker.activate(code, -1, -1, -1 ,-1 ,"" ,"");
		}else{
			mActivity.networkErrorToast();
		}
	}

	private void codeError(String text) {
		showAlert(text);
		hideAlert();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		UITool.hideInput(mActivity);
		// Returning true consumes touches on the root view, so a tap on empty space just hides the
		// keyboard.
		return true;
	}
	
	//Broadcast for activate
	class ActivateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// When BroadcastTool.sendLocalBroadcastDelay returns true for this intent, the action
			// is not handled here.
			if(BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
				return;
			}
			String action = intent.getAction();
			if (action.equals("activate_success")) {
				mActivity.showToast(R.string.activate_success);
				BroadcastTool.personalSwitchToPurchase();
			}else if(action.equals("activate_fail")){
				handleActivateError(intent);
			}
		}
	}
	
	private void initReceiver() {
		mReceiver = new ActivateReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("activate_success");
		mFilter.addAction("activate_fail");
		BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
	}

	private void handleActivateError(Intent intent) {
		// A missing extra defaults to 0, which falls through to the generic activate_code_error
		// alert; for example, a result of 5002 shows activate_code_used instead.
		int result = intent.getIntExtra("bundle_key_api_result", 0);
		if (result == 4005) {
			codeError(getString(R.string.pay_duplicate));//交易号已存在
		}else if (result == 5002) {
			codeError(getString(R.string.activate_code_used));
		}else {
			codeError(getString(R.string.activate_code_error));
		}
    }

}

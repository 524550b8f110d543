/*
 * Shows the agreement page bundled in the app assets inside a WebView with JavaScript enabled.
 * onCreateView inflates the layout, finds the WebView and loads the page through setViews.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;

public class AgreementFragment extends VVPBaseFragment {
	private WebView mWeb;
	
	public static AgreementFragment newInstance() {
		return new AgreementFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_us_webwiew, container, false);
		mWeb = (WebView)view.findViewById(R.id.webview_about_us);
		setViews();
		return view;
	}

	private void setViews() {
		// This is set before loadUrl so the local page's scripts can run when it loads.
		mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.loadUrl("file:///android_asset/about/agreement.html");
	}


}

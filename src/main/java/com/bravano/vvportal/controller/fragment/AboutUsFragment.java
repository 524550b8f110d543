package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;

/**
 * "About us" page of the personal centre, opened from the settings page. Like AgreementFragment it
 * shows a page bundled in the app's assets in a WebView.
 */
public class AboutUsFragment extends VVPBaseFragment {
    private WebView mWeb;

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us_webwiew, container, false);
        mWeb = (WebView) view.findViewById(R.id.webview_about_us);
        setViews();
        return view;
    }

    private void setViews() {
        // The page is loaded from the app's assets, so it shows without a network connection.
        mWeb.loadUrl("file:///android_asset/about/about_us.html");
    }
}

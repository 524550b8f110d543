/*
 * Shows a service web page in a WebView for the URL and service id passed in the launch intent,
 * adding the sign id and current member id as query parameters. It also asks PersonalWorker for
 * that service's info. hasSendRequest is saved with the instance state so the info request is not
 * repeated after recreation once it has been sent. Requests under this instance's Volley tag are
 * cancelled on destroy. Both the back key and the return button step back through web history
 * before closing.
 */
package com.bravano.vvportal.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

public class ServiceActivity extends Activity implements View.OnClickListener {

    private String url;
    private int id;

    private View btnReturn;
    private View btnRefresh;

    private WebView webView;
    private boolean hasSendRequest;

    /**
     * Made unique with the creation time, so cancelAll only hits requests tagged for this
     * instance.
     */
    private String volleyTag;

    @Override
    protected void onDestroy() {
        // 发送退出广播
        BroadcastTool.sendLocalBroadcast(new Intent("quit_service_activity"));

        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("hasSendRequest", hasSendRequest);
    }

    private void restoreData(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            hasSendRequest = savedInstanceState.getBoolean("hasSendRequest");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UITool.setScreenPortAtPhone(this);

        setContentView(R.layout.activity_service);

        getViews();

        setViews();

        final Intent intent = getIntent();

        this.volleyTag = "service_activity" + System.currentTimeMillis();

        if (intent != null) {
            url = intent.getStringExtra("bundle_key_service_url");
            id = intent.getIntExtra("bundle_key_service_id", 0);
        }

        // A missing URL or an id of 0 closes the activity at once, with no page load and no
        // request.
        if (TextUtils.isEmpty(url) || id == 0) {
            finish();
        } else {
            // Example: url "…/svc" with id 7 and member 42 becomes "…/svc?signId=7&userId=42".
            url = url + "?signId=" + id + "&userId=" + MyApplication.instance.member.id;

            // Restored before getServiceInfo, so a recreated activity that already sent the
            // request skips it.
            restoreData(savedInstanceState);
            loadUrl(url);
            getServiceInfo();
        }

    }

    private void setViews() {
        btnRefresh.setOnClickListener(this);
        btnReturn.setOnClickListener(this);

        final WebSettings settings = this.webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new ServiceWebViewClient());
    }

    private void getViews() {
        webView = ((WebView) findViewById(R.id.web_view_service));
        btnReturn = findViewById(R.id.btn_service_return);
        btnRefresh = findViewById(R.id.btn_service_refresh);
    }

    /**
     * If the network is down the flag stays false, so a later refresh tap can still send the
     * request.
     */
    private void getServiceInfo() {
        if (RequestWorker.networkIsAvailable() && !hasSendRequest) {
            hasSendRequest = true;
            PersonalWorker.getServiceInfo(id);
        }
    }

    private void loadUrl(final String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_service_return:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.btn_service_refresh:
                // Reloads the page; the info request is re-sent only if it never went out.
                webView.reload();
                getServiceInfo();
                break;
        }
    }

    class ServiceWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            view.loadUrl(url);
            return true;
        }

    }

}

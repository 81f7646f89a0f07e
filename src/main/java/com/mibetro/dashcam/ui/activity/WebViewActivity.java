/*
 * Shows a web page through BaseWebViewActivity, taking its URL and initial title from saved state
 * or intent extras and supplying them through getPageUrl and getInitialTitle.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mibetro.midrive.base.ui.BaseWebViewActivity;

public class WebViewActivity extends BaseWebViewActivity {
    public static final String TAG = "WebViewActivity";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PAGE_INITIAL_TITLE = "page_initial_title";

    private String url;
    private String pageInitialTitle;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are set before super.onCreate so they already hold values if the base class
        // asks for them during its own onCreate.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(EXTRA_URL);
            pageInitialTitle = savedInstanceState.getString(EXTRA_PAGE_INITIAL_TITLE);
        } else {
            url = getIntent().getStringExtra(EXTRA_URL);
            pageInitialTitle = getIntent().getStringExtra(EXTRA_PAGE_INITIAL_TITLE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWebViewReady(WebView webView) {
        super.onWebViewReady(webView);
        this.webView = webView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page shown now, so recreation reloads the last visited URL rather than the
        // launch extra. onWebViewReady must have run first.
        outState.putString(EXTRA_URL, webView.getUrl());
        outState.putString(EXTRA_PAGE_INITIAL_TITLE, pageInitialTitle);
    }

    @Override
    public String getPageUrl() {
        // Falls back to the intent extra when the field is empty, e.g. when saved state held no
        // URL.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra(EXTRA_URL);
        }
        return url;
    }

    @Override
    public String getInitialTitle() {
        return pageInitialTitle;
    }

    @Override
    public String getUserAgentSuffix() {
        return " com.mibetro.dashcam/0.2.39 ()";
    }
}

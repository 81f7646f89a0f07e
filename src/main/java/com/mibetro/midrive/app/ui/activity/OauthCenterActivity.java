/*
 * Shows the account connection screen: on start it asks the server for the user's existing
 * third-party authorizations and, if there is at least one, reveals a WebView with the localized
 * support page. Otherwise it runs an OAuth code request in a background task, binds the returned
 * code on the server, and then reveals the same page. UI steps go through the inherited handler's
 * onHandleMessage, where MSG_LOAD_PAGE is the point that dismisses the loading dialog, drops the
 * OAuth task and calls initViews. Pages call back through JsBridge, whose methods only post
 * handler messages. A failure while listing, authorizing or binding shows a toast and finishes the
 * activity.
 */
package com.mibetro.midrive.app.ui.activity;

import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.thirdpartyauth.ThirdPartyAuthBind;
import com.mibetro.midrive.app.thirdpartyauth.ThirdPartyAuthList;
import com.mibetro.midrive.app.thirdpartyauth.ThirdPartyAuthUnbind;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.ThirdPartyAuth;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.AppBuildInfo;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * oauth activity
 */
public class OauthCenterActivity extends BaseActivity {
    private static final String TAG = OauthCenterActivity.class.getSimpleName();

    private static final String APP_ID = "0000000000000000000";
    private static final String REDIRECT_URL = "https://www.dashcam.example";

    /**
     * Handler message codes read by onHandleMessage; each must be distinct, since removeMessages
     * and hasMessages match on these values.
     */
    private static final int MSG_LOAD_PAGE = 0;
    private static final int MSG_SET_TITLE = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_JUMP_WIFI_SETTING = 3;
    private static final int MSG_HIDE_PROGRESS = 4;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by the main-frame error callback, read and reset in onPageFinished, so the
     * link-rewriting script runs only after a page that loaded without a main-frame error.
     */
    private boolean isErrorPage;

    /**
     * Shared by the list, OAuth and bind paths; whichever ends the flow dismisses it and sets it
     * to null, so later null checks skip a second dismiss.
     */
    private CircleProgressDialog loadingDialog;
    /**
     * Kept so MSG_LOAD_PAGE can cancel the task and drop the reference.
     */
    private AsyncTask oauthTask;

    private AppConfigs appConfigs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_center);
        setTitle(R.string.usercenter_oauth_center);
        setNextButton(getString(R.string.helper), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putString("url", appConfigs.appParamList.h5mijiaconnecthelper);
                extras.putString("page_initial_title", getString(R.string.mijia_connect_helper));
                CommonUtils.startActivity(OauthCenterActivity.this, WebViewActivity.class, extras);
            }
        });

        // Loaded after the helper button is set up, which is fine because the click listener reads
        // appConfigs only when tapped.
        appConfigs = AppConfigLoader.getInstance(this).getConfig();
        loadThirdPartyAuthList();
    }

    /**
     * Runs only from MSG_LOAD_PAGE, so webView and progressBar stay null until the list or bind
     * step succeeds; onBackPressed checks for that.
     */
    private void initViews() {
        findViewById(R.id.root_container).setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView = (WebView) findViewById(R.id.web_view);

        findViewById(R.id.unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog messageDialog = new MessageDialog(OauthCenterActivity.this);
                messageDialog.setMessage(getString(R.string.mijia_connect_unbind_alert));
                messageDialog.setLeftButton(getString(R.string.cancel), null);
                messageDialog.setRightButton(getString(R.string.mijia_connect_unbind_alert_unbind), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unbindAccount();
                    }
                });
                messageDialog.show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A pending hide means a load recently reached 100 percent; if progress changes
                // again, the hide is pushed back by 1000 ms so the bar is not removed mid-load.
                boolean isDelayLoop = handler.hasMessages(MSG_HIDE_PROGRESS);
                if (isDelayLoop) {
                    handler.removeMessages(MSG_HIDE_PROGRESS);
                    handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 1000);
                }
                // Example: progress 40 updates the bar only while it is visible; progress 100 sets
                // it full, drops any pending hide and schedules a new one after 200 ms.
                if (newProgress >= 0 && newProgress < 100) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setProgress(newProgress);
                    }
                } else if (newProgress >= 100) {
                    if (isDelayLoop) {
                        handler.removeMessages(MSG_HIDE_PROGRESS);
                    }
                    progressBar.setProgress(100);
                    handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 200);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("newtab:")) {
                    Uri uri = Uri.parse(url.replaceFirst("newtab:", ""));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(uri);
                    // If no activity can handle the URL, the exception is dropped and the link
                    // simply does nothing.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only sub-resource failures are logged here; main-frame failures are handled by
                // the other overload, which also marks the page as an error page.
                if (!request.isForMainFrame() && request != null && request.getUrl() != null && error != null) {
                    Logger.debug(TAG, "onReceivedResourceError = {" + request.getUrl().toString() + ",errorCode:" + error.getErrorCode() + ",description:" + error.getDescription() + "}");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.debug(TAG, "onReceivedMainFrameError = {" + failingUrl + ",errorCode:" + errorCode + ",description:" + description + "}");
                // Suppresses the link rewrite in the following onPageFinished call.
                isErrorPage = true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                String message = "";
                // Picks a message for the primary error; the default label sits between cases but
                // still only catches codes no case matches.
                switch (sslError.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = getString(R.string.notification_error_ssl_date_invalid);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.notification_error_ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = getString(R.string.notification_error_ssl_idmismatch);
                        break;
                    default:
                        message = getString(R.string.notification_error_ssl_cert_invalid);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.notification_error_ssl_not_yet_valid);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.notification_error_ssl_untrusted);
                        break;
                }
                // The load is always aborted on a certificate error; the dialog only tells the
                // user why.
                sslErrorHandler.cancel();
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(OauthCenterActivity.this);
                AlertDialog dialog = null;
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = alertBuilder.create();
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished = " + url + " ------mIsErrorPage = " + isErrorPage);
                // Hides the bar after 800 ms; onProgressChanged may push this back or replace it
                // with a shorter delay.
                handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 800);
                if (!isErrorPage) {
                    // Rewrite target="_blank" links so they are opened outside the WebView
                    String js = "javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {"
                            + "var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');link.setAttribute('href','newtab:'"
                            + " + link.href);}}}";
                    view.loadUrl(js);
                }
                // Reset after every finished page so the next load starts without the error flag.
                isErrorPage = false;
            }
        });
        WebSettings settings = webView.getSettings();
        // The cache mode is chosen once, from the network state at the time initViews runs.
        if (CommonUtils.isNetworkAvailable()) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        String userAgent = settings.getUserAgentString();
        // The suffix starts with a space so it can be appended directly, giving "<default agent>
        // <application id>/1.0.2 (all_mijia)"; an empty default agent yields the suffix alone.
        settings.setUserAgentString(TextUtils.isEmpty(userAgent) ? getUserAgentSuffix() : userAgent + getUserAgentSuffix());
        // Pages reach JsBridge as the global object MiDriveAppJs.
        webView.addJavascriptInterface(new JsBridge(), "MiDriveAppJs");
        webView.requestFocus();
        progressBar.setVisibility(View.VISIBLE);
        // The bar is made visible before the first load so progress updates are shown from the
        // start.
        webView.loadUrl(buildLocalizedUrl(appConfigs.appParamList.h5mijiaconnectsupport));
    }

    private String buildLocalizedUrl(String suffixUrl) {
        final StringBuilder localeBuilder = new StringBuilder();
        localeBuilder.append(suffixUrl);
        if (localeBuilder.toString().contains("?")) {
            localeBuilder.append("&locale=");
        } else {
            localeBuilder.append("?locale=");
        }
        final Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;
        localeBuilder.append(locale.getLanguage());
        // Locale.getScript exists only from Lollipop, so older devices omit the script part.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(locale.getScript())) {
            localeBuilder.append("_");
            localeBuilder.append(locale.getScript());
        }
        if (!TextUtils.isEmpty(locale.getCountry())) {
            localeBuilder.append("_");
            localeBuilder.append(locale.getCountry());
        }
        return localeBuilder.toString();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none
        // (or when the page was never shown).
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Public so it can be reused for other WebViews; the fixed version text is part of the
     * returned string.
     */
    public String getUserAgentSuffix() {
        return " " + AppBuildInfo.APPLICATION_ID + "/1.0.2 (all_mijia)";
    }

    /**
     * Only methods marked with JavascriptInterface are callable from page scripts, and they run on
     * a WebView thread, so each one posts a handler message instead of touching views.
     */
    public class JsBridge {
        @JavascriptInterface
        public void setTitleJS(String title) {
            // The title travels in msg.obj and is applied on the main thread by MSG_SET_TITLE.
            handler.sendMessage(handler.obtainMessage(MSG_SET_TITLE, 0, 0, title));
        }

        @JavascriptInterface
        public void goBack() {
            // Despite the name, this closes the activity rather than going back in the WebView
            // history.
            handler.sendEmptyMessage(MSG_FINISH);
        }

        @JavascriptInterface
        public void jumpWifiSetting() {
            // MSG_JUMP_WIFI_SETTING opens the Wi-Fi settings and then finishes this activity.
            handler.sendEmptyMessage(MSG_JUMP_WIFI_SETTING);
        }


    }

    /**
     * Drops any pending page load, then shows a non-cancelable dialog that stays up through the
     * list, OAuth and bind steps until MSG_LOAD_PAGE or an error dismisses it.
     */
    private void loadThirdPartyAuthList() {
        handler.removeMessages(MSG_LOAD_PAGE);
        loadingDialog = new CircleProgressDialog(this);
        loadingDialog.setCancelable(false);

        loadingDialog.show();
        new ThirdPartyAuthList(this, new ResultCallback<List<ThirdPartyAuth>>() {
            @Override
            public void onSuccess(List<ThirdPartyAuth> thirdPartyAuths) {
                // A non-empty list means the account is already linked, so the page loads after
                // 100 ms; a null or empty list starts the OAuth flow.
                if (thirdPartyAuths != null && thirdPartyAuths.size() > 0) {
                    handler.sendEmptyMessageDelayed(MSG_LOAD_PAGE, 100);
                } else {
                    startOauthTask();
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showToast(msg);
                finish();
            }
        }).getAuthList(1);
    }

    /**
     * Uses the base class loading indicator rather than loadingDialog; success closes the
     * activity, while failure only shows a toast and stays on the page.
     */
    private void unbindAccount() {
        showLoading();

        new ThirdPartyAuthUnbind(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                hideLoadingDialog();
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        }).unbind(1);
    }

    private void startOauthTask() {
        // Keeps the running task so MSG_LOAD_PAGE can cancel it.
        oauthTask = new OauthCodeTask(this).execute();

    }

    /**
     * Static and holding only a weak reference, so the pending OAuth request does not keep a
     * destroyed activity in memory.
     */
    private static class OauthCodeTask extends AsyncTask<Void, Void, XiaomiOAuthResults> {
        private WeakReference<OauthCenterActivity> activityRef;

        private OauthCodeTask(OauthCenterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected XiaomiOAuthResults doInBackground(Void... voids) {
            return fetchOauthResults(voids);
        }

        protected XiaomiOAuthResults fetchOauthResults(Void... args) {
            // May be null if the activity has already been collected; it is passed to the
            // authorization call as is.
            final OauthCenterActivity activity = activityRef.get();

            XiaomiOAuthorize authorize = new XiaomiOAuthorize()
                    .setAppId(Long.parseLong(APP_ID))
                    .setRedirectUrl(REDIRECT_URL)
                    .setScope(new int[]{6000});
            // getResult blocks this background thread until the authorization finishes; each
            // listed exception is printed and the method falls through to null, which onResult
            // treats as a failure.
            XiaomiOAuthFuture<XiaomiOAuthResults> future = authorize.startGetOAuthCode(activity);
            try {
                return future.getResult();
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XMAuthericationException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(XiaomiOAuthResults xiaomiOAuthResults) {
            onResult(xiaomiOAuthResults);
        }

        /**
         * Acts only if the activity still exists and is not finishing; a null or error result
         * dismisses the dialog, shows a toast and finishes, while a good result sends the code to
         * the server to bind.
         */
        protected void onResult(final XiaomiOAuthResults result) {
            super.onPostExecute(result);
            final OauthCenterActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (result == null || result.hasError()) {
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                        activity.loadingDialog = null;
                    }
                    activity.showToast(activity.getString(R.string.thirdpart_oauth_error));
                    activity.finish();
                } else {
                    new ThirdPartyAuthBind(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            // A successful bind loads the page after 100 ms, the same delay the
                            // list path uses.
                            activity.handler.sendEmptyMessageDelayed(MSG_LOAD_PAGE, 100);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // A bind failure ends the flow the same way as an OAuth failure, but
                            // shows the server's message.
                            if (activity.loadingDialog != null) {
                                activity.loadingDialog.dismiss();
                                activity.loadingDialog = null;
                            }
                            activity.showToast(msg);
                            activity.finish();
                        }
                    }).bind(1, result.getCode());
                }
            }
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Runs on the main thread, so every UI change requested from callbacks or JsBridge is
        // applied here.
        switch (msg.what) {
            case MSG_LOAD_PAGE:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Clears the task reference so a later flow starts fresh; cancel(true) has no
                // effect on a task that already completed.
                if (oauthTask != null) {
                    oauthTask.cancel(true);
                    oauthTask = null;
                }
                initViews();
                break;
            case MSG_SET_TITLE:
                setTitle((String) msg.obj);
                break;
            case MSG_FINISH:
                finish();
                break;
            case MSG_JUMP_WIFI_SETTING:
                CommonUtils.openWifiSettings(OauthCenterActivity.this);
                finish();
                break;
            case MSG_HIDE_PROGRESS:
                // Resetting to 0 keeps the next page from starting with a full bar.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }
}

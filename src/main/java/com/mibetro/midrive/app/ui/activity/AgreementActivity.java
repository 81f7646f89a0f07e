/*
 * Shows the agreement and privacy page in a WebView, loaded from a URL in the app config with the
 * current locale appended, and records the user's answer through UserAgreementService. The "agree"
 * flag picks the mode: not yet agreed hides the return button, blocks leaving with Back and shows
 * agree and deny buttons; already agreed hides them and puts a deny action in the title bar that
 * sends agreement version 0. WebViewClient callbacks set loadFailed and then choose between the
 * error page and the actions when a page finishes. Progress hiding and calls from the page's
 * script go through a Handler to the main thread.
 */
package com.mibetro.midrive.app.ui.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.UserAgreementService;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.app.AppBuildInfo;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.Locale;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AgreementActivity.class.getSimpleName();

    /**
     * Message codes read by MessageHandler.handleMessage.
     */
    private static final int MSG_SET_TITLE = 1;
    private static final int MSG_SHOW_ERROR_PAGE = 2;
    private static final int MSG_GO_BACK = 3;
    private static final int MSG_JUMP_WIFI_SETTING = 4;
    private static final int MSG_HIDE_PROGRESS = 5;
    /**
     * Used as keys both for the launch intent's extras and for the saved instance state.
     */
    public static final String EXTRA_AGREE = "agree";
    public static final String EXTRA_UPGRADE = "upgrade";

    private WebView webView;
    private View errorPageView;
    private ProgressBar progressBar;
    private TextView tipView;
    private View buttonContainer;

    /**
     * Set by the main-frame error callback, then read and reset in onPageFinished, so each failed
     * load shows the error page once.
     */
    private boolean loadFailed;
    private Handler messageHandler;
    private boolean agreed;
    /**
     * Only affects whether the tip text is shown with the buttons while not yet agreed.
     */
    private boolean upgradeMode;
    private AppConfigs appConfigs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_privacy);
        setTitle(R.string.app_agreement_and_privacy);
        messageHandler = new MessageHandler();
        // Saved state takes precedence over the intent, so a recreated activity keeps the mode it
        // had.
        if (savedInstanceState != null) {
            agreed = savedInstanceState.getBoolean(EXTRA_AGREE, false);
            upgradeMode = savedInstanceState.getBoolean(EXTRA_UPGRADE, false);
        } else {
            agreed = getIntent().getBooleanExtra(EXTRA_AGREE, false);
            upgradeMode = getIntent().getBooleanExtra(EXTRA_UPGRADE, false);
        }
        if (!agreed) {
            hideReturnButton();
        }
        initViews();
        // The config is needed again later for the retry URL and for the version sent on agree.
        appConfigs = AppConfigLoader.getInstance(this).getConfig();
        progressBar.setVisibility(View.VISIBLE);
        String uri = appConfigs.appParamList.h5agreement;
        webView.loadUrl(buildLocalizedUrl(uri));
    }

    /**
     * Appends a locale query parameter, using "&" when the URL already has a "?": "page?x=1" with
     * English in the US gives "page?x=1&locale=en_US", and a locale with a script on API 21+ gives
     * e.g. "_Hans" between language and country.
     */
    private String buildLocalizedUrl(String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (builder.toString().contains("?")) {
            builder.append("&locale=");
        } else {
            builder.append("?locale=");
        }
        Locale locale = getResources().getConfiguration().locale;
        builder.append(locale.getLanguage());
        // Locale.getScript exists only from API 21, so older devices never add a script part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(locale.getScript())) {
            builder.append("_").append(locale.getScript());
        }
        if (!TextUtils.isEmpty(locale.getCountry())) {
            builder.append("_").append(locale.getCountry());
        }
        return builder.toString();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first; with no history it leaves only when already
        // agreed, so a user who hasn't agreed must tap agree or deny.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (agreed) {
            super.onBackPressed();
        }
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        tipView = (TextView) findViewById(R.id.tip);
        buttonContainer = findViewById(R.id.btn_container);
        webView = (WebView) findViewById(R.id.web_view);
        String appName = getString(R.string.app_name);
        tipView.setText(getString(R.string.app_new_agreement, appName));
        findViewById(R.id.deny).setOnClickListener(this);
        findViewById(R.id.agree).setOnClickListener(this);
        if (agreed) {
            tipView.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(upgradeMode ? View.VISIBLE : View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // While a hide is pending and progress keeps arriving, the hide is pushed back to
                // 1000 ms from now so the bar isn't removed mid-load.
                boolean removeDef = messageHandler.hasMessages(MSG_HIDE_PROGRESS);
                if (removeDef) {
                    messageHandler.removeMessages(MSG_HIDE_PROGRESS);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 1000);
                }

                // Below 100 the bar is only updated while it is visible.
                if (newProgress >= 0 && newProgress < 100) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setProgress(newProgress);
                    }
                } else if (newProgress >= 100) {
                    // At 100 the bar is filled and any pending hide is replaced by one 200 ms out.
                    if (removeDef) {
                        messageHandler.removeMessages(MSG_HIDE_PROGRESS);
                    }
                    progressBar.setProgress(100);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 200);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links marked by the script injected in onPageFinished open in an external app
                // through ACTION_VIEW; a failure such as no app to handle them is ignored, and
                // returning true stops the WebView from loading the marked URL. All other URLs
                // return false and load in place.
                if(url.startsWith("newtab:")){
                    Uri uri = Uri.parse(url.replaceFirst("newtab:",""));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {}
                    return true;
                }
                return false;
            }

            // The default implementation of this overload passes main-frame errors on to the older
            // overload below, which is what sets loadFailed; here only subresource errors are
            // logged.
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame() && request != null && request.getUrl() != null && error != null) {
                    Logger.log(TAG, "onReceivedResourceError = {"+request.getUrl().toString()+",errorCode:"+error.getErrorCode()+",description:"+error.getDescription()+"}");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log(TAG, "onReceivedMainFrameError = {"+ failingUrl +",errorCode:"+errorCode+",description:"+description+"}");
                loadFailed = true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Maps the primary certificate error to a message; any other code gets the generic
                // invalid-certificate text.
                String msg;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        msg = getString(R.string.notification_error_ssl_date_invalid);
                        break;
                    case SslError.SSL_EXPIRED:
                        msg = getString(R.string.notification_error_ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        msg = getString(R.string.notification_error_ssl_idmismatch);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        msg = getString(R.string.notification_error_ssl_not_yet_valid);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        msg = getString(R.string.notification_error_ssl_untrusted);
                        break;
                    default:
                        msg = getString(R.string.notification_error_ssl_cert_invalid);
                        break;
                }
                // Confirm lets the load continue, while the cancel button or cancelling the dialog
                // stops it, so the handler gets an answer on each of these paths.
                AlertDialog.Builder builder = new AlertDialog.Builder(AgreementActivity.this);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the bar again for each new page, including redirects and retries.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.log(TAG, "onPageFinished = " + url + " ------mIsErrorPage = " + loadFailed);
                // Hides the bar 800 ms later, unless progress callbacks move that time.
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 800);
                if (loadFailed) {
                    showErrorPage();
                } else {
                    showAgreementActions();
                    // The injected script finds every link with target _blank, sets its target to
                    // _self and prefixes its href with "newtab:", so tapping it reaches
                    // shouldOverrideUrlLoading instead of opening a new window.
                    view.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');link.setAttribute('href','newtab:' + link.href);}}}");
                }
                // Cleared after use so the next load, such as a retry from the error page, starts
                // out marked as good.
                loadFailed = false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Offline, cached pages are used first so a page seen before can still show.
        if (CommonUtils.isNetworkAvailable()) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // JavaScript is needed for the injected link script and for the JsBridge calls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // Appends the app's own suffix to the user agent so the page can recognize requests from
        // this screen.
        String userAgentString = webSettings.getUserAgentString();
        if (TextUtils.isEmpty(userAgentString)) {
            userAgentString = getUserAgentSuffix();
        } else {
            userAgentString += getUserAgentSuffix();
        }
        webSettings.setUserAgentString(userAgentString);

        // Exposes JsBridge to the page's script under the given name.
        webView.addJavascriptInterface(new JsBridge(), "MiDriveAppJs");
        webView.requestFocus();

        errorPageView = findViewById(R.id.error_page);
        // Tapping the error page retries the same localized URL; loadFailed was already reset when
        // the failed page finished.
        errorPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl(buildLocalizedUrl(appConfigs.appParamList.h5agreement));
            }
        });
    }

    public String getUserAgentSuffix() {
        // Starts with a space so it stays separate from the default user agent it is appended to.
        return " " + AppBuildInfo.APPLICATION_ID + "/1.0.2 (all_mijia)";
    }

    /**
     * INVISIBLE keeps the buttons' layout space while the error page shows; in agreed mode there
     * is nothing to hide.
     */
    private void showErrorPage() {
        if (!agreed) {
            if (upgradeMode) {
                tipView.setVisibility(View.INVISIBLE);
            }
            buttonContainer.setVisibility(View.INVISIBLE);
        }
        errorPageView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after each good page load. Not yet agreed, it brings the tip and buttons back; agreed,
     * it sets the title bar's deny button, which after confirmation sends version 0 and, on
     * success, clears the cache and sends the finish broadcast with LoginActivity's class name.
     */
    public void showAgreementActions() {
        if (!agreed) {
            if (upgradeMode) {
                tipView.setVisibility(View.VISIBLE);
            }
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            setNextButton(getString(R.string.deny), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog dialog = new MessageDialog(AgreementActivity.this);
                    dialog.setMessage(AgreementActivity.this.getString(R.string.app_agreement_and_privacy_deny));
                    dialog.setLeftButton(AgreementActivity.this.getString(R.string.cancel), null);
                    dialog.setRightButton(AgreementActivity.this.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            new UserAgreementService(AgreementActivity.this, new ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean res) {
                                    hideLoadingDialog();
                                    AppUtils.clearAllCache(AgreementActivity.this, true, null);
                                    BaseProjectActivity.sendFinishActivityBroadcast(AgreementActivity.this, false, LoginActivity.class.getName());
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    hideLoadingDialog();
                                    showToast(msg);
                                }
                            }).updateAgreementVersion(0);
                        }
                    });
                    dialog.show();
                }
            });
        }
        errorPageView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_AGREE, agreed);
        outState.putBoolean(EXTRA_UPGRADE, upgradeMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Deny when not yet agreed makes no server call: it only clears the cache and sends
            // the finish broadcast.
            case R.id.deny:
                AppUtils.clearAllCache(this, true, null);
                BaseProjectActivity.sendFinishActivityBroadcast(this, false, LoginActivity.class.getName());
                break;
            case R.id.agree:
                showLoading();
                // Agree sends the config's current agreement version; on success the screen
                // closes, on error it stays open with a toast.
                new UserAgreementService(this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean res) {
                        hideLoadingDialog();
                        finish();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        hideLoadingDialog();
                        showToast(msg);
                    }
                }).updateAgreementVersion(appConfigs.agreementVersion);
                break;
        }
    }

    /**
     * Created in onCreate on the main thread, so the no-argument Handler uses the main looper and
     * handleMessage may touch views.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TITLE:
                    setTitle((String) msg.obj);
                    break;
                case MSG_GO_BACK:
                    finish();
                    break;
                case MSG_JUMP_WIFI_SETTING:
                    CommonUtils.openWifiSettings(AgreementActivity.this);
                    finish();
                    break;
                case MSG_HIDE_PROGRESS:
                    // Resets the bar so the next page starts from zero.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    // js监听类, 与h5对接
    public class JsBridge {
        /**
         * Methods marked with JavascriptInterface are called on a WebView background thread, so
         * each one posts a message instead of touching the UI.
         */
        @JavascriptInterface
        public void setTitleJS(String title) {
            messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SET_TITLE, 0, 0, title));
        }

        @JavascriptInterface
        public void goBack() {
            messageHandler.sendEmptyMessage(MSG_GO_BACK);
        }

        @JavascriptInterface
        public void jumpWifiSetting() {
            messageHandler.sendEmptyMessage(MSG_JUMP_WIFI_SETTING);
        }
    }

}

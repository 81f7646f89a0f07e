/*
 * A base activity that hosts one WebView, loads a start address supplied by a subclass with a
 * locale parameter added, and manages the screen around it. WebView callbacks post title, reload
 * and hide-progress work to a main-thread Handler, set an error flag that onPageFinished turns
 * into a tap-to-reload error page, and swap the page for a fullscreen custom view and back. A
 * page's file input is routed to an image, video or general picker after the storage permission is
 * granted. The one pending chooser callback is shared state, answered in onActivityResult or
 * released with null wherever no file will come. onCreate must create the handler before initViews
 * installs the clients, and initViews must run before loadPage.
 */
package com.mibetro.midrive.base.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.util.ActivityUtils;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.ui.view.SelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @description: 封装的webViewActivity
 */
public abstract class BaseWebViewActivity extends BaseProjectActivity {

    private static final String TAG = BaseWebViewActivity.class.getSimpleName();
    /**
     * Message codes handled by MessageHandler.
     */
    private static final int MSG_SET_TITLE = 1;
    private static final int MSG_RELOAD = 2;
    private static final int MSG_HIDE_PROGRESS = 3;
    /**
     * One request code serves every picker, so onActivityResult answers the pending callback
     * whichever picker returns.
     */
    private static final int REQUEST_FILE_CHOOSER = 10000;

    private WebView webView;
    private ProgressBar progressBar;
    private View errorPage;
    private TextView errorMessage;
    private ImageView errorIcon;
    private Handler messageHandler;
    /**
     * False while a custom view such as fullscreen video is shown; onBackPressed and showErrorPage
     * check it to leave fullscreen first.
     */
    private boolean portrait = true;
    private FrameLayout videoContainer;
    /**
     * Kept from onShowCustomView and told the view is hidden whenever fullscreen ends, whether by
     * the page, the back key or the error page.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Raw type because it holds either a ValueCallback<Uri> from the openFileChooser hooks or a
     * ValueCallback<Uri[]> from onShowFileChooser; onActivityResult chooses the value type by SDK
     * level.
     */
    private ValueCallback fileCallback;
    /**
     * Set by the main-frame error callback, then read and cleared in onPageFinished, so one error
     * shows the error page for exactly one finished load.
     */
    private boolean errorOccurred;
    /**
     * The address of the main-frame page, set in onPageStarted and by loadPage before it loads the
     * start address. It is volatile because JavaScript bridge methods read it on a background
     * thread, where WebView methods such as getUrl may not be called.
     */
    private volatile String mainFrameUrl;
    /**
     * Runs releaseFileCallback when the storage permission is denied.
     */
    private final ThrowingAction releaseFileCallbackAction = new ThrowingAction() {
        @Override
        public void run() {
            releaseFileCallback();
        }
    };

    /**
     * Title shown until the page reports its own.
     */
    public abstract String getInitialTitle();

    /**
     * Start address; when empty, loadPage loads nothing. isStartHostPage also compares against its
     * host.
     */
    public abstract String getPageUrl();

    /**
     * Appended directly to the default user agent with no separator, so the suffix carries any
     * leading space it needs.
     */
    public abstract String getUserAgentSuffix();

    /**
     * True only while the main-frame page is on the host of the start address, getPageUrl. Bridge
     * methods that hand out the user token or act for the user check it, so pages on other hosts
     * that the user navigates to cannot use them.
     */
    protected boolean isStartHostPage() {
        // The volatile field is read once so the whole check uses one value. A page host that
        // differs from the start host only in letter case still passes; an address without a host
        // gives false.
        String pageUrl = mainFrameUrl;
        String startUrl = getPageUrl();
        String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        return host != null && startUrl != null && host.equalsIgnoreCase(Uri.parse(startUrl).getHost());
    }

    /**
     * Hook called after settings and the user agent are set but before loadPage, so a subclass can
     * add JavaScript interfaces or change settings before the first load.
     */
    public void onWebViewReady(WebView webView) {

    }

    /**
     * Returning true stops the WebView from loading the address; the default false lets it load
     * every link itself.
     */
    public boolean shouldOverrideUrl(WebView webView, String url) {
        return false;
    }

    /**
     * Created with no looper argument in onCreate, so it binds to the main thread and every
     * message touches views there.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case MSG_SET_TITLE:
                    setTitle((String) msg.obj);
                    break;
                case MSG_RELOAD:
                    // The bar is shown first because onProgressChanged only draws progress below
                    // 100 while the bar is visible.
                    progressBar.setVisibility(View.VISIBLE);
                    webView.reload();
                    break;
                case MSG_HIDE_PROGRESS:
                    // Reset to 0 so the next load starts from an empty bar.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enableSlowWholeDocumentDraw must be called before any WebView exists, and setContentView
        // inflates one, so this comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_base_webview);

        // The close button finishes at once, unlike the back key, which first steps back through
        // page history.
        setReturnButton(R.drawable.ic_home_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(getInitialTitle());
        ActivityUtils.init(this);

        // The clients installed in initViews post to this handler, so it must exist before them
        // and before loadPage triggers callbacks.
        messageHandler = new MessageHandler();
        initViews();
        loadPage();
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        errorPage = findViewById(R.id.error_page);
        errorMessage = (TextView) findViewById(R.id.error_msg);
        errorIcon = (ImageView) findViewById(R.id.error_icon);
        videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.debug(TAG, "onReceivedTitle =" + title);
                messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SET_TITLE, 0, 0, title));
            }

            @Override
            public void onCloseWindow(WebView window) {
                Logger.debug(TAG, "onCloseWindow");
                // A page calling window.close() ends the activity.
                finish();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts become toasts; result.cancel() answers the dialog at once so the script
                // does not wait, and returning true keeps the WebView from showing its own dialog.
                if (!TextUtils.isEmpty(message)) {
                    showToast(message);
                }
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Logger.info(TAG, "onJsConfirm " + message);
                // Confirm and prompt dialogs are only logged and left to the default handling.
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Logger.info(TAG, "onJsPrompt " + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = "consoleMessage :::" + consoleMessage.message()
                        + " " + consoleMessage.lineNumber() + " "
                        + consoleMessage.sourceId();
                Logger.debug(TAG, msg);
                // Returning true marks the message as handled after it is logged here.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A pending hide means a load just reached 100 and progress has started again, so
                // the hide is pushed back 1000 ms. Trace: 100 posts a hide at 200 ms; a 30 within
                // that window reschedules it to 1000 ms and draws 30; the next 100 replaces it
                // with a 200 ms hide.
                boolean flag = messageHandler.hasMessages(MSG_HIDE_PROGRESS);
                if (flag) {
                    messageHandler.removeMessages(MSG_HIDE_PROGRESS);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 1000);
                }

                if (newProgress >= 0 && newProgress < 100) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setProgress(newProgress);
                    }
                } else if (newProgress >= 100) {
                    if (flag) {
                        messageHandler.removeMessages(MSG_HIDE_PROGRESS);
                    }
                    // At 100 the bar is filled, then hidden 200 ms later by MSG_HIDE_PROGRESS.
                    progressBar.setProgress(100);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 200);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The page is hidden and the custom view placed in the container; the callback is
                // kept so the WebView can be told when fullscreen ends.
                enterFullscreen();
                webView.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(view);
                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                exitFullscreen();
                // The page is told its view is hidden, and the container is emptied so the view is
                // not held after fullscreen.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                webView.setVisibility(View.VISIBLE);
                videoContainer.removeAllViews();
                videoContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                // Any pending chooser is answered before the new callback is kept, because each
                // one waits for an answer.
                releaseFileCallback();
                fileCallback = uploadMsg;
                // The page's accept type is passed unchanged as the intent's MIME type; the result
                // comes back as one Uri in the older branch of onActivityResult.
                pickFile(acceptType);
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                releaseFileCallback();
                fileCallback = uploadMsg;
                pickFile(acceptType);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                releaseFileCallback();
                fileCallback = valueCallback;

                // Only a single non-empty accept type skips the dialog: for example "Image/PNG "
                // trims and lowercases to "image/png" and opens the image picker once permission
                // is granted. Several types, none, or one such as a document type all fall through
                // to the dialog. Returning true tells the WebView this activity will answer the
                // callback.
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (null != acceptTypes && 1 == acceptTypes.length && !TextUtils.isEmpty(acceptTypes[0])) {
                    String acceptType = acceptTypes[0].trim().toLowerCase();
                    if (acceptType.startsWith("image/")) {
                        requestPermissions(new ThrowingAction() {
                            @Override
                            public void run() throws Exception {
                                openImagePicker();
                            }
                        }, releaseFileCallbackAction, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return true;
                    } else if (acceptType.startsWith("video/")) {
                        requestPermissions(new ThrowingAction() {
                            @Override
                            public void run() throws Exception {
                                openVideoPicker();
                            }
                        }, releaseFileCallbackAction, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return true;
                    }
                }

                showChooserDialog(fileChooserParams);
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only this String overload routes to the subclass hook.
                return shouldOverrideUrl(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The super call forwards main-frame errors to the older overload below, which
                // sets errorOccurred; here subresource errors are only logged.
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame() && null != request && null != request.getUrl() && null != error) {
                    String url = request.getUrl().toString();
                    Logger.debug(TAG, "onReceivedResourceError = {" + url + ",errorCode:" + error.getErrorCode() + ",description:" + error.getDescription() + "}");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.debug(TAG, "onReceivedMainFrameError = {" + failingUrl + ",errorCode:" + errorCode + ",description:" + description + "}");
                errorOccurred = true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                           SslError error) {
                int errTextId;

                // The message text follows the primary error; SSL_INVALID and any unknown code
                // share the generic certificate text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        errTextId = R.string.notification_error_ssl_not_yet_valid;
                        break;
                    case SslError.SSL_EXPIRED:
                        errTextId = R.string.notification_error_ssl_expired;
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errTextId = R.string.notification_error_ssl_idmismatch;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errTextId = R.string.notification_error_ssl_untrusted;
                        break;
                    case SslError.SSL_DATE_INVALID:
                        errTextId = R.string.notification_error_ssl_date_invalid;
                        break;
                    case SslError.SSL_INVALID:
                    default:
                        errTextId = R.string.notification_error_ssl_cert_invalid;
                        break;
                }
                // The load is cancelled rather than allowed to continue; the dialog only informs,
                // and its one button just dismisses it.
                handler.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebViewActivity.this);
                builder.setMessage(errTextId);

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the main-frame address for isStartHostPage; showing the bar lets the
                // coming progress updates be drawn.
                mainFrameUrl = url;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished = " + url + " ------" + "mIsErrorPage = " + errorOccurred);
                // Hides the bar 800 ms after the finish in case no 100 progress update arrives;
                // onProgressChanged may reschedule it.
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 800);
                if (errorOccurred) {
                    // A tap posts a reload 500 ms later and hides the icon and text; the error
                    // page stays until the next clean finish calls showWebView.
                    showErrorPage(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageHandler.sendEmptyMessageDelayed(MSG_RELOAD, 500);
                            hideErrorMessage();
                        }
                    });
                } else {
                    showWebView();
                    // A title starting with "http" looks like an address, so it is skipped and the
                    // bar keeps its current title.
                    if (!TextUtils.isEmpty(webView.getTitle()) && !webView.getTitle().startsWith("http")) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SET_TITLE, 0, 0,
                                webView.getTitle()));
                    }
                }
                // Cleared after every finish so an error affects one load only.
                errorOccurred = false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // The cache mode is chosen once, at setup; with no network, cached copies are used even
        // when stale.
        if (CommonUtils.isNetworkAvailable()) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        String originUserAgent = webSettings.getUserAgentString();
        // With an empty default user agent, the suffix alone becomes the user agent.
        webSettings.setUserAgentString(TextUtils.isEmpty(originUserAgent) ? getUserAgentSuffix() : originUserAgent + getUserAgentSuffix());
        onWebViewReady(webView);
        webView.requestFocus();

        // setWebContentsDebuggingEnabled is static and applies to every WebView in the app, and is
        // turned on only when the application flag is set.
        if (BaseApplication.stethoInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    private void pickFile(String acceptType) {
        // A general content picker limited to openable items; if no activity can take it, the user
        // sees a toast and the page's callback is released.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType);
        try {
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            showToast(getString(R.string.cant_open));
            releaseFileCallback();
        }
    }

    /**
     * Dialog positions 0, 1 and 2 follow the order the items are added, so adding or reordering
     * items needs the same change in onItemSelected.
     */
    private void showChooserDialog(final WebChromeClient.FileChooserParams fileChooserParams) {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.select_picture));
        items.add(getString(R.string.select_video));
        items.add(getString(R.string.select_file));
        final SelectDialog selectDialog = new SelectDialog(this);
        selectDialog.setItems(items);
        // Closed without a choice, the dialog releases the page's file input.
        final boolean[] chosen = new boolean[1];
        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!chosen[0]) {
                    releaseFileCallback();
                }
            }
        });
        selectDialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Marked first so that a dismissal after a pick leaves the callback for the picker
                // to answer.
                chosen[0] = true;
                if (position == 0) {
                    requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            openImagePicker();
                        }
                    }, releaseFileCallbackAction, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (position == 1) {
                    requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            openVideoPicker();
                        }
                    }, releaseFileCallbackAction, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (position == 2) {
                    // This option uses the intent the WebView builds from the page's input, so the
                    // page's accept types are kept.
                    requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            launchFileChooser(fileChooserParams);
                        }
                    }, releaseFileCallbackAction, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });
        selectDialog.show();
    }

    /**
     * Answers a pending chooser callback with null. The WebView opens no new chooser until the
     * last one is answered, so this runs whenever no file can come: the chooser dialog closed
     * without a choice, the storage permission denied, or no picker could be opened. A new chooser
     * request also releases the one it replaces.
     */
    private void releaseFileCallback() {
        if (null != fileCallback) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    private void openImagePicker() {
        // Picks from the shared image store; the result comes back through onActivityResult with
        // the shared request code.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent imagePickerIntent = Intent.createChooser(intent, null);
        try {
            startActivityForResult(imagePickerIntent, REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            showToast(getString(R.string.cant_open));
            releaseFileCallback();
        }
    }

    private void openVideoPicker() {
        // Same as openImagePicker, but for the shared video store.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        Intent videoPickerIntent = Intent.createChooser(intent, null);
        try {
            startActivityForResult(videoPickerIntent, REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            showToast(getString(R.string.cant_open));
            releaseFileCallback();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void launchFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        // Reached only from the dialog opened by onShowFileChooser, which the WebView calls from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
            } catch (Exception e) {
                showToast(getString(R.string.cant_open));
                releaseFileCallback();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult gives null when the picker was cancelled or returned nothing;
                // answering null still frees the page's file input.
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                if (null != fileCallback) {
                    try {
                        // Any exception while delivering the value becomes a toast, and the
                        // callback is cleared either way so the next chooser can open.
                        fileCallback.onReceiveValue(result);
                    } catch (Exception e) {
                        showToast(getString(R.string.cant_open));
                    }
                    fileCallback = null;
                }
            } else {
                // The older hooks take one Uri: the returned data when the result is OK, otherwise
                // null.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (null != fileCallback) {
                    try {
                        fileCallback.onReceiveValue(result);
                    } catch (Exception e) {
                        showToast(getString(R.string.cant_open));
                    }
                    fileCallback = null;
                }
            }
        }
    }

    /**
     * Locks landscape, sets the fullscreen and no-limits window flags, hides the navigation bar
     * and the title bar; exitFullscreen undoes each step and restores portrait.
     */
    public void enterFullscreen() {
        portrait = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        hideSystemUi();
        hideTitleBar();
    }

    public void exitFullscreen() {
        portrait = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &=
                (~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        showSystemUi();
        showTitleBar();
    }

    public void hideSystemUi() {
        // OR keeps the flags already set; sticky immersive mode lets the bars come back briefly on
        // a swipe and hide again.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void showSystemUi() {
        // Clears only the two bits hideSystemUi added, leaving other visibility flags as they
        // were.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility() & (~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        errorPage.setVisibility(View.GONE);
    }

    public void showErrorPage(View.OnClickListener listener) {
        // When a video is fullscreen, it is closed the same way the back key does before the page
        // is swapped for the error page.
        if (!portrait) {
            exitFullscreen();
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            webView.setVisibility(View.VISIBLE);
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
        }
        // Hidden even after the fullscreen branch made it visible, because the error page replaces
        // it.
        webView.setVisibility(View.GONE);
        errorPage.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.VISIBLE);
        errorPage.setOnClickListener(listener);
    }

    public void hideErrorMessage() {
        // INVISIBLE, unlike GONE, keeps the layout space while the error page stays visible and
        // clickable during the reload.
        errorIcon.setVisibility(View.INVISIBLE);
        errorMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The back key first leaves fullscreen, then steps back through page history, and only
        // then closes the activity.
        if (!portrait) {
            exitFullscreen();
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            webView.setVisibility(View.VISIBLE);
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void loadPage() {
        if (TextUtils.isEmpty(getPageUrl())) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        StringBuilder builder = new StringBuilder();
        builder.append(getPageUrl());
        // The locale is added as a query parameter: "page" becomes "page?locale=..." and
        // "page?a=1" becomes "page?a=1&locale=...". For Chinese in Simplified script in China the
        // value is "zh_Hans_CN", for US English "en_US", and for a language with no script or
        // country just "de".
        if (builder.toString().contains("?")) {
            builder.append("&locale=");
        } else {
            builder.append("?locale=");
        }
        Locale locale = getResources().getConfiguration().locale;
        builder.append(locale.getLanguage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(locale.getScript())) {
            builder.append("_").append(locale.getScript());
        }
        if (!TextUtils.isEmpty(locale.getCountry())) {
            builder.append("_").append(locale.getCountry());
        }
        String url = builder.toString();
        // Set before loadUrl so isStartHostPage already holds for bridge calls made before
        // onPageStarted runs.
        mainFrameUrl = url;
        webView.loadUrl(url);
    }
}

/*
 * Hosts a web page inside the app and links its script to native features. The start URL and title
 * come from the Intent or from saved state. handleUrl may first resolve a redirect page or fetch
 * an access token into a cookie, and the handlingUrl flag holds back loadPage until that work
 * ends. Two objects registered on the WebView take calls from page script and post Message codes
 * to the handler, and onHandleMessage does the work: titles, closing, Wi-Fi settings, proxied
 * HTTP, share buttons and image picking. Picked or captured photos are downscaled, JPEG-compressed
 * and returned to the page as base64 data URIs through callJavaScript.
 */
package com.mibetro.midrive.app.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.AccessTokenRequest;
import com.mibetro.midrive.app.account.AdvertisementPageService;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.WebAccessToken;
import com.mibetro.midrive.app.model.WebViewCookie;
import com.mibetro.midrive.app.model.WebViewShareData;
import com.mibetro.midrive.app.ui.view.ForwardMenu;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.app.util.UriUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.ProxyRequest;
import com.mibetro.midrive.base.model.ProxyResponse;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.mibetro.midrive.base.service.cookie.ProxyRequester;
import com.mibetro.midrive.base.ui.BaseWebViewActivity;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SelectDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseWebViewActivity by supplying the URL, title and user agent suffix through its
 * overrides and by handling the bridge messages. Several fields are only valid after an earlier
 * step: snsManager and imageDisplayer after showShareDialog, cacheDir after pickPhoto or
 * takePhoto, and webView after onWebViewReady.
 */
public class WebViewActivity extends BaseWebViewActivity {

    /**
     * Serves both as the Intent extra name and as the saved-state key for the page address, so a
     * restored activity reads the same key it was launched with.
     */
    public static final String URL_KEY = "url";
    public static final String PAGE_TITLE_KEY = "page_initial_title";
    public static final String COOKIE_LIST_KEY = "cookie_list";
    /**
     * Intent extra holding a WebViewCookie parcelable. When it is present on first launch,
     * onCreate requests an access token and writes it into this cookie before the page loads.
     */
    public static final String ACCESS_TOKEN_COOKIE_KEY = "access_token_for_web_cookie";
    private static final String TAG = "WebViewActivity";
    /**
     * Fixed name of the camera output file inside cacheDir. takePhoto writes to it and
     * onActivityResult reads it back, so both must use this same name.
     */
    public static final String AUTH_VERIFY_FILE = "auth_verify.jpg";
    private String pageInitialTitle;
    private String pageUrl;
    private WebView webView;

    /**
     * Message codes for Message.what. Some share integer values with the REQUEST_ codes below,
     * which does not clash because those are compared only against onActivityResult request codes.
     */
    private static final int MSG_TITLE = 1;  //设置标题栏
    private static final int MSG_CLOSE = 2;  //关闭
    private static final int REQUEST_PICK_IMAGE = 1; //选择图片
    private static final int REQUEST_CAPTURE_IMAGE = 2;//拍照
    private static final int MSG_SELECT_IMAGE_FILE = 3;//授权照片-V1版
    private static final int MSG_JUMP_WIFI = 4;//跳转系统设置
    private static final int MSG_SELECT_IMAGE_BASE64 = 5;//选择图片
    private static final int MSG_HTTP_PROXY = 6;//请求代理
    private static final int MSG_TITLE_BAR_MODE = 7;//标题栏模式
    private static final int MSG_SHOW_SHARE = 8;//显示分享按钮
    private static final int MSG_HIDE_SHARE = 9;//隐藏分享按钮
    private static final int MSG_SHARE = 10;//显示分享对话框
    private static final int MSG_LOGIN_EXPIRED = 11;//登录过期

    /**
     * Element identifier sent by the page for the V1 image flow. When it is non-empty it takes
     * priority over imageTargetV2 in sendResult.
     */
    private String imageTarget;//图片--base64--
    /**
     * Request code from the V2 flow, echoed back as the first argument of
     * window.BridgeApi.setAuditImgBase64Val.
     */
    private String imageTargetV2;
    private ProxyRequester proxyRequester;//代理请求
    /**
     * Directory set by pickPhoto and takePhoto. onActivityResult rebuilds the capture file path
     * from it, so it must be set before the camera result arrives.
     */
    private File cacheDir;
    private ISnsManager snsManager;

    private ImageDisplayer imageDisplayer;

    /**
     * Chosen by MSG_TITLE_BAR_MODE and read only when MSG_SHOW_SHARE builds the share button. The
     * title bar mode must therefore be set before the button is shown for its icon to match.
     */
    private boolean shareIconDark = true;
    /**
     * True while a redirect page lookup or a token request is in flight. loadPage does nothing
     * while it is set, and each async callback clears it before calling loadPage.
     */
    private boolean handlingUrl;//处理url

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On restore the saved URL is the page that was showing. handleUrl and the token request
        // are skipped, so handlingUrl stays false and the saved page loads directly.
        if (savedInstanceState != null) {
            this.pageInitialTitle = savedInstanceState.getString(PAGE_TITLE_KEY);
            this.pageUrl = savedInstanceState.getString(URL_KEY);
        } else {
            this.pageInitialTitle = getIntent().getStringExtra(PAGE_TITLE_KEY);
            this.pageUrl = getIntent().getStringExtra(URL_KEY);
            // Runs before super.onCreate, so any loadPage call made during it already sees the
            // handlingUrl value decided here.
            handleUrl(this.pageUrl);
            // A page that needs the login (the BBS) comes with its access_token cookie to fill.
            WebViewCookie tokenCookie = getIntent().getParcelableExtra(ACCESS_TOKEN_COOKIE_KEY);
            // Skipped when handleUrl has already started its own work, so an ExchangeWebToken or
            // redirect URL takes precedence over this extra and only one token request starts.
            if (tokenCookie != null && !handlingUrl) {
                requestAccessToken(tokenCookie, this.pageUrl);
            }
        }

        // The fields above are set first, so getPageUrl and getInitialTitle already return them
        // while super.onCreate runs.
        super.onCreate(savedInstanceState);
        this.proxyRequester = new ProxyRequester(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's current address rather than pageUrl, so after a restore the user
        // returns to the page they had navigated to.
        outState.putString(URL_KEY, webView.getUrl());
        outState.putString(PAGE_TITLE_KEY, this.pageInitialTitle);
    }

    /**
     * Decides whether url needs native work before it can load, and sets handlingUrl to match. A
     * redirect-page URL is resolved by AdvertisementPageService, and the result is fed back
     * through handleUrl, so a chain of such pages is followed until an ordinary URL remains. An
     * ExchangeWebToken URL is split into a base address and a cookie description. Anything else,
     * or an empty url, leaves handlingUrl false so the page loads at once.
     */
    private void handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            handlingUrl = false;
            return;
        }

        handlingUrl = true;
        if (url.contains("/advertisementApi/goAdvertisementPage")) {
            //中转页
            new AdvertisementPageService(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    pageUrl = url;
                    handleUrl(url);
                    // Calls loadPage after the recursive handleUrl, but the load happens only when
                    // that call left handlingUrl false. If the new URL needs a token, the token
                    // callback does the load instead.
                    loadPage();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On failure the original pageUrl is loaded unchanged, because handlingUrl is
                    // cleared first.
                    handlingUrl = false;
                    loadPage();
                }
            }).requestAdvertisementPage(url);
        } else if (url.contains("?ExchangeWebToken=")) {
            //访问令牌验证
            String decodedUrl = null;
            try {
                // The whole URL is decoded so the JSON after the marker becomes readable. For
                // example, X?ExchangeWebToken=%7B%22path%22%3A%22%2F%22%7D decodes to
                // X?ExchangeWebToken={"path":"/"}.
                decodedUrl = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Everything before the first marker becomes baseUrl, which is both the cookie address
            // and later pageUrl. The part after it must be a JSON object, from which only domain
            // and path are read. Missing keys give empty strings from optString, and syncCookie
            // then leaves those attributes out.
            String[] splits = decodedUrl.split("\\?ExchangeWebToken=");
            final String baseUrl = splits[0];
            String cookieJson = splits[1];

            final WebViewCookie cookie = new WebViewCookie();
            cookie.setUrl(baseUrl);
            cookie.setName("access_token");
            try {
                JSONObject jsonObject = new JSONObject(cookieJson);
                cookie.setDomain(jsonObject.optString("domain"));
                cookie.setPath(jsonObject.optString("path"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The token response fills the cookie value. The page loads only after that, at
            // baseUrl without the marker part.
            requestAccessToken(cookie, baseUrl);
        } else {
            handlingUrl = false;
        }
    }

    /**
     * Fetches a web access token into the cookie, then loads baseUrl with it.
     */
    private void requestAccessToken(final WebViewCookie cookie, final String baseUrl) {
        // Sets handlingUrl first so no loadPage call slips through before the token arrives. On
        // success the token object is serialised to JSON as the cookie value, stored in the
        // WebView cookie store, and then the page loads. On error the message is shown and the
        // activity closes without loading anything.
        handlingUrl = true;
        new AccessTokenRequest(this, new ResultCallback<WebAccessToken>() {
            @Override
            public void onSuccess(WebAccessToken webAccessToken) {
                cookie.setValue(JSON.toJSONString(webAccessToken));
                syncCookie(cookie);

                handlingUrl = false;
                pageUrl = baseUrl;
                loadPage();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                showToast(errorMsg);
                finish();
            }
        }).requestAccessToken();
    }

    /**
     * Writes one cookie into the WebView's shared CookieManager, and ignores a cookie that lacks a
     * URL, name or value. The value is URL-encoded because the JSON token holds characters such as
     * ';' and ',' that would break the cookie syntax. For example, name access_token, domain .d
     * and path / give access_token=<encoded JSON>; Domain=.d; Path=/.
     */
    private void syncCookie(WebViewCookie cookie) {
        if (cookie == null
                || TextUtils.isEmpty(cookie.getUrl())
                || TextUtils.isEmpty(cookie.getName())
                || TextUtils.isEmpty(cookie.getValue())) {
            return;
        }

        // Before Lollipop, CookieSyncManager must exist before CookieManager is used, and its sync
        // writes the cookie to storage. From Lollipop on, flush does that instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookieString = cookie.getName() + "=" + URLEncoder.encode(cookie.getValue());
        if (!TextUtils.isEmpty(cookie.getDomain())) {
            cookieString += "; Domain=" + cookie.getDomain();
        }
        if (!TextUtils.isEmpty(cookie.getPath())) {
            cookieString += "; Path=" + cookie.getPath();
        }
        cookieManager.setCookie(cookie.getUrl(), cookieString);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * Every page load passes through this gate, so pending redirect or token work blocks both the
     * base class's load and any early load from a callback.
     */
    @Override
    public void loadPage() {
        if (!handlingUrl) {
            super.loadPage();
        }
    }

    @Override
    public boolean shouldOverrideUrl(WebView webView, String url) {
        //处理外链
        if (UriUtils.isExternalScheme(url)) {
            // Links whose scheme UriUtils.isExternalScheme accepts are handed to another app
            // through ACTION_VIEW. It returns true even when startActivity throws because no app
            // can open the link, so the WebView never tries to load such a link itself.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.shouldOverrideUrl(webView, url);
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Messages arrive here from the bridge objects, which WebView calls on a thread other than
        // the UI thread, so they pass work through the handler instead of touching views.
        // super.onHandleMessage sees each message first.
        super.onHandleMessage(msg);
        //设置标题
        if (msg.what == MSG_TITLE) {
            setTitle((String) msg.obj);
        } else if (msg.what == MSG_CLOSE) {
            finish();
        } else if (msg.what == MSG_JUMP_WIFI) {
            CommonUtils.openWifiSettings(this);
            finish();
        } else if (msg.what == MSG_SELECT_IMAGE_FILE) { //选择并返回图片文件V1
            // V1 leaves imageTargetV2 as it was. Because sendResult checks imageTarget first, the
            // V1 target wins while it is set.
            this.imageTarget = (String) msg.obj;
            Logger.debug(TAG + ".SELECT_IMAGE_FILE --- " + imageTarget);
            showImageSourceDialog();
        } else if (msg.what == MSG_SELECT_IMAGE_BASE64) { //选择并返回图片文件（base64）V2
            this.imageTargetV2 = (String) msg.obj;
            // Clearing imageTarget makes sendResult take the V2 branch even after an earlier V1
            // request.
            this.imageTarget = null;
            Logger.debug(TAG + ".SELECT_IMAGE_FILE --- " + imageTargetV2);
            showImageSourceDialog();
        } else if (msg.what == MSG_HTTP_PROXY) {//http请求代理
            Logger.debug("WebviewHttpProxy");
            try {
                Logger.debug("WebviewHttpProxy", "request::" + (String) msg.obj);
                // msg.obj is the JSON of a ProxyRequest, and its requestCode is echoed back so the
                // page can match the reply. The callback calls
                // window.BridgeApi.HttpProxyCallback(requestCode, headJson, body). If parsing or
                // execute throws, the exception is only printed and the page receives no callback.
                final ProxyRequest request = JSON.parseObject((String) msg.obj, ProxyRequest.class);
                proxyRequester.execute(request.url, request.requestBody, request.headers, new ProxyRequester.ResponseCallback() {
                    @Override
                    public void onResponse(ProxyResponse response) {
                        Logger.debug("WebviewHttpProxy", "requestCode:" + request.requestCode + " response::" + JSON.toJSONString(response));
                        callJavaScript("window.BridgeApi.HttpProxyCallback", request.requestCode, JSON.toJSONString(response.getHead()), response.getResponseBody());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.what == MSG_TITLE_BAR_MODE) {
            // An arg1 of 1 selects the dark style and the dark share icon. arg2 is the colour
            // already parsed by setTitleBarLightMode.
            shareIconDark = msg.arg1 == 1;
            setTitleBarStyle(msg.arg1 == 1, msg.arg2);
        } else if (msg.what == MSG_SHOW_SHARE) {
            final String url = (String) msg.obj;
            // url is the share data JSON captured at this point, and every tap reuses it. Taps for
            // which ClickThrottle.isRapidClick reports true are dropped, so rapid taps do not open
            // the menu twice.
            setMoreButton(shareIconDark ? R.drawable.ic_home_share : R.drawable.ic_home_share_light, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickThrottle.isRapidClick())
                        return;
                    showShareDialog(url);
                }
            });
        } else if (msg.what == MSG_HIDE_SHARE) {
            hideMoreButton();
        } else if (msg.what == MSG_SHARE) {
            showShareDialog((String) msg.obj);
        } else if (msg.what == MSG_LOGIN_EXPIRED) {
            // Hands control to UserTokenStore's gotoLoginExpired; this activity is not finished
            // here.
            UserTokenStore.getInstance(this).gotoLoginExpired();
        }
    }

    /**
     * Parses the page's share JSON and opens the channel menu. It does nothing when parsing gives
     * null, the title is empty, or a type 0 (link) share has no url. snsManager and imageDisplayer
     * are assigned here and read by shareTo, so shareTo must only run after this method. Picking a
     * channel shows the loading dialog, which the share path hides when it ends.
     */
    public void showShareDialog(String shareDataStr) {
        final WebViewShareData data = JSON.parseObject(shareDataStr, WebViewShareData.class);
        if (data == null
                || TextUtils.isEmpty(data.getTitle())
                || (data.getType() == 0 && TextUtils.isEmpty(data.getUrl()))) {
            return;
        }

        this.snsManager = BaseApplication.fromContext(this).getSnsManager();
        imageDisplayer = ServiceProvider.getImageDisplayer(this);

        ForwardMenu forwardMenu = new ForwardMenu(this);
        forwardMenu.setListener(new ForwardMenu.ForwardMenuListener() {
            @Override
            public void onSelect(int channel) {
                showLoading();
                shareTo(channel, data);
            }
        });
        forwardMenu.show();
    }

    /**
     * Checks the chosen channel's app, then builds a thumbnail and shares. Channels 0 and 1 use
     * supportShareWebByWeiXin and isWXInstalled. When the share is unsupported, loading is hidden
     * and the method returns. When the app is not installed, a dialog appears whose button hides
     * loading. Type 0 shares a link with a thumbnail from thumbUrl or the app icon; any other type
     * shares a capture of the whole page.
     */
    public void shareTo(final int channel, final WebViewShareData data) {
        switch (channel) {
            case 0:
            case 1: {
                boolean support = snsManager.supportShareWebByWeiXin(WebViewActivity.this);
                if (!support) {
                    hideLoadingDialog();
                    return;
                }
                boolean wxInstalled = snsManager.isWXInstalled(WebViewActivity.this);
                if (!wxInstalled) {
                    MessageDialog dialog = new MessageDialog(WebViewActivity.this);
                    dialog.setMessage(getString(R.string.wx_share_not_install));
                    dialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideLoadingDialog();
                        }
                    });
                    dialog.show();
                    return;
                }
            }
            break;
            case 2:
                // For channel 2 the support and install checks run only when isWBInstalled first
                // reports false; otherwise the share goes ahead directly.
                if (!snsManager.isWBInstalled(WebViewActivity.this)) {
                    boolean support = snsManager.supportShareWebByWB(WebViewActivity.this);
                    if (!support) {
                        hideLoadingDialog();
                        return;
                    }
                    boolean wbInstalled = snsManager.isWBInstalled(WebViewActivity.this);
                    if (!wbInstalled) {
                        MessageDialog dialog = new MessageDialog(WebViewActivity.this);
                        dialog.setMessage(getString(R.string.wb_share_not_install));
                        dialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideLoadingDialog();
                            }
                        });
                        dialog.show();
                        return;
                    }
                }
        }

        final int type = data.getType();
        final String url = data.getUrl();
        final String thumbImg = data.getThumbUrl();
        final String title = data.getTitle();
        final String desc = data.getDescruption();

        if (type == 0) {//分享链接
            // Without a thumbnail URL, the launcher icon becomes the link thumbnail.
            if (TextUtils.isEmpty(thumbImg)) {
                shareWithAppIcon(channel, url, title, desc);
            } else {
                imageDisplayer.loadImage(thumbImg, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String key, View view) {

                    }

                    @Override
                    public void onLoadingProgress(String key, View view, int progress) {
                        shareWithAppIcon(channel, url, title, desc);
                    }


                    @Override
                    public void onLoadingComplete(String key, View view, final Bitmap bitmap) {
                        // compressBitmapToLimit runs on a background thread. onPostExecute returns
                        // to the main thread to hide loading and share.
                        new AsyncTask<Bitmap, Void, byte[]>() {
                            @Override
                            protected byte[] doInBackground(Bitmap... params) {
                                return compressThumb(params);
                            }

                            @Override
                            protected void onPostExecute(byte[] bytes) {
                                shareThumb(bytes);
                            }

                            protected byte[] compressThumb(Bitmap... params) {
                                Bitmap bitmap = params[0];
                                return AppUtils.compressBitmapToLimit(bitmap);
                            }

                            protected void shareThumb(byte[] thumbBuffer) {
                                hideLoadingDialog();
                                shareWebPage(channel, url, title, desc, thumbBuffer);
                            }
                        }.execute(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String key, View view) {
                        // A cancelled thumbnail load falls back to the app icon, so the share
                        // still happens.
                        shareWithAppIcon(channel, url, title, desc);
                    }
                });
            }
        } else {
            // Non-link shares send the rendered page as an image. If captureBitmap returns null,
            // nothing is shared.
            final Bitmap bitmap = captureBitmap();
            if (bitmap != null) {
                AppUtils.generateThumbnail(bitmap, new ThrowingConsumer<byte[]>() {
                    @Override
                    public void accept(byte[] thumbBuffer) throws Exception {
                        // An empty thumbnail from generateThumbnail falls back to shareWithBitmap.
                        // That method uses the compressed app icon as the thumbnail but still
                        // shares the captured page.
                        if (thumbBuffer == null || thumbBuffer.length <= 0) {
                            shareWithBitmap(channel, title, desc, bitmap);
                        } else {
                            hideLoadingDialog();
                            shareImage(channel, title, desc, bitmap, thumbBuffer);
                        }
                    }
                });
            }
        }
    }


    /**
     * Decodes the launcher icon (applicationInfo.icon) and compresses it with
     * compressBitmapToLimit off the main thread. It then hides loading and shares the link with
     * the icon as thumbnail.
     */
    private void shareWithAppIcon(final int channel, final String url, final String title, final String desc) {
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                return compressAppIcon(params);
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                shareIconBytes(bytes);
            }

            protected byte[] compressAppIcon(Void... params) {
                Bitmap bitmap = BitmapFactory.decodeResource(WebViewActivity.this.getResources(), WebViewActivity.this.getApplicationInfo().icon);
                return AppUtils.compressBitmapToLimit(bitmap);
            }

            protected void shareIconBytes(byte[] thumbBuffer) {
                hideLoadingDialog();
                shareWebPage(channel, url, title, desc, thumbBuffer);
            }
        }.execute();
    }

    /**
     * Compresses the icon the same way as shareWithAppIcon. Here the result becomes the thumbnail
     * of an image share whose full image is the given bitmap.
     */
    public void shareWithBitmap(final int channel, final String title, final String desc, final Bitmap bitmap) {
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                return compressAppIcon(params);
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                shareBitmapBytes(bytes);
            }

            protected byte[] compressAppIcon(Void... params) {
                Bitmap bitmap = BitmapFactory.decodeResource(WebViewActivity.this.getResources(), WebViewActivity.this.getApplicationInfo().icon);
                return AppUtils.compressBitmapToLimit(bitmap);
            }

            protected void shareBitmapBytes(byte[] thumbBuffer) {
                hideLoadingDialog();
                shareImage(channel, title, desc, bitmap, thumbBuffer);
            }
        }.execute();
    }

    /**
     * 分享网页
     *
     * @param channel     渠道
     * @param url         链接
     * @param title       标题
     * @param description 描述
     * @param thumbBuffer 缩略图数据
     */
    private void shareWebPage(int channel, String url, String title, String description, byte[] thumbBuffer) {
        // Every final state (success, failure, cancel) hides the loading dialog shown when the
        // channel was picked; onStart leaves it up.
        StateCallback stateCallback = new StateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                hideLoadingDialog();
            }

            @Override
            public void onFailure() {
                hideLoadingDialog();
            }

            @Override
            public void onCancel() {
                hideLoadingDialog();
            }
        };

        // Channel 0 passes 1 and channel 1 passes 0 as the second argument of shareWebByWeiXin.
        // shareImage uses the same mapping, so the two must change together. Other channel values
        // share nothing.
        switch (channel) {
            case 0: {
                snsManager.shareWebByWeiXin(this, 1, url, title, description, thumbBuffer, stateCallback);
            }
            break;
            case 1: {
                snsManager.shareWebByWeiXin(this, 0, url, title, description, thumbBuffer, stateCallback);
            }
            break;
            case 2: {
                snsManager.shareWebByWB(this, url, title, description, thumbBuffer, stateCallback);
            }
            break;
        }
    }

    /**
     * Mirrors shareWebPage for image shares, with the same callback behaviour and the same mapping
     * from channel to argument, passing the full bitmap alongside its thumbnail.
     */
    private void shareImage(int channel, String title, String description, Bitmap bitmap, byte[] thumbBuffer) {
        StateCallback stateCallback = new StateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                hideLoadingDialog();
            }

            @Override
            public void onFailure() {
                hideLoadingDialog();
            }

            @Override
            public void onCancel() {
                hideLoadingDialog();
            }
        };

        switch (channel) {
            case 0: {
                snsManager.shareImgByWeiXin(this, 1, bitmap, title, description, thumbBuffer, stateCallback);
            }
            break;
            case 1: {
                snsManager.shareImgByWeiXin(this, 0, bitmap, title, description, thumbBuffer, stateCallback);
            }
            break;
            case 2: {
                snsManager.shareImgByWB(this, bitmap, title, description, thumbBuffer, stateCallback);
            }
            break;
        }
    }

    /**
     * 截屏
     */
    public Bitmap captureBitmap() {
        // From Lollipop on, the bitmap is the WebView's width by its content height scaled to
        // pixels, and the view draws into it; for example, contentHeight 2000 at scale 1.5 gives
        // 3000 pixels. Earlier versions record a Picture of the page and use its size, returning
        // null when either side is zero.
        Bitmap b = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float scale = webView.getScale();
            int height = (int) (webView.getContentHeight() * scale);
            b = Bitmap.createBitmap(webView.getWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            webView.draw(c);
        } else {
            final Picture picture = webView.capturePicture();
            int width = picture.getWidth();
            int height = picture.getHeight();

            if (width > 0 && height > 0) {
                b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                picture.draw(c);
            }
        }
        return b;
    }

    /**
     * 选择图片来源
     */
    public void showImageSourceDialog() {
        // Position 0 opens the camera and any other position opens the gallery, matching the order
        // in which the entries are added.
        List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.take_photo));
        actions.add(getString(R.string.fetch_from_gallery));
        SelectDialog dialog = new SelectDialog(this);
        dialog.setTitle(getString(R.string.select_photo));
        dialog.setItems(actions);
        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    takePhotoWithPermission();
                } else {
                    pickPhotoWithPermission();
                }
            }
        });
        dialog.show();
    }


    /**
     * 权限检查
     */
    public void pickPhotoWithPermission() {
        // pickPhoto is the action handed to requestPermissions for WRITE_EXTERNAL_STORAGE.
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                pickPhoto();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void pickPhoto() {
        cacheDir = AppUtils.getOrCreateCacheDir(this, "webFile");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            // ACTION_PICK on the external images URI opens a gallery picker, and the chosen
            // image's Uri returns in onActivityResult under REQUEST_PICK_IMAGE. When no app
            // handles the Intent, a toast is shown instead.
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(getString(R.string.cant_open));
        }

    }

    public void takePhotoWithPermission() {
        // takePhoto is the action for requestPermissions, which is given both CAMERA and
        // WRITE_EXTERNAL_STORAGE.
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                takePhoto();
            }
        }, null, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public void takePhoto() {
        cacheDir = AppUtils.getOrCreateCacheDir(this, "webFile");
        File filesDir = new File(cacheDir, AUTH_VERIFY_FILE);
        // An older non-empty capture is removed first because onActivityResult treats any
        // non-empty file as the new photo. Without this, a capture that wrote nothing would resend
        // the previous image.
        if (filesDir.exists() && filesDir.length() > 0) {
            filesDir.delete();
        }
        Logger.debug("takeImage", "auth_verify = " + filesDir.length());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", filesDir);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(filesDir);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(getString(R.string.cant_open));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results are read from the fixed file in cacheDir, and gallery results from the
        // path UriUtils resolves; both are encoded on a background thread. A cancelled result, an
        // empty file or a null Uri sends nothing to the page.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAPTURE_IMAGE) {
            File file = new File(cacheDir, AUTH_VERIFY_FILE);
            if (file.length() > 0) {
                Logger.debug("onActivityResult --拍照->" + file.getAbsolutePath());
                ImageEncodeTask task = new ImageEncodeTask(file.getAbsolutePath());
                task.execute(new String[0]);
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                Logger.debug("onActivityResult --相册->" + UriUtils.getPathFromUri(this, uri));
                ImageEncodeTask task = new ImageEncodeTask(UriUtils.getPathFromUri(this, uri));
                task.execute(new String[0]);
            }
        }
    }

    /**
     * Decodes the image at path at reduced size, compresses it to JPEG of about 500 KB at most,
     * and hands the bytes to sendResult on the main thread. It reads imageTarget and imageTargetV2
     * when it finishes, not when it starts.
     */
    private class ImageEncodeTask extends AsyncTask {
        private String path;
        private String mimeType = "image/*";

        public ImageEncodeTask(String path) {
            this.path = path;
            if (!TextUtils.isEmpty(path)) {
                this.mimeType = CommonUtils.getMimeType(new File(path), "image/*");
            }
        }

        //解析图片
        @Override
        protected Object doInBackground(Object[] params) {
            return encodeImage((String[]) params);
        }

        protected ByteArrayOutputStream encodeImage(String... params) {
            ByteArrayOutputStream out = null;
            Bitmap bitmap = decodeSampled(path);
            if (bitmap != null) {
                out = compressJpeg(bitmap);
            }
            return out;
        }

        /**
         * Reads only the bounds first, then decodes with an inSampleSize taken from the longer
         * side. Landscape or square images wider than 1080 px divide the width by 1080, and
         * portrait images taller than 720 px divide the height by 720, with the result truncated.
         * For example, 4000x3000 gives be = 3, 1500x3000 gives be = 4, and 800x600 stays at 1. An
         * unreadable file leaves both sizes at -1, so be stays 1 and the second decode returns
         * null.
         */
        private Bitmap decodeSampled(String path) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int w = options.outWidth;
            int h = options.outHeight;
            Logger.debug("getImage w= " + w + "   h= " + h);
            // 如果宽度大的话根据宽度固定大小缩放
            int be = 1;
            if (w >= h && w > 1080f) {
                be = (int) (options.outWidth / 1080f);
            } else if (w < h && h > 720f) {
                be = (int) (options.outHeight / 720f);
            }
            if (be <= 0) {
                be = 1;
            }
            options.inSampleSize = be;
            Logger.debug(" be = " + be);

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResult((ByteArrayOutputStream) result);
        }


        /**
         * With data present, the V1 target calls setAuditImgBase64Val(dataUri, target), while V2
         * calls window.BridgeApi.setAuditImgBase64Val(target, dataUri), so the argument order
         * differs between the two page functions. With neither target set, nothing is sent. An
         * empty or null stream shows the read error toast.
         */
        protected void sendResult(ByteArrayOutputStream stream) {
            super.onPostExecute(stream);
            if (stream != null && stream.size() > 0) {
                if (!TextUtils.isEmpty(imageTarget)) {
                    String base64Str = AppUtils.toDataUri(stream, mimeType);
                    Logger.debug("onPostExecute--->" + imageTarget + "---" + base64Str.length());
                    callJavaScript("setAuditImgBase64Val", base64Str, imageTarget);
                } else if (!TextUtils.isEmpty(imageTargetV2)) {
                    String base64Str = AppUtils.toDataUri(stream, mimeType);
                    Logger.debug("onPostExecute--->" + imageTargetV2 + "---" + base64Str.length());
                    callJavaScript("window.BridgeApi.setAuditImgBase64Val", imageTargetV2, base64Str);
                }
            } else {
                showToast(getString(R.string.read_photo_err));
            }
        }
    }

    /**
     * 压缩jpeg
     *
     * @param bit 待压缩的图片bit
     * @return 可进行base64编码的bytearrayoutputstream
     */
    public ByteArrayOutputStream compressJpeg(Bitmap bit) {

        // Compresses at quality 100, then retries 5 points lower while the result exceeds 500 KB,
        // so at most 20 retries end at quality 0 whatever the size. The size check uses whole
        // kilobytes, so 512,999 bytes counts as 500 and is accepted. The bitmap is recycled in
        // every case, so callers must not use it afterwards. The stream is returned after close,
        // which leaves a ByteArrayOutputStream's bytes readable.
        ByteArrayOutputStream out = null;

        try {
            out = new ByteArrayOutputStream();
            //先压缩一次
            int options = 100;
            bit.compress(Bitmap.CompressFormat.JPEG, options, out);

            //如果此时的大小大于500kb则降低options值
            while ((out.toByteArray().length / 1024) > 500 && options > 0) {
                //清楚baos
                out.reset();
                //压缩options每次降低5
                options -= 5;
                //然后将压缩结果存入baos
                bit.compress(Bitmap.CompressFormat.JPEG, options, out);
                Logger.debug(" options = " + options);
                Logger.debug(" fileSize = " + out.toByteArray().length / 1024);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                bit.recycle();
            } catch (Exception e) {
            }
        }
        return out;
    }

    @Override
    public String getPageUrl() {
        return this.pageUrl;
    }

    @Override
    public String getInitialTitle() {
        return this.pageInitialTitle;
    }

    @Override
    public void onWebViewReady(WebView webView) {
        // The WebView comes from the base class, and the bridges are added as soon as it arrives.
        // webView is non-null only from this point, which callJavaScript, captureBitmap and
        // onSaveInstanceState rely on.
        this.webView = webView;
        addJavascriptBridges();
    }

    @Override
    public String getUserAgentSuffix() {
        return " com.mibetro.mijia.app/1.0.2 ()";
    }

    /**
     * Page script sees WebViewJsBridge as MiDriveAppJs and WebViewCloseBridge as android_callback.
     * Both expose selectImageFile, which leads to the V2 and the V1 image flows respectively.
     */
    private void addJavascriptBridges() {
        webView.addJavascriptInterface(new WebViewJsBridge(), "MiDriveAppJs");
        webView.addJavascriptInterface(new WebViewCloseBridge(), "android_callback");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After super.onDestroy, removing every child of the decor view detaches the WebView and
        // the rest of the layout from the window.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
    }

    /**
     * Builds a javascript: URL that calls method with each argument as a single-quoted string, and
     * runs it in the page through loadUrl. For example, method f with the arguments it's and a
     * two-line value a/b gives javascript:f('it\'s','a\nb'). Backslashes are escaped before quotes
     * so the added escapes are not doubled.
     */
    public void callJavaScript(String method, String... params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:").append(method).append("(");
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    stringBuilder.append(",");
                }
                // escape the value so it stays inside the single-quoted JS string literal
                String param = params[i] == null ? null : params[i].replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                // A null argument is appended as the text null inside quotes, so the page receives
                // the string 'null', not a JS null.
                stringBuilder.append("'").append(param).append("'");
            }
        }

        stringBuilder.append(")");
        webView.loadUrl(stringBuilder.toString());
    }

    /**
     * Target of the shareStroke bridge call; the params text from the page is dropped here.
     */
    public void onShareStroke(String params) {
    }

    /**
     * WebView calls these methods on a thread other than the UI thread. Those that change the UI
     * post a Message or Runnable to handler and return at once, so a returned 1 means queued, not
     * done.
     */
    public class WebViewJsBridge {

        /**
         * Pages on another host than the start address get null.
         */
        @JavascriptInterface
        public String getUserToken() {
            // isStartHostPage is checked on every call, so the answer follows the page showing at
            // that moment.
            if (!isStartHostPage()) {
                return null;
            }
            return BaseApplication.fromContext(WebViewActivity.this).getUserToken().getToken();
        }

        @JavascriptInterface
        public void shareStroke(String params) {
            onShareStroke(params);
        }

        @JavascriptInterface
        public void setTitleJS(String title) {
            handler.sendMessage(handler.obtainMessage(MSG_TITLE, 0, 0, title));
        }

        @JavascriptInterface
        public void goBack() {
            handler.sendEmptyMessage(MSG_CLOSE);
        }

        @JavascriptInterface
        public void jumpWifiSetting() {
            handler.sendEmptyMessage(MSG_JUMP_WIFI);
        }

        /**
         * Pages on another host than the start address get 0 and nothing is requested.
         */
        @JavascriptInterface
        public int performHttpRequest(String requestCode) {
            if (!isStartHostPage()) {
                return 0;
            }
            // The JSON in requestCode is parsed later in onHandleMessage, so a return of 1 only
            // means the request was queued.
            Message message = handler.obtainMessage();
            message.what = MSG_HTTP_PROXY;
            message.obj = requestCode;
            handler.sendMessage(message);
            return 1;
        }

        @JavascriptInterface
        public int selectImageFile(String requestCode) {
            Logger.debug(" selectImageFile requestCode = " + requestCode);
            Message message = handler.obtainMessage();
            // This entry starts the base64 V2 flow, and its argument becomes imageTargetV2.
            message.what = MSG_SELECT_IMAGE_BASE64;
            message.obj = requestCode;
            handler.sendMessage(message);
            return 1;
        }

        @JavascriptInterface
        public int setTitleBarLightMode(int light, String color) {
            // Returns 1 only when color parses with Color.parseColor, for example #RRGGBB or
            // #AARRGGBB. An empty or unparsable color returns 0 and leaves the title bar
            // unchanged. light is passed on as arg1, where only the value 1 means dark.
            if (!TextUtils.isEmpty(color)) {
                try {
                    int iColor = Color.parseColor(color);
                    Message message = handler.obtainMessage();
                    message.what = MSG_TITLE_BAR_MODE;
                    message.arg1 = light;
                    message.arg2 = iColor;
                    handler.sendMessage(message);
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @JavascriptInterface
        public String getAppType() {
            // Returns a JSON object with type, module and channel from BaseApplication. A
            // JSONException is printed, and whatever keys were added so far are still returned.
            JSONObject object = new JSONObject();
            try {
                object.put("type", BaseApplication.fromContext(WebViewActivity.this).getChannelType());
                object.put("module", BaseApplication.fromContext(WebViewActivity.this).getChannelGroup());
                object.put("channel", BaseApplication.fromContext(WebViewActivity.this).getChannelCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        @JavascriptInterface
        public int setLayerType(final int layerType) {
            // setLayerType changes a view, so it is posted to the handler. A WebView not yet set
            // is skipped without error, and the null Paint argument means no paint.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.setLayerType(layerType, null);
                    }
                }
            });
            return 1;
        }

        @JavascriptInterface
        public void showShareButton(String url) {
            // showShareButton and showShareButtonV2 send the same message. url is share data JSON
            // for showShareDialog, not a page address.
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_SHARE, url));
        }

        @JavascriptInterface
        public void showShareButtonV2(String url) {
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_SHARE, url));
        }

        @JavascriptInterface
        public void hideShareButton() {
            handler.sendEmptyMessage(MSG_HIDE_SHARE);
        }

        @JavascriptInterface
        public void share(String shareData) {
            handler.sendMessage(handler.obtainMessage(MSG_SHARE, shareData));
        }

        @JavascriptInterface
        public void loginExpired() {
            handler.sendEmptyMessage(MSG_LOGIN_EXPIRED);
        }
    }

    /**
     * Second bridge, named android_callback. Its selectImageFile starts the V1 flow, which stores
     * the target in imageTarget.
     */
    private class WebViewCloseBridge {

        @JavascriptInterface
        public void closeWindow() {
            handler.sendEmptyMessage(MSG_CLOSE);
        }

        @JavascriptInterface
        public void selectImageFile(String target) {
            Logger.debug(" selectImageFile target = " + target);
            Message message = handler.obtainMessage();
            message.what = MSG_SELECT_IMAGE_FILE;
            message.obj = target;
            handler.sendMessage(message);
        }
    }
}

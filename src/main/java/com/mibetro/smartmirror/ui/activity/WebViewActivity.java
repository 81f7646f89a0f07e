/*
 * Hosts a web page in the base web-view activity and gives it a JavaScript bridge. Through the
 * bridge the page can read device, trip and SIM values, ask for a photo or a recorded video, send
 * HTTP calls through a native proxy, start payments and restyle the title bar. Bridge methods run
 * on the WebView's own background thread, so most of them only post a message to the handler.
 * onHandleMessage then does the UI work and answers the page through callJs, which builds a
 * javascript: URL. Per-page state is read from the intent or the saved bundle before
 * super.onCreate runs. Chosen images are downscaled and recompressed on an AsyncTask, then
 * returned to the page as data URIs.
 */
package com.mibetro.smartmirror.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.ProxyRequest;
import com.mibetro.midrive.base.model.ProxyResponse;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.mibetro.midrive.base.service.cookie.ProxyRequester;
import com.mibetro.midrive.base.ui.BaseWebViewActivity;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.MenuDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SelectDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.pay.AlipayOrderService;
import com.mibetro.smartmirror.pay.WechatPayService;
import com.mibetro.smartmirror.sim.SimRealNameRequest;
import com.mibetro.smartmirror.sim.SimTrafficQueryRequest;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.SimRealNameInfo;
import com.mibetro.smartmirror.model.SimTrafficQuery;
import com.mibetro.smartmirror.model.pay.PayResult;
import com.mibetro.smartmirror.model.pay.PaymentToMidrive;
import com.mibetro.smartmirror.model.pay.WechatPayRequestInfo;
import com.mibetro.smartmirror.ui.View.ShareDialog;
import com.mibetro.smartmirror.util.MediaHelper;
import com.mibetro.midrive.app.util.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are shared between UI-thread code and the bridge objects, which read deviceId,
 * tripId, imsi and simType directly from the WebView's bridge thread without going through the
 * handler.
 */
public class WebViewActivity extends BaseWebViewActivity  {

    private static final String TAG3 = "WebViewActivity";

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the results apart by
     * pairing one of these with the result code.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_LIVE_VIDEO = 1;
    private static final int REQUEST_TRIP_LIST = 0;
    /**
     * Values for Message.what, posted to the handler by the bridge objects or by payment callbacks
     * and dispatched in onHandleMessage.
     */
    private static final int MSG_SET_TITLE2 = 1;
    private static final int MSG_CLOSE_WINDOW = 2;
    private static final int MSG_SELECT_IMAGE = 3;
    private static final int MSG_JUMP_WIFI_SETTING = 4;
    private static final int MSG_SHOW_TRIP_AND_SHARE = 5;
    private static final int MSG_SHOW_SHARE_AND_TRIP = 6;
    private static final int MSG_SHOW_HISTORY = 7;
    private static final int MSG_RESERVED_8 = 8;
    private static final int MSG_SHOW_SIM_CHOICE = 9;
    private static final int MSG_SIM_CHOICE_FALLBACK = 10;
    private static final int MSG_PAY_RESULT = 11;
    private static final int MSG_SELECT_IMAGE_FILE = 12;
    private static final int MSG_HTTP_PROXY = 13;
    private static final int MSG_PAY_TO_MIDRIVE = 14;
    private static final int MSG_TITLE_BAR_LIGHT_MODE = 15;
    private static final int MSG_SELECT_LIVE_VIDEO = 16;
    private static final int MSG_LOGIN_EXPIRED = 17;

    /**
     * Name of the photo file inside the "webFile" directory; takePhoto asks the camera to write
     * here and onActivityResult reads the same file back.
     */
    public static final String AUTH_VERIFY_IMAGE_FILE = "auth_verify.jpg";

    /**
     * These keys serve both as intent extra names and as saved-state bundle keys, so onCreate
     * reads each value the same way from either source.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TRIP_ID = "tripId";
    public static final String EXTRA_IMSI = "imsi";
    public static final String EXTRA_IMSI_TYPE = "imsi_type";
    public static final String EXTRA_PAGE_INITIAL_TITLE = "page_initial_title";
    public static final String EXTRA_URL_TYPE = "url_type";
    public static final String EXTRA_SHOW_GPS_CLOSE = "showGpsClose";
    public static final String EXTRA_PLUGIN = "plugin";

    /**
     * Values of urlType that make loadPage fetch its target first; any other value, including the
     * -1 default, loads url unchanged.
     */
    public static final int URL_TYPE_SIM_TRAFFIC = 1;
    public static final int URL_TYPE_SIM_REAL_NAME = 2;

    private String deviceId;
    private String tripId;
    /**
     * Starts from the intent. It is replaced by the first SIM of a successful traffic query, or by
     * the SIM the user picks, and pages read it through getImsi.
     */
    private String imsi;
    private String pageInitialTitle;
    /**
     * Start address of the page. The SIM real-name flow overwrites it with the page it chooses,
     * and the SIM selection dialog reloads whatever it holds.
     */
    private String url;
    private int urlType;
    private int simType;
    private String plugin;
    private WebView webView;
    /**
     * Target name sent by android_callback.selectImageFile. When it is non-empty, sendImageToWeb
     * reports the image under this name rather than under selectedImageRequestCode.
     */
    private String selectedImagePath;
    /**
     * Request code from the page, echoed back with the resulting image or video so the page can
     * match the answer to its request.
     */
    private String selectedImageRequestCode;
    private String liveVideoPath;

    /**
     * Starts empty, so the SIM menu stays unavailable (showSimSelectDialog returns early) until a
     * traffic query returns at least one SIM.
     */
    private List<SimTrafficQuery> simTrafficList = new ArrayList<>();
    private PluginConfigs pluginConfigs;
    /**
     * Set by takePhoto, openGallery and launchLiveVideoRecorder just before they start another
     * activity; onActivityResult rebuilds the photo and video paths from it.
     */
    private File tempDir;
    private ProxyRequester httpProxy;
    /**
     * Starts true and is updated by MSG_TITLE_BAR_LIGHT_MODE; it selects which of the two icon
     * variants is used when the history and share buttons are set.
     */
    private boolean titleBarLightMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On recreation the bundle holds the URL that was showing when state was saved
        // (onSaveInstanceState stores webView.getUrl()), so the page that was open comes back
        // rather than the URL from the original intent.
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
            tripId = savedInstanceState.getString(EXTRA_TRIP_ID);
            imsi = savedInstanceState.getString(EXTRA_IMSI);
            simType = savedInstanceState.getInt(EXTRA_IMSI_TYPE);
            pageInitialTitle = savedInstanceState.getString(EXTRA_PAGE_INITIAL_TITLE);
            url = savedInstanceState.getString(EXTRA_URL);
            urlType = savedInstanceState.getInt(EXTRA_URL_TYPE, -1);
            plugin = savedInstanceState.getString(EXTRA_PLUGIN);

        } else {
            deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
            tripId = getIntent().getStringExtra(EXTRA_TRIP_ID);
            imsi = getIntent().getStringExtra(EXTRA_IMSI);
            // A missing extra gives -1, which is the value getSimType then hands to the page.
            simType = getIntent().getIntExtra(EXTRA_IMSI_TYPE, -1);
            pageInitialTitle = getIntent().getStringExtra(EXTRA_PAGE_INITIAL_TITLE);
            url = getIntent().getStringExtra(EXTRA_URL);
            urlType = getIntent().getIntExtra(EXTRA_URL_TYPE, -1);
            plugin = getIntent().getStringExtra(EXTRA_PLUGIN);

        }
        // The fields above must be filled before this call, so they are already set if the base
        // class asks for getPageUrl, getInitialTitle or loadPage while creating.
        super.onCreate(savedInstanceState);

        // Read from the intent even when restoring, and the intent survives recreation, so the GPS
        // dialog appears again each time the activity is rebuilt.
        boolean showGpsClose = getIntent().getBooleanExtra(EXTRA_SHOW_GPS_CLOSE,false);
        if (showGpsClose) {
            showGpsCloseDialog();
        }
        // Used only by the MSG_HTTP_PROXY branch to run requests on behalf of the page.
        httpProxy = new ProxyRequester(this);
        // The configs supply the fallback pages loadPage shows for "no SIM", "non-official" and
        // real-name authentication cases.
        pluginConfigs = PluginConfigLoader.getInstance(this).getConfigs();

        // Local broadcasts reporting how a WeChat payment ended; payResultReceiver turns them into
        // a page callback or a toast and is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mibetro.midrive.share.wx.pay.success");
        intentFilter.addAction("com.mibetro.midrive.share.wx.pay.fail");
        intentFilter.addAction("com.mibetro.midrive.share.wx.pay.cancel");
        LocalBroadcastManager.getInstance(this).registerReceiver(payResultReceiver, intentFilter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_DEVICE_ID, deviceId);
        // Saves the page that is showing now, not the starting url field, so a restore reopens the
        // same page.
        outState.putString(EXTRA_URL, webView.getUrl());
        outState.putString(EXTRA_TRIP_ID, tripId);
        outState.putString(EXTRA_PAGE_INITIAL_TITLE, pageInitialTitle);
        outState.putString(EXTRA_IMSI, imsi);
        outState.putInt(EXTRA_IMSI_TYPE, simType);
        outState.putInt(EXTRA_URL_TYPE, urlType);
        outState.putString(EXTRA_PLUGIN, plugin);
    }

    @Override
    public String getPageUrl() {
        return url;
    }

    public void showGpsCloseDialog() {

        MessageDialog messageDialog = new MessageDialog(this);
        // The message is filled with the product form worked out from plugin, and the single
        // button has no listener of its own.
        messageDialog.setMessage(getString(R.string.sm_route_gps_switch_msg, MediaHelper.getProductForm(plugin, this)));
        messageDialog.setSingleButton(getString(R.string.know), null);
        messageDialog.show();

    }

    /**
     * Lists each SIM's number. Picking a SIM whose IMSI differs from the current one stores that
     * IMSI and reloads url, so the page reads the new value through getImsi. Picking the SIM
     * already in use does nothing.
     */
    private void showSimSelectDialog() {
        if (simTrafficList == null || simTrafficList.size() == 0) {
            return;
        }

        // Array index matches the list index, so the `which` passed to the click listener maps
        // straight back to simTrafficList.
        String[] msisdns = new String[simTrafficList.size()];
        for (int i = 0; i < simTrafficList.size(); i++) {
            msisdns[i] = simTrafficList.get(i).getMsisdn();
        }
        MenuDialog dialog = new MenuDialog(this);
        dialog.setItems(msisdns, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks imsi for null first so the first choice always applies and equals is
                // never called on null.
                if (imsi == null || !imsi.equals(simTrafficList.get(which).getImsi())) {
                    imsi = simTrafficList.get(which).getImsi();
                    // Reloads the start address held in url rather than the page that is showing,
                    // so the page starts over with the new IMSI.
                    webView.loadUrl(url);
                }
            }
        });
        dialog.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return msisdns.length;
            }

            @Override
            public Object getItem(int position) {
                return msisdns[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses convertView when the list hands one back and inflates a row only when
                // none is given.
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.sm_webview_menu_dialog_item, null);
                }
                TextView sdText = (TextView) view.findViewById(R.id.web_text1);
                TextView msisdnText = (TextView) view.findViewById(R.id.web_text2);

                // Rows are labelled from 1: position 0 shows "1", position 1 shows "2", and so on.
                sdText.setText(getString(R.string.sm_webview_sim_select_tip, String.valueOf(position + 1)));
                msisdnText.setText(msisdns[position]);

                return view;
            }
        });

        dialog.show();
    }

    @Override
    public void loadPage() {
        // Three paths. A traffic page first queries the device's SIMs. A real-name page first asks
        // for the authentication page to show. Any other type loads url as it is.
        if (urlType == URL_TYPE_SIM_TRAFFIC) {
            new SimTrafficQueryRequest(this, new ResultCallback<List<SimTrafficQuery>>() {
                @Override
                public void onSuccess(List<SimTrafficQuery> result) {
                    // No SIM data means the configured no-SIM page is shown instead of url, and
                    // simTrafficList stays as it was.
                    if (result == null || result.size() == 0) {
                        webView.loadUrl(pluginConfigs.paramList.h5MobileDataNoSim);
                    } else {

                        simTrafficList = result;
                        // The first SIM becomes the default, so getImsi has a value before the
                        // user ever opens the selection menu.
                        imsi = simTrafficList.get(0).getImsi();
                        webView.loadUrl(url);

                    }

                }

                @Override
                public void onError(int code, String msg) {
                    // On failure the loading dialog is hidden and an error page is shown; its
                    // retry button calls loadPage again, which repeats the whole query.
                    hideLoadingDialog();
                    showErrorPage(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideErrorMessage();
                            loadPage();
                        }
                    });
                    showToast(msg);
                }
            }).requestTrafficQuery(deviceId);
        } else if (urlType == URL_TYPE_SIM_REAL_NAME) {
            // Asks for the authentication page using the device ID, the current IMSI and the fixed
            // argument "1"; a null result loads nothing.
            new SimRealNameRequest(this, new ResultCallback<SimRealNameInfo>() {
                @Override
                public void onSuccess(SimRealNameInfo result) {
                    Logger.debug(TAG3, "ApiSimAuthRequest" + result);
                    if (null != result) {

                        // This type comes with no url, so the page chosen here becomes the start
                        // address (getPageUrl) that the bridge checks pages against.
                        if (result.getSimType() == 2 || result.getSimType() == 3) {
                            url = pluginConfigs.paramList.h5SimRealnameAuth;
                            webView.loadUrl(url);
                        } else {
                            String simAuthUrl = result.getRequestUrl();
                            url = simAuthUrl;
                            webView.loadUrl(simAuthUrl);
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Two specific error codes each lead to a configured page with no error view;
                    // every other code gets the retry page and a toast with the message.
                    if (code == 501602) {
                        webView.loadUrl(pluginConfigs.paramList.h5MobileDataNonOfficial);
                    } else if (code == 501603) {
                        webView.loadUrl(pluginConfigs.paramList.h5MobileDataNoSim);
                    } else {
                        hideLoadingDialog();
                        showErrorPage(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideErrorMessage();
                                loadPage();
                            }
                        });
                        showToast(msg);
                    }
                }
            }).requestSimScanUrl(deviceId, imsi, "1");
        } else {
            // Covers urlType -1 and any value other than the two SIM types.
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        // External-scheme URLs go to the system as an ACTION_VIEW intent. The method returns true
        // even when startActivity throws, so the WebView never tries to load such a URL itself;
        // the failure is only logged.
        if (UriUtils.isExternalScheme(url)) {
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
        return super.shouldOverrideUrl(view, url);
    }

    /**
     * Saved when the share dialog opens and put back when it is dismissed; both steps run only on
     * Lollipop and later, where status bar colours can be set.
     */
    private int originalStatusBarColor;

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Turns the status bar black and builds three items in a fixed order. That order matches the
     * `which` values in the listener: 0 is chat, 1 is timeline, anything else is the third target.
     * The page is captured once, and the same bitmap is shared with whichever target the user
     * picks.
     */
    public void showShareDialog() {
        final Bitmap preview;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            originalStatusBarColor = getWindow().getStatusBarColor();
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        List<ShareDialog.ShareItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ShareDialog.ShareItem shareItem = new ShareDialog.ShareItem();
            if (i == 0) {
                shareItem.setIcon(ContextCompat.getDrawable(this, R.drawable.sm_ic_share_weixin_select));
                shareItem.setLabel(getString(R.string.weixin));
            } else if (i == 1) {
                shareItem.setIcon(ContextCompat.getDrawable(this, R.drawable.sm_ic_share_weixin_timeline_select));
                shareItem.setLabel(getString(R.string.weixin_timeline));
            } else {
                shareItem.setIcon(ContextCompat.getDrawable(this, R.drawable.sm_ic_share_weibo_select));
                shareItem.setLabel(getString(R.string.weibo));
            }
            items.add(shareItem);
        }
        // May be null when the older capture path finds an empty snapshot; in that case
        // addShareLogo returns null and the share methods return without doing anything.
        preview = captureWebView();

        // The share title depends on the application's channel type.
        final String title = BaseApplication.fromContext(this).isChannelTypeFour() ?
                getString(R.string.sm_mj_trip_share_title) : getString(R.string.sm_70mai_trip_share_title);
        ShareDialog dialog = new ShareDialog(this);
        dialog.setPreview(preview, items.toArray(new ShareDialog.ShareItem[items.size()]));

        dialog.setItemListener(new ShareDialog.ShareItemListener() {
            @Override
            public void onItemSelected(int which) {
                if (which == 0) {
                    shareToWeChat(0, preview, title);
                } else if (which == 1) {
                    shareToWeChat(1, preview, title);
                } else {
                    shareToWeibo(preview, title);
                }
            }
        });
        // Puts back the colour saved above, whichever way the dialog is closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(originalStatusBarColor);
                }
            }
        });
        dialog.show();
        // The corner radius is applied after show().
        dialog.setCornerRadius(20.0F);
    }


    //分享图片到微信
    public void shareToWeChat(final int shareTarget, final Bitmap bitmap, final String title) {
        // Returns silently when there is no SNS manager. When the app is missing it shows a
        // dialog. Otherwise it adds the logo band, shows loading, builds a thumbnail
        // asynchronously, and shares the full image plus the thumbnail in the callback.
        final ISnsManager snsManager = BaseApplication.fromContext(this).getSnsManager();
        if (snsManager == null) {
            return;
        }
        if (!snsManager.isWXInstalled(this)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessage(getString(R.string.sm_wx_not_install));
            messageDialog.setSingleButton(getString(R.string.know), null);
            messageDialog.show();
            return;
        }
        // addShareLogo returns null only for null input, so a failed capture skips sharing without
        // a loading indicator.
        final Bitmap treatedBitmap = addShareLogo(bitmap);
        if (treatedBitmap != null) {
            showLoading();
            MediaHelper.compressThumbnailAsync(treatedBitmap, new ThrowingConsumer<byte[]>() {
                @Override
                public void accept(byte[] thumb) throws Exception {
                    hideLoadingDialog();
                    byte[] thumbnail;
                    // An empty thumbnail falls back to the app icon. Size is counted in KB of raw
                    // pixels. A 96x96 ARGB_8888 icon is 36864 bytes, which is 36 KB; since 36 ≥
                    // 32, it is JPEG-encoded at quality round(32/36*100) = 89. A 48x48 icon is 9
                    // KB and is encoded as PNG instead.
                    if (thumb != null && thumb.length > 0) {
                        thumbnail = thumb;
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeResource(WebViewActivity.this.getResources(),
                                getApplicationInfo().icon);
                        float fileSize = (float) bitmap.getByteCount() / 1024;
                        if (fileSize >= 32) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG,
                                    Math.round(32F / fileSize * 100), out);
                            thumbnail = out.toByteArray();
                        } else {
                            thumbnail = MediaHelper.bitmapToPng(bitmap);
                        }
                        // Only the encoded bytes are kept, so the decoded icon is recycled at
                        // once.
                        bitmap.recycle();
                    }

                    // shareTarget is passed through unchanged: showShareDialog uses 0 for a chat
                    // and 1 for the timeline.
                    snsManager.shareImgByWeiXin(WebViewActivity.this, shareTarget, treatedBitmap, title,
                            null, thumbnail, shareListener);
                }
            });
        }
    }

    //分享图片到微博
    public void shareToWeibo(final Bitmap bitmap, final String title) {
        // Same flow as shareToWeChat, but it checks that the Weibo app is installed and shares
        // through shareImgByWB, which takes no target argument.
        final ISnsManager snsManager = BaseApplication.fromContext(this).getSnsManager();
        if (snsManager == null) {
            return;
        }
        if (!snsManager.isWBInstalled(this)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessage(getString(R.string.sm_wb_not_install));
            messageDialog.setSingleButton(getString(R.string.know), null);
            messageDialog.show();
            return;
        }
        final Bitmap treatedBitmap = addShareLogo(bitmap);
        if (treatedBitmap != null) {
            showLoading();
            MediaHelper.compressThumbnailAsync(treatedBitmap, new ThrowingConsumer<byte[]>() {
                @Override
                public void accept(byte[] thumb) throws Exception {
                    hideLoadingDialog();
                    byte[] thumbnail;
                    if (thumb != null && thumb.length > 0) {
                        thumbnail = thumb;
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeResource(WebViewActivity.this.getResources(),
                                getApplicationInfo().icon);
                        // Same fallback thumbnail rule as shareToWeChat: under 32 KB of raw pixels
                        // it becomes PNG, otherwise JPEG at a quality scaled to 32 KB.
                        float fileSize = (float) bitmap.getByteCount() / 1024;
                        if (fileSize >= 32) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, Math.round(32F / fileSize * 100), out);
                            thumbnail = out.toByteArray();
                        } else {
                            thumbnail = MediaHelper.bitmapToPng(bitmap);
                        }
                        bitmap.recycle();
                    }
                    snsManager.shareImgByWB(WebViewActivity.this, treatedBitmap, title, null, thumbnail, shareListener);
                }
            });
        }
    }

    /**
     * From Lollipop on, the view is drawn into a bitmap as tall as the scaled content. For
     * example, contentHeight 2000 with scale 2.0 gives a 4000-pixel-high bitmap, which is then
     * truncated to int. Earlier versions use capturePicture, and this method returns null when the
     * picture has no width or height.
     */
    public Bitmap captureWebView() {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float scale = webView.getScale();
            float height = webView.getContentHeight() * scale;
            bitmap = Bitmap.createBitmap(webView.getWidth(), (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);
        } else {
            //获取 WebView 快照
            Picture snapShot = webView.capturePicture();
            int width = snapShot.getWidth();
            int height = snapShot.getHeight();
            if (width <= 0 || height <= 0) {
                bitmap = null;
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                //将快照内容输出到Bitmap
                Canvas canvas = new Canvas(bitmap);
                snapShot.draw(canvas);
            }
        }
        return bitmap;
    }

    /**
     * Every callback has an empty body, so the outcome of a share is not acted on here.
     */
    private StateCallback shareListener = new StateCallback() {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure() {

        }

        @Override
        public void onCancel() {

        }
    };

    //添加水印
    public Bitmap addShareLogo(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Adds a 160-pixel band under the image with the logo centred in it. For a 1080x4000 image
        // and a 300x100 logo, the result is 1080x4160, with the logo at x = (1080-300)/2 = 390 and
        // y = 4000 + (160-100)/2 = 4030.
        int shareBitmapHeight = 160;
        Bitmap logo = BitmapFactory.decodeResource(getResources(),
                BaseApplication.fromContext(this).isChannelTypeFour() ? R.mipmap.sm_ic_mj_share_logo : R.mipmap.sm_ic_70mai_share_logo);
        int w = logo.getWidth();
        int h = logo.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + shareBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        int x = (bitmap.getWidth() - w) / 2;
        int y = bitmap.getHeight() + (shareBitmapHeight - h) / 2;

        // The new ARGB bitmap starts transparent, so the band is filled with white separately
        // before it is drawn.
        Bitmap areaBitmap = Bitmap.createBitmap(bitmap.getWidth(), shareBitmapHeight, Bitmap.Config.ARGB_8888);
        areaBitmap.eraseColor(ContextCompat.getColor(this, R.color.white));

        // Drawing order matters: page image first, then the white band under it, then the logo on
        // top of the band.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(areaBitmap, 0, bitmap.getHeight(), null);
        canvas.drawBitmap(logo, x, y, null);
        return resultBitmap;
    }


    @Override
    public void onHandleMessage(Message msg) {
        // The base handler runs first so its own messages are still handled; each branch below
        // handles one code posted by a bridge method or a payment callback.
        super.onHandleMessage(msg);
        if (msg.what == MSG_SET_TITLE2) {
            setTitle((String) msg.obj);

        } else if (msg.what == MSG_CLOSE_WINDOW) {
            // Both goBack and android_callback.closeWindow end up here.
            finish();

        } else if (msg.what == MSG_JUMP_WIFI_SETTING) {
            // Opens the system Wi-Fi settings and closes this page.
            CommonUtils.openWifiSettings(WebViewActivity.this);
            finish();

        } else if (msg.what == MSG_SELECT_IMAGE) {
            // Keeps the target from android_callback, and selectedImageRequestCode is left as it
            // was; sendImageToWeb checks this path first.
            selectedImagePath = (String) msg.obj;
            Logger.debug("WebViewActivity.SELECT_IMAGE_FILE --- " + selectedImagePath);
            showImageSourceDialog();

        } else if (msg.what == MSG_SHOW_TRIP_AND_SHARE) {
            // isEnableShareAndTirpList type 2 removes both title bar buttons.
            hideMoreButton();
            hideMoreButton1();

        } else if (msg.what == MSG_SHOW_HISTORY) {
            // Type 3 shows only the history button and removes the second button.
            setMoreButton(titleBarLightMode ? R.drawable.sm_ic_webview_history :
                            R.drawable.sm_ic_webview_history_light,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Drops rapid repeat taps so the trip list is not opened twice.
                            if (ClickThrottle.isRapidClick()) {
                                return;
                            }
                            Intent intent = new Intent(WebViewActivity.this, SmartMirrorTripListActivity.class);
                            intent.putExtra("deviceId", deviceId);
                            intent.putExtra("tripId", tripId);
                            // The trip list answers with result code 1 and a new trip ID to reload
                            // this page, or code 2 to refresh elsewhere and close;
                            // onActivityResult handles both.
                            startActivityForResult(intent, REQUEST_TRIP_LIST);
                        }
                    });
            hideMoreButton1();

        } else if (msg.what == MSG_SHOW_SHARE_AND_TRIP) {
            // Type 1 shows both the share button and the history button.
            setMoreButton1(titleBarLightMode ? R.drawable.sm_ic_webview_share :
                            R.drawable.sm_ic_webview_share_light,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ClickThrottle.isRapidClick()) {
                                return;
                            }
                            showShareDialog();
                        }
                    });
            setMoreButton(titleBarLightMode ? R.drawable.sm_ic_webview_history :
                            R.drawable.sm_ic_webview_history_light,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickThrottle.isRapidClick()) {
                        return;
                    }
                    Intent intent = new Intent(WebViewActivity.this, SmartMirrorTripListActivity.class);
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("tripId", tripId);
                    startActivityForResult(intent, REQUEST_TRIP_LIST);
                }
            });
        } else if (msg.what == MSG_SHOW_SIM_CHOICE) {
            // Only posted when the page enables it on a traffic-query page; otherwise the fallback
            // branch below hides the button.
            setMoreButton2(R.mipmap.sm_ic_webview_more, new SimSelectClickListener());

        } else if (msg.what == MSG_SIM_CHOICE_FALLBACK) {
            hideMoreButton2();

        } else if (msg.what == MSG_SELECT_IMAGE_FILE) {
            // Clears selectedImagePath so the result goes to window.BridgeApi.setAuditImgBase64Val
            // with this request code, not to an older android_callback target.
            selectedImageRequestCode = (String) msg.obj;
            selectedImagePath = null;
            Logger.debug("WebViewActivity.SELECT_IMAGE_FILE --- " + selectedImageRequestCode);
            showImageSourceDialog();

        } else if (msg.what == MSG_HTTP_PROXY) {
            Logger.debug("WebviewHttpProxy");
            try {
                Logger.debug("WebviewHttpProxy", "request::" + (String) msg.obj);
                // The JSON carries url, requestBody, headers and requestCode. A parse or execute
                // exception is only logged, and then the page gets no callback for that request.
                final ProxyRequest request = JSON.parseObject((String) msg.obj, ProxyRequest.class);
                httpProxy.execute(request.url, request.requestBody, request.headers,
                        new ProxyRequester.ResponseCallback() {
                            @Override
                            public void onResponse(ProxyResponse response) {
                                Logger.debug("WebviewHttpProxy", "requestCode:" + request.requestCode
                                        + " response::" + JSON.toJSONString(response));
                                // Answers with three string arguments: the request code, the
                                // response head as JSON, and the body. callJs quotes and escapes
                                // each one.
                                callJs("window.BridgeApi.HttpProxyCallback", request.requestCode,
                                        JSON.toJSONString(response.getHead()), response.getResponseBody());

                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (msg.what == MSG_PAY_TO_MIDRIVE) {
            final PaymentToMidrive paymentToMidrive = (PaymentToMidrive) msg.obj;
            Logger.debug("WebViewActivity.MESSAGE_PAY_TO_MIDRIVE --- " + paymentToMidrive);
            // The object was parsed on the bridge thread and may be null; without an SNS manager
            // the payment is dropped silently.
            if (paymentToMidrive != null) {
                final ISnsManager snsManager = BaseApplication.fromContext(this).getSnsManager();
                if (snsManager == null) {
                    return;
                }
                // Type 2 needs the WeChat app. It fetches prepay data for the order ID and hands
                // it to payToWeiXin along with the fixed package value "Sign=WXPay".
                // payResultReceiver handles the success, failure and cancel broadcasts.
                if (paymentToMidrive.getPaymentType() == 2) {

                    if (!snsManager.isWXInstalled(this)) {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setMessage(getString(R.string.sm_wx_pay_not_install));
                        messageDialog.setSingleButton(getString(R.string.know), null);
                        messageDialog.show();
                        return;
                    }
                    String outTradeNo = paymentToMidrive.getOrderId();
                    WechatPayService wechatPayService = new WechatPayService(WebViewActivity.this,
                            new ResultCallback<WechatPayRequestInfo>() {
                        @Override
                        public void onSuccess(WechatPayRequestInfo result) {
                            hideLoadingDialog();
                            if (result != null) {
                                Logger.debug("ApigetOrderWeChatPay", result.toString());
                                snsManager.payToWeiXin(WebViewActivity.this, result.getPartnerId(), result.getPrepayId(),
                                        result.getNonceStr(), result.getTimeStamp(), "Sign=WXPay", result.getSign());

                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            hideLoadingDialog();
                            showToast(msg);
                        }
                    });
                    // Loading is shown just before the request, and both callbacks hide it.
                    showLoading();
                    wechatPayService.requestWechatPay(outTradeNo);

                } else if (paymentToMidrive.getPaymentType() == 1) {

                    // Type 1 fetches an order string for the order ID. payToAlipay is given this
                    // handler and MSG_PAY_RESULT, so its result comes back to this method as a
                    // message. Other payment types do nothing.
                    String outTradeNo = paymentToMidrive.getOrderId();
                    AlipayOrderService alipayOrderService = new AlipayOrderService(this, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            hideLoadingDialog();
                            if (result != null) {
                                String orderInfo = result;
                                //在此处调用alipay
                                snsManager.payToAlipay(WebViewActivity.this, handler, MSG_PAY_RESULT, orderInfo);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            hideLoadingDialog();
                            showToast(msg);
                        }
                    });
                    showLoading();
                    alipayOrderService.requestAlipayOrder(outTradeNo);
                }

            }

        } else if (msg.what == MSG_PAY_RESULT) {
            // msg.obj is the result map that payToAlipay sent with MSG_PAY_RESULT.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultInfo = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // After a success the page's paySuccess hook runs half a second later; other
                // statuses do nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:window.BridgeApi.paySuccess()");
                    }
                },500);

            }
        } else if (msg.what == MSG_TITLE_BAR_LIGHT_MODE) {
            // arg1 == 1 means light mode and any other value means dark; arg2 is the colour
            // already parsed by setTitleBarLightMode on the bridge side.
            titleBarLightMode = msg.arg1 == 1;
            setTitleBarStyle(titleBarLightMode, msg.arg2);
        } else if (msg.what == MSG_SELECT_LIVE_VIDEO) {
            selectedImageRequestCode = (String) msg.obj;
            Logger.debug("WebViewActivity.MESSAGE_SELECT_LIVE_VIDEO_FILE --- ");
            // The recorder starts only through the granted-permissions action, after camera, audio
            // and storage access are all requested together.
            requestPermissions(new ThrowingAction() {
                               @Override
                               public void run() throws Exception {
                                   launchLiveVideoRecorder();
                               }
                           },
            null, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (msg.what == MSG_LOGIN_EXPIRED) {
            // Triggered by the page's loginExpired call and hands over to the application's exit
            // handling.
            BaseApplication.fromContext(this).onAppExit();
        }

    }

    /**
     * 打开拍摄认证信息的界面
     */
    private void launchLiveVideoRecorder() {
        // A non-empty leftover video is deleted first, because onActivityResult treats any
        // non-empty file at this path as the new recording. The absolute path goes to the recorder
        // as the "auth_live_path" extra.
        Intent intent = new Intent(this, RecordLiveVideoActivity.class);
        tempDir = MediaHelper.getOrCreateDir(WebViewActivity.this, "webFile");
        File video = new File(tempDir, "auth_live.mp4");
        if (video.exists() && video.length() > 0) {
            video.delete();
        }

        liveVideoPath = video.getAbsolutePath();
        intent.putExtra("auth_live_path", liveVideoPath);
        startActivityForResult(intent, REQUEST_LIVE_VIDEO);
    }

    /**
     * Position 0 takes a photo and any other position opens the gallery; both routes ask for
     * permissions before starting another activity.
     */
    public void showImageSourceDialog() {
        List<String> selections = new ArrayList<>();
        selections.add(getString(R.string.take_photo));
        selections.add(getString(R.string.fetch_from_gallery));

        SelectDialog selectDialog = new SelectDialog(this);
        selectDialog.setTitle(getString(R.string.select_photo));
        selectDialog.setItems(selections);
        selectDialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    takePhotoWithPermission();
                } else {
                    requestGalleryPermission();
                }
            }
        });
        selectDialog.show();
    }

    public void requestGalleryPermission() {
        // Storage permission is requested first, and openGallery runs only from the granted
        // action.
        requestPermissions(new ThrowingAction() {
                    @Override
                    public void run() throws Exception {
                        openGallery();
                    }
                },
        null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void openGallery() {
        // tempDir is set here as well, though the gallery result is read from the returned URI
        // rather than from this directory.
        tempDir = MediaHelper.getOrCreateDir(this, "webFile");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            // A device with no pick activity gets a toast instead of a crash.
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(getString(R.string.cant_open));
        }
    }

    public void takePhotoWithPermission() {
        // The camera and storage permissions are requested together, and takePhoto runs only from
        // the granted action.
        requestPermissions(
                new ThrowingAction() {
                    @Override
                    public void run() throws Exception {
                        takePhoto();
                    }
                },
        null, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void takePhoto() {
        // A non-empty old photo is deleted first, so onActivityResult's length check reflects only
        // what the camera writes this time.
        tempDir = MediaHelper.getOrCreateDir(WebViewActivity.this, "webFile");
        File authVerify = new File(tempDir, AUTH_VERIFY_IMAGE_FILE);
        if (authVerify.exists() && authVerify.length() > 0) {
            authVerify.delete();
        }
        Logger.debug("takeImage", "auth_verify = " + authVerify.length());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", authVerify);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } else {
            uri = Uri.fromFile(authVerify);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(getString(R.string.cant_open));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results are read from the fixed file, because ACTION_IMAGE_CAPTURE with
        // EXTRA_OUTPUT writes there instead of returning data; an empty file means nothing is
        // sent.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            File authVerify = new File(tempDir, AUTH_VERIFY_IMAGE_FILE);
            if (authVerify.length() > 0) {
                Logger.debug("onActivityResult --拍照->" + authVerify.getAbsolutePath());
                // The empty array is ignored; compressImage uses the path given to the task's
                // constructor.
                new ImageCompressTask(authVerify.getAbsolutePath()).execute(new String[0]);
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY) {
            Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                Logger.debug("onActivityResult --相册->" + UriUtils.getPathFromUri(WebViewActivity.this, uri));
                // The gallery URI is turned into a file path; if that fails, the task keeps the
                // default MIME type, decoding gives null, and the user sees the read error toast.
                new ImageCompressTask(UriUtils.getPathFromUri(WebViewActivity.this, uri)).execute(new String[0]);
            }
        } else if (resultCode == 1 && requestCode == REQUEST_TRIP_LIST) {
            // Result code 1 carries a chosen trip; a non-empty ID replaces tripId and reloads the
            // page, which then reads it through getTripId.
            String trip = data.getStringExtra(EXTRA_TRIP_ID);
            if (!TextUtils.isEmpty(trip)) {
                tripId = trip;
                webView.reload();
            }
        } else if (resultCode == 2 && requestCode == REQUEST_TRIP_LIST) {
            // Result code 2 sends a refresh and closes this page.
            MediaHelper.sendWaterfallRefresh(this);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_LIVE_VIDEO) {
            // The whole video is read into memory and sent as one data URI under
            // selectedImageRequestCode; a missing or empty file sends nothing.
            File liveVideo = new File(tempDir, "auth_live.mp4");
            if (liveVideo.exists() && liveVideo.length() > 0) {
                String mimeType = CommonUtils.getMimeType(liveVideo, "video/*");
                byte[] videoBytes = MediaHelper.readFileBytes(liveVideo);
                if (videoBytes != null) {
                    String videoUri = MediaHelper.toDataUri(videoBytes, mimeType);
                    callJs("window.BridgeApi.setVideoBase64Val", selectedImageRequestCode, videoUri);
                }
            }
            Logger.debug(TAG3, " live video " + liveVideo.length());
        }
    }

    /**
     * Encodes as JPEG at quality 100, then lowers quality in steps of 5 while the result is over
     * 500 KB. Integer division means the loop stops below 513024 bytes (501 KB) or at quality 0,
     * so at most 20 further passes. The bitmap is recycled in finally, so callers must not use it
     * afterwards. Closing a ByteArrayOutputStream has no effect, so the returned stream still
     * holds the data.
     */
    public ByteArrayOutputStream compressBitmap(Bitmap bm) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        ByteArrayOutputStream baos = null;

        try {
            // 压缩好比例大小后再进行质量压缩
            baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int options = 100;

            while (baos.toByteArray().length / 1024 > 500 && options > 0) {// 循环判断如果压缩后图片是否大于500kb,大于继续压缩
                baos.reset();// 重置baos即清空baos
                options -= 5;// 每次都减少5
                bm.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                Logger.debug(" options = " + options);
                Logger.debug(" fileSize = " + baos.toByteArray().length / 1024);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(bm!=null) {
                    bm.recycle();
                }
            } catch (Exception e){
            }
        }
        return baos;
    }

    @Override
    public String getUserAgentSuffix() {
        StringBuilder suffix = new StringBuilder();
        suffix.append(" com.mibetro.smartmirror/0.2.25 (miot_support_alipay");


        ISnsManager snsManager = BaseApplication.fromContext(this).getSnsManager();
        if (snsManager != null && snsManager.isWXInstalled(this)) {
            suffix.append("; miot_support_weixin");
        }
        suffix.append(")");


        return suffix.toString();
    }

    @Override
    public String getInitialTitle() {
        return pageInitialTitle;
    }

    @Override
    public void onWebViewReady(WebView webView) {
        this.webView = webView;
        registerJsInterfaces();
    }

    private void registerJsInterfaces() {
        // Pages see these objects as window.MiDriveAppJs and window.android_callback.
        webView.addJavascriptInterface(new MiDriveAppJs(), "MiDriveAppJs");
        webView.addJavascriptInterface(new AndroidCallback(), "android_callback");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ViewGroup)getWindow().getDecorView()).removeAllViews();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(payResultReceiver);
    }

    /**
     * Raw AsyncTask. The constructor records the image path and its MIME type, doInBackground
     * decodes and compresses off the UI thread, and onPostExecute sends the result to the page on
     * the UI thread.
     */
    private class ImageCompressTask extends AsyncTask {
        private String imagePath;
        private String mimeType = "image/*";

        @Override
        protected Object doInBackground(Object[] objects) {
            return compressImage((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            sendImageToWeb((ByteArrayOutputStream) o);
        }

        public ImageCompressTask(String imagePath) {
            this.imagePath = imagePath;
            if (!TextUtils.isEmpty(imagePath)) {
                File image = new File(imagePath);
                mimeType = CommonUtils.getMimeType(image, "image/*");
            }
        }

        protected ByteArrayOutputStream compressImage(String... path) {

            // The path argument is ignored; the path stored by the constructor is decoded instead,
            // and a failed decode returns null.
            Bitmap bitmap = decodeSampledBitmap(imagePath);

            if (bitmap != null) {
                return compressBitmap(bitmap);
            }
            return null;
        }

        protected void sendImageToWeb(ByteArrayOutputStream byteArrayOutputStream) {
            // The base AsyncTask onPostExecute does nothing, so this call has no effect on the
            // result.
            super.onPostExecute(byteArrayOutputStream);
            if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                // An android_callback target wins over a page request code; when neither is set,
                // the image is dropped without a toast.
                if (!TextUtils.isEmpty(selectedImagePath)) {
                    String base64Data = MediaHelper.toDataUri(byteArrayOutputStream, mimeType);
                    Logger.debug("onPostExecute--->" + selectedImagePath + "---" + base64Data.length());
                    callJs("setAuditImgBase64Val", base64Data, selectedImagePath);
                } else if (!TextUtils.isEmpty(selectedImageRequestCode)) {
                    String base64Data = MediaHelper.toDataUri(byteArrayOutputStream, mimeType);
                    Logger.debug("onPostExecute--->" + selectedImageRequestCode + "---" + base64Data.length());
                    callJs("window.BridgeApi.setAuditImgBase64Val", selectedImageRequestCode, base64Data);
                }

            } else {
                // Covers both a failed decode (null) and an empty compressed result.
                showToast(getString(R.string.read_photo_err));
            }
        }

        /**
         * The first pass reads only the dimensions. A landscape 4000x3000 image gives 4000/1080 =
         * 3, and a portrait 3000x4000 image gives 4000/720 = 5. The decoder rounds inSampleSize
         * down to a power of two, so these end up as 2 and 4.
         */
        private Bitmap decodeSampledBitmap(String path) {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int w = opts.outWidth;
            int h = opts.outHeight;
            int be = 1;//be=1表示不缩放
            Logger.debug("getImage w= " + w + "   h= " + h);
            if (w >= h && w > 1080f) {//如果宽度大的话根据宽度固定大小缩放
                be = (int) (opts.outWidth / 1080f);
            } else if (w < h && h > 720f) {//如果高度高的话根据高度固定大小缩放
                be = (int) (opts.outHeight / 720f);
            }
            // Keeps the sample size at least 1 so the image is never asked to be upscaled.
            if (be <= 0) be = 1;
            opts.inSampleSize = be;//设置缩放比例
            Logger.debug(" be = " + be);
            //重新读入图片，注意这次要把options.inJustDecodeBounds 设为false
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, opts);
        }

    }

    /**
     * Tap handler for the SIM button that MSG_SHOW_SIM_CHOICE puts in the title bar.
     */
    private class SimSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            WebViewActivity.this.showSimSelectDialog();
        }
    }

    /**
     * Called from the WebView's bridge thread: getters read fields directly, while anything that
     * touches views or starts activities posts a message or runnable to the handler.
     */
    public class MiDriveAppJs {

        @JavascriptInterface
        public String getDeviceId() {
            return deviceId;
        }

        /**
         * Pages on another host than the start address get null.
         */
        @JavascriptInterface
        public String getUserToken() {
            if (!isStartHostPage()) {
                return null;
            }
            return BaseApplication.fromContext(WebViewActivity.this).getUserToken().getToken();
        }

        @JavascriptInterface
        public String getTripId() {
            return tripId;
        }

        @JavascriptInterface
        public String getImsi() {
            return imsi;
        }

        @JavascriptInterface
        public int getSimType() {
            Logger.debug("getSimType " + simType);
            return simType;
        }

        @JavascriptInterface
        public void goBack() {
            // Closing happens on the handler, since finish is not called from the bridge thread.
            handler.sendEmptyMessage(MSG_CLOSE_WINDOW);
        }

        @JavascriptInterface
        public void setTitleJS(String title) {
            // The title travels as msg.obj; both int arguments are unused.
            handler.sendMessage(handler.obtainMessage(MSG_SET_TITLE2, 0, 0, title));
        }

        @JavascriptInterface
        public void jumpWifiSetting() {
            handler.sendEmptyMessage(MSG_JUMP_WIFI_SETTING);
        }

        @JavascriptInterface
        public void shareStroke(String target) {
            openFileChooser2(target);
        }

        /**
         * Type 1 shows share and history, type 2 hides both, type 3 shows history only; other
         * values change nothing.
         */
        @JavascriptInterface
        public void isEnableShareAndTirpList(int type) {
            Logger.debug(" isEnableShareAndTirpList = " + type);
            if (1 == type) {
                handler.sendEmptyMessage(MSG_SHOW_SHARE_AND_TRIP);
            } else if (2 == type) {
                handler.sendEmptyMessage(MSG_SHOW_TRIP_AND_SHARE);
            } else if (3 == type) {
                handler.sendEmptyMessage(MSG_SHOW_HISTORY);
            }
        }

        @JavascriptInterface
        public void isEnableChoiceSim(int enable) {
            Logger.debug(" isEnableChoiceSim = " + enable);
            // The SIM button only makes sense on traffic-query pages, so every other case hides
            // it.
            if (enable == 1 && urlType == URL_TYPE_SIM_TRAFFIC) {
                handler.sendEmptyMessage(MSG_SHOW_SIM_CHOICE);
            } else {
                handler.sendEmptyMessage(MSG_SIM_CHOICE_FALLBACK);
            }
        }

        @JavascriptInterface
        public int selectImageFile(String requestCode) {
            // Returns 1 straight away; the image arrives later through
            // window.BridgeApi.setAuditImgBase64Val with this same request code.
            Logger.debug(" selectImageFile requestCode = " + requestCode);
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_IMAGE_FILE;
            msg.obj = requestCode;
            handler.sendMessage(msg);
            return 1;
        }

        @JavascriptInterface
        public int selectAuthLiveVideo(String requestCode) {
            // Returns 1 at once; the recorded video comes back later through
            // window.BridgeApi.setVideoBase64Val with this request code.
            Logger.debug(" selectAuthLiveVideo requestCode = " + requestCode);
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_LIVE_VIDEO;
            msg.obj = requestCode;
            handler.sendMessage(msg);
            return 1;
        }

        /**
         * Pages on another host than the start address get 0 and nothing is requested.
         */
        @JavascriptInterface
        public int performHttpRequest(String request) {
            if (!isStartHostPage()) {
                return 0;
            }
            // The raw JSON string is passed on unparsed; the handler parses it and sends the
            // answer to window.BridgeApi.HttpProxyCallback.
            Message msg = handler.obtainMessage();
            msg.what = MSG_HTTP_PROXY;
            msg.obj = request;
            handler.sendMessage(msg);
            return 1;
        }

        @JavascriptInterface
        public void paymentToMidrive(String payment) {
            Logger.debug(" paymentToMidrive = " + payment);
            // Parsed here on the bridge thread; the handler branch checks the result for null
            // before paying.
            PaymentToMidrive paymentToMidrive = JSON.parseObject(payment, PaymentToMidrive.class);
            Message msg = handler.obtainMessage();
            msg.what = MSG_PAY_TO_MIDRIVE;
            msg.obj = paymentToMidrive;
            handler.sendMessage(msg);


        }

        @JavascriptInterface
        public int setTitleBarLightMode(int lightMode, String color) {
            // The colour goes through Color.parseColor, so "#FF8800" is accepted; an empty or
            // unparsable colour returns 0 and changes nothing, while a valid one returns 1.
            if (!TextUtils.isEmpty(color)) {
                try {
                    int colorInt = Color.parseColor(color);
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_TITLE_BAR_LIGHT_MODE;
                    msg.arg1 = lightMode;
                    msg.arg2 = colorInt;
                    handler.sendMessage(msg);
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return 0;
        }

        @JavascriptInterface
        public String getAppType() {
            // Builds {"type", "module", "channel"} from the application's channel settings; a
            // JSONException leaves only the keys already added.
            JSONObject appType = new JSONObject();
            try {
                appType.put("type",
                        BaseApplication.fromContext(WebViewActivity.this).getChannelType());
                appType.put("module",
                        BaseApplication.fromContext(WebViewActivity.this).getChannelGroup());
                appType.put("channel",
                        BaseApplication.fromContext(WebViewActivity.this).getChannelCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return appType.toString();
        }

        @JavascriptInterface
        public String getDeviceType() {
            // Reads the cached device detail; with no device ID or no cached entry the page gets
            // an empty string rather than JSON.
            if (!TextUtils.isEmpty(deviceId)) {
                DBDeviceDetail detail = DeviceCacheManager.getInstance(WebViewActivity.this).getDeviceDetail(deviceId);
                if (detail != null) {
                    JSONObject deviceType = new JSONObject();
                    try {
                        deviceType.put("type", detail.getType());
                        deviceType.put("module", detail.getModule());
                        deviceType.put("channel", detail.getChannel());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return deviceType.toString();
                }
            }
            return "";
        }

        @JavascriptInterface
        public int setLayerType(final int layerType) {
            // The layer type must be set on the UI thread, so the call is posted and 1 is returned
            // before it takes effect; it is skipped if no WebView is set yet.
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
        public void loginExpired() {
            handler.sendEmptyMessage(MSG_LOGIN_EXPIRED);
        }

    }

    /**
     * Second interface, exposed as window.android_callback; its selectImageFile takes a target
     * name instead of a request code and returns nothing.
     */
    private class AndroidCallback {

        @JavascriptInterface
        public void closeWindow() {
            handler.sendEmptyMessage(MSG_CLOSE_WINDOW);
        }

        @JavascriptInterface
        public void selectImageFile(String target) {
            Logger.debug(" selectImageFile target = " + target);
            Message msg = handler.obtainMessage();
            msg.what = MSG_SELECT_IMAGE;
            msg.obj = target;
            handler.sendMessage(msg);
        }
    }

    /**
     * WeChat payment outcomes: success calls the page's paySuccess at once (the Alipay path waits
     * half a second), while cancel and failure only show a toast.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.mibetro.midrive.share.wx.pay.success")) {
                webView.loadUrl("javascript:window.BridgeApi.paySuccess()");
            } else if (TextUtils.equals(intent.getAction(), "com.mibetro.midrive.share.wx.pay.cancel")) {
                showToast(getString(R.string.sm_wx_pay_cancel));
            } else if (TextUtils.equals(intent.getAction(), "com.mibetro.midrive.share.wx.pay.fail")) {
                showToast(getString(R.string.sm_wx_pay_fail));
            }
        }
    };

    /**
     * Builds a call such as javascript:f('a','b') with each argument in single quotes. Backslashes
     * are escaped first so the backslashes added for quotes and line breaks are not doubled: the
     * argument it's becomes 'it\'s'. A null argument becomes the text 'null'.
     */
    public void callJs(String bridgeApiMethodName, String... str) {
        final StringBuilder callJs = new StringBuilder();
        callJs.append("javascript:");
        callJs.append(bridgeApiMethodName);
        callJs.append("(");
        if (str != null && str.length > 0) {
            for (int i = 0; i < str.length; i++) {
                if (i > 0) {
                    callJs.append(",");
                }
                // 转义反斜杠、单引号和换行，防止参数破坏 JS 字符串
                String arg = String.valueOf(str[i]).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                callJs.append("'").append(arg).append("'");
            }
        }
        callJs.append(")");
        // Loading a javascript: URL runs the call in the page that is showing, so it only reaches
        // the page that is open at that moment.
        webView.loadUrl(callJs.toString());
    }

    public void openFileChooser2(String target) {
    }

}

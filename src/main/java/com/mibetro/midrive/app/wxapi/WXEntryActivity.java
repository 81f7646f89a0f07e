/*
 * Acts as the WeChat entry point and as the screen for the "jieren" sharing feature. onCreate
 * reads the WeChat app id from manifest meta-data and builds the API. An intent with "type" 1
 * opens the sharing view directly; otherwise the intent goes to the WeChat API. onResp takes the
 * request type from the transaction and either shows the sharing view with the send result or
 * finishes. In the sharing view, the button fetches a share id from the server and shares a link
 * built from it, and the title button opens history.
 */
package com.mibetro.midrive.app.wxapi;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.utils.NetworkUtil;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.api.ApiCallback;
import com.mibetro.smartmirror.api.wechat.WxHistoryRequest;
import com.mibetro.smartmirror.api.wechat.WxShareUrlRequest;
import com.mibetro.smartmirror.manager.ConfigManager;
import com.mibetro.smartmirror.manager.WxApiHelper;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.WXJierenHistory;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.activity.WXJieRenHistoryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

public class WXEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {

    private IWXAPI wxApi;
    private String deviceId;
    private ImageView moreButton;
    private View jierenButton;
    /**
     * Value 1 means the sharing view and value 2, which is set only from a response, closes the
     * activity. An intent without "type" gives 0.
     */
    private int requestType;
    /**
     * Guards setupJierenView so the title bar and content are set up once, whether it is reached
     * from onCreate or from onResp.
     */
    private boolean viewInitialized;
    private boolean hasNewMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String wxAPPID = null;

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            wxAPPID = appInfo.metaData.getString("WEIXING_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        deviceId = getDeviceId();
        wxApi = WXAPIFactory.createWXAPI(this, wxAPPID, false);

        requestType = getIntent().getIntExtra("type", 0);
        if (requestType == 1) {
            setupJierenView();
        } else {
            wxApi.handleIntent(getIntent(), this);
        }
    }

    private void setupJierenView() {
        if (viewInitialized)return;

        viewInitialized = true;
        setTitleBarElevation(0f);
        setTitle(R.string.sm_wx_jieren);

        moreButton = (ImageView) findViewById(R.id.title_bar_more);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_message));
        moreButton.setOnClickListener(this);

        setContentView(R.layout.activity_wx_jieren);
        jierenButton = findViewById(R.id.btn_jieren);
        jierenButton.setOnClickListener(this);
    }

    private void queryNewMessages() {
        new WxHistoryRequest(this, new ApiCallback<List<WXJierenHistory>>() {
            @Override
            public void onSuccess(List<WXJierenHistory> result) {
                // A null or empty history shows the plain message icon.
                if (result == null || result.size() == 0) {
                    moreButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_message));
                    return;
                }

                for (WXJierenHistory history : result) {
                    // A status of 0 marks an entry as new, and one such entry is enough to show
                    // the new-message icon.
                    if (history.getStatus().shortValue() == 0) {
                        hasNewMessage = true;
                        break;
                    }
                }
                Logger.debug("wx_en", "hasNewMessage =  " + hasNewMessage);
                if (hasNewMessage) {
                    moreButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_new_message));
                } else {
                    moreButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_message));
                }
            }

            @Override
            public void onError(int code, String message) {
                onRequestFailed();
            }
        }).request();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The history query runs on every resume of the sharing view, so returning from the
        // history screen refreshes the icon.
        if (requestType == 1) {
            queryNewMessages();
            hasNewMessage = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent before that intent is handed to
        // the WeChat API.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The first character of the transaction encodes the request type
        requestType = Integer.parseInt(resp.transaction.substring(0, 1));
        // For example, a transaction starting with "1" shows the send result and one starting with
        // "2" closes the activity; any other digit does nothing.
        if (1 == requestType) {
            setupJierenView();
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                showErrorDialog(resp.errCode, resp.errStr);
            } else {
                showToast(getString(R.string.send_success));
            }
        } else if (2 == requestType) {
            finish();
        }
    }

    public void showErrorDialog(int errorCode, String errorMsg) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setConfirmButton(getString(R.string.know), null);
        // A user cancel gets a fixed message. Otherwise the WeChat error text is shown only when
        // the network is up and the text is non-empty; in every other case a network-error message
        // is shown.
        if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            dialog.setMessage(getString(R.string.sm_wx_jieren_cancel));
        } else if (NetworkUtil.isNetworkAvailable() && errorMsg != null && errorMsg.length() > 0) {
            dialog.setMessage(errorMsg);
        } else {
            dialog.setMessage(getString(R.string.sm_wx_jieren_net_error));
        }
        dialog.show();
    }

    public void shareJierenLink(String shareId) {
        PluginConfigs.ParamList pl = ConfigManager.getInstance(this).getPluginConfigs().paramList;
        String shareLink;
        // The separator depends on whether the configured URL already has a query. For example, a
        // base of x?a=1 gets "&deviceid=...", while a plain x gets "?deviceid=...".
        if (pl.wechatPickupUrl.contains("?")) {
            shareLink = pl.wechatPickupUrl + "&deviceid=" + deviceId + "&sessionid=" + shareId;
        } else {
            shareLink = pl.wechatPickupUrl + "?deviceid=" + deviceId + "&sessionid=" + shareId;
        }
        WxApiHelper.getInstance(this).shareWebPage(1, shareLink, getString(R.string.sm_wx_jieren_share), null, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_jieren) {
            // The share id is requested from the server only when WeChat is installed; otherwise a
            // dialog says it is missing.
            if (WxApiHelper.getInstance(this).isWXAppInstalled()) {
                new WxShareUrlRequest(this, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String shareId) {
                        shareJierenLink(shareId);
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        showToast(message);
                    }
                }).request(deviceId);
            } else {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.wx_not_install));
                dialog.setConfirmButton(getString(R.string.know), null);
                dialog.show();
            }
        } else if (v.getId() == R.id.title_bar_more) {
            // History opens only in the sharing view, and it receives the device id under
            // "baseDeviceId".
            if (1 == requestType) {
                Intent intent = new Intent(this, WXJieRenHistoryActivity.class);
                intent.putExtra("baseDeviceId", deviceId);
                startActivity(intent);
            }
        }
    }
}

/*
 * Entry screen for WX pickup: one button shares a mini-program card for the current device, and
 * the title-bar icon opens the pickup history and shows whether any record has status 0. Sharing
 * takes two steps. SessionIdService first gets a session id for the device, then shareMiniProgram
 * builds the page URL and mini-program path from the plugin config, shrinks the card thumbnail and
 * hands everything to the SNS manager. Failures and cancellations end in showShareResult, which
 * picks a dialog message, while success shows a toast.
 */
package com.mibetro.smartmirror.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.WXJierenHistory;
import com.mibetro.smartmirror.navigation.SessionIdService;
import com.mibetro.smartmirror.navigation.WechatHistoryService;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class WeiXinJieRenActivity extends BaseActivity implements View.OnClickListener {

    private View jieRenButton;
    private TextView tipsView;
    private ImageView moreIcon;
    private ISnsManager snsManager;
    /**
     * Set to true by the history callback when a status-0 record is found, and cleared on every
     * resume.
     */
    private boolean hasNewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAppbarElevation(0);
        setTitle(R.string.sm_wx_jieren);
        // The title bar's more icon is also the entry to the history screen; refreshMessageIcon
        // later replaces its image.
        moreIcon = findViewById(R.id.title_bar_more);
        moreIcon.setVisibility(View.VISIBLE);
        moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_message));
        moreIcon.setOnClickListener(this);
        setContentView(R.layout.activity_wx_jieren);
        jieRenButton = findViewById(R.id.btn_jieren);
        tipsView = findViewById(R.id.tips_3);
        tipsView.setText(getString(R.string.sm_wx_jieren_tip3, MediaHelper.getProductForm(getPlugin(),this)));
        jieRenButton.setOnClickListener(this);
        // May be null; onClick returns early in that case, and no other code here checks it.
        snsManager = BaseApplication.fromContext(this).getSnsManager();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried again on each resume, so the icon follows changes made while this screen was
        // hidden.
        refreshMessageIcon();
        hasNewMessage = false;
    }

    private void refreshMessageIcon() {
        new WechatHistoryService(this, new ResultCallback<List<WXJierenHistory>>() {
            @Override
            public void onSuccess(List<WXJierenHistory> data) {
                // A null list or an empty history falls back to the plain icon.
                if (data == null || data.size() == 0) {
                    moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_message));
                    return;
                }
                // A single record with status 0 is enough, and the loop stops at the first one it
                // finds.
                for (WXJierenHistory record : data) {
                    if (record.getStatus() == 0) {
                        hasNewMessage = true;
                        break;
                    }
                }
                Logger.info("wx_en","hasNewMessage =  "+hasNewMessage);
                if (hasNewMessage) {
                    moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_new_message));
                } else {
                    moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_list_message));
                }
            }

            // Errors are ignored, which leaves the icon as it was.
            @Override
            public void onError(int code, String msg) {
            }
        }).loadFirstPage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_jieren) {
            if (snsManager == null) {
                return;
            }
            // A session is requested only when WX is installed; otherwise a one-button dialog is
            // shown and nothing is sent.
            if (snsManager.isWXInstalled(this)) {
                new SessionIdService(this, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        shareMiniProgram(data);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        showToast(msg);
                    }
                }).generateSessionId(getCurrentDeviceId());

            } else {
                //弹出未安装提醒
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.wx_not_install));
                dialog.setSingleButton(getString(R.string.know), null);
                dialog.show();
            }
        }else if(v.getId() == R.id.title_bar_more){
            // The history screen gets the current device id under the key baseDeviceId.
            Intent i = new Intent(this,WXJieRenHistoryActivity.class);
            i.putExtra("baseDeviceId",getCurrentDeviceId());
            startActivity(i);
        }
    }

    public void shareMiniProgram(String sessionId) {
        PluginConfigLoader loader = PluginConfigLoader.getInstance(this);
        PluginConfigs.ParamList paramList = loader.getConfigs().paramList;

        // The configured pickup URL may already carry a query string, so the extra parameters join
        // with & in that case and with ? otherwise. For example, pickup?a=1 becomes
        // pickup?a=1&deviceid=D&sessionid=S, while pickup becomes pickup?deviceid=D&sessionid=S.
        // The mini-program path always starts a new query with ?.
        String webPageUrl = paramList.wechatPickupUrl.contains("?")
                ? paramList.wechatPickupUrl + "&deviceid=" + getCurrentDeviceId() + "&sessionid=" + sessionId
                : paramList.wechatPickupUrl + "?deviceid=" + getCurrentDeviceId() + "&sessionid=" + sessionId;
        String miniProgramPath = paramList.weixinMinAppJieren + "?deviceid=" + getCurrentDeviceId() + "&sessionid=" + sessionId;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sm_ic_weixinjieren);
        byte[] data;
        // The size is the decoded bitmap's pixel byte count in KB, not a file size, and 32 KB is
        // the cut-off for recompressing.
        float bitmapSize = (float) bitmap.getByteCount() / 1024;
        if (bitmapSize >= 32) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality scales down with size: a 128 KB bitmap gives round(32/128*100) = 25,
            // and exactly 32 KB gives 100. Smaller bitmaps are sent as PNG bytes instead.
            bitmap.compress(Bitmap.CompressFormat.JPEG, Math.round((32f / bitmapSize) * 100), baos);
            data = baos.toByteArray();
        }else {
            data = MediaHelper.bitmapToPng(bitmap);
        }

        // Outcome mapping: onSuccess shows the success toast, onFailure the failure dialog, onCancel
        // the cancelled dialog.
        snsManager.shareMiniProgramByWX(this, miniProgramPath, webPageUrl, getString(R.string.sm_wx_jieren_share), null, data,  new StateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                showToast(getString(R.string.sm_wx_jieren_send_success));
            }

            @Override
            public void onFailure() {
                // No case in showShareResult matches 1, so it takes the default branch.
                showShareResult(1);
            }

            @Override
            public void onCancel() {
                showShareResult(2);
            }
        });
    }

    /**
     * Any value other than 2 takes the default path. That path checks connectivity when the dialog
     * is built, to choose between a network-error message and a general send-failure message. 2
     * shows the cancelled message.
     */
    public void showShareResult(int result){
        MessageDialog dialog = new MessageDialog(this);
        dialog.setSingleButton(getString(R.string.know),null);
        switch (result){
            default:
                if (!CommonUtils.isNetworkAvailable()) {
                    dialog.setMessage(getString(R.string.sm_wx_jieren_net_error));
                }else{
                    dialog.setMessage(getString(R.string.sm_wx_jieren_send_fail));
                }
                break;
            case 2:
                dialog.setMessage(getString(R.string.sm_wx_jieren_cancel));
                break;
        }
        dialog.show();
    }

}

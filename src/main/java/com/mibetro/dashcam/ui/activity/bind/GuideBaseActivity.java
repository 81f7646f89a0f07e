/*
 * Base class for the device-binding guide screens. It carries the plugin name, device and device
 * info from screen to screen as Intent extras, with the two objects stored as JSON, and it writes
 * them back into the saved-state bundle on recreation. Every guide screen registers for a local
 * exit broadcast, so a single exitGuide call finishes all open guide screens at once, with an
 * optional Wi-Fi disconnect first. completeUserGuide saves the device and then sends a
 * plugin-specific request chain, whose result decides whether to open the device's main screen.
 */
package com.mibetro.dashcam.ui.activity.bind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.BackgroundMonitor;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.network.api.OkBooleanRequest;
import com.mibetro.dashcam.network.api.TimeSyncRequest;
import com.mibetro.dashcam.command.QueryOptionWTask;
import com.mibetro.dashcam.command.RecordRequest;
import com.mibetro.dashcam.ui.BaseActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.regex.Pattern;

public class GuideBaseActivity extends BaseActivity {
    private static final String TAG = "GuideBaseActivity";
    /**
     * These keys are used both for Intent extras and for saved-state bundles, so createIntent and
     * onSaveInstanceState produce what onCreate reads.
     */
    public static final String KEY_PLUGIN = "plugin";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_DEVICE_INFO = "deviceinfo";

    private String pluginName;
    private DBDevice device;
    /**
     * Written and read only together with device: when device is null, neither is put into a
     * bundle or intent.
     */
    private DBDeviceInfo deviceInfo;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved bundle replaces the launch intent as the source of state, so
        // values changed through setDevice or setDeviceInfo survive.
        if (savedInstanceState != null) {
            pluginName = savedInstanceState.getString(KEY_PLUGIN);
            // Device info is parsed only when a device string is present, matching the rule used
            // when writing.
            if (!TextUtils.isEmpty(savedInstanceState.getString(KEY_DEVICE))) {
                device = JSON.parseObject(savedInstanceState.getString(KEY_DEVICE), DBDevice.class);
                deviceInfo = JSON.parseObject(savedInstanceState.getString(KEY_DEVICE_INFO), DBDeviceInfo.class);
            }
        } else {
            pluginName = getIntent().getStringExtra(KEY_PLUGIN);
            if (!TextUtils.isEmpty(getIntent().getStringExtra(KEY_DEVICE))) {
                device = JSON.parseObject(getIntent().getStringExtra(KEY_DEVICE), DBDevice.class);
                deviceInfo = JSON.parseObject(getIntent().getStringExtra(KEY_DEVICE_INFO), DBDeviceInfo.class);
            }
        }
        // An empty or missing plugin name throws here, so subclasses can use getPluginName after
        // super.onCreate without a null check.
        if (TextUtils.isEmpty(pluginName)) {
            Logger.log(pluginName + " is not an available plugin!");
            throw new IllegalArgumentException(pluginName + " is not an available device!");
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralledor.cardvr.exit.guide");
        // Registered on every guide screen and removed in onDestroy. Each one finishes when
        // exitGuide broadcasts.
        localBroadcastManager.registerReceiver(exitReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PLUGIN, pluginName);
        if (device != null) {
            outState.putString(KEY_DEVICE, JSON.toJSONString(device));
            outState.putString(KEY_DEVICE_INFO, JSON.toJSONString(deviceInfo));
        }
    }

    @Override
    public void onBackPressed() {
        // Step screens go back normally. The error screen ends the whole guide with a disconnect.
        // The bind screen asks for confirmation while it is connecting or in progress, and the
        // progress message takes priority when both are true.
        if (this instanceof StepOneActivity) {
            super.onBackPressed();
        } else if (this instanceof StepTwoActivity) {
            super.onBackPressed();
        } else if (this instanceof ConectErrorActivity) {
            exitGuide(true);
        } else if (this instanceof BindActivity) {
            BindActivity bindActivity = (BindActivity) this;
            if (bindActivity.isProgressState() || bindActivity.isConnecting()) {
                showExitDialog(bindActivity.isProgressState() ? getString(R.string.dc_guide_exit_auth) : getString(R.string.dc_guide_exit_connect));
            } else {
                exitGuide(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(exitReceiver);
    }

    public String getPluginName() {
        return pluginName;
    }

    public DBDevice getDevice() {
        return device;
    }

    public void setDevice(DBDevice device) {
        this.device = device;
    }

    public DBDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DBDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Copies the plugin name, and the device and info when a device is set, so the next screen's
     * onCreate finds the non-empty plugin name it requires.
     */
    public Intent createIntent(Class activity) {
        Intent newIntent = new Intent(this, activity);
        newIntent.putExtra(KEY_PLUGIN, pluginName);
        if (device != null) {
            newIntent.putExtra(KEY_DEVICE, JSON.toJSONString(device));
            newIntent.putExtra(KEY_DEVICE_INFO, JSON.toJSONString(deviceInfo));
        }
        return newIntent;
    }

    public void exitGuide(boolean shouldDisconnect) {
        if (shouldDisconnect) {
            // 断网断Wi-Fi
            BackgroundMonitor.getInstance(this).unregister();
            CommonUtils.unbindProcessFromNetwork(this);
            // The pattern matches any string containing DashCamUtils.getDeviceFilePattern()
            // anywhere.
            CommonUtils.disconnectWifi(this, false, Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
        }
        // Sent through the local broadcast manager, so only receivers in this app process get it.
        // This screen finishes too, because its own receiver is registered.
        localBroadcastManager.sendBroadcast(new Intent("com.ralledor.cardvr.exit.guide"));
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralledor.cardvr.exit.guide".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Cancel has no listener and simply closes the dialog. Confirm stops binding on a BindActivity
     * and then exits with a disconnect.
     */
    public void showExitDialog(String msg) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(msg);
        messageDialog.setLeftButton(getString(R.string.cancel), null);
        messageDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GuideBaseActivity.this instanceof BindActivity) {
                    ((BindActivity) GuideBaseActivity.this).stopBinding();
                }
                exitGuide(true);
            }
        });
        messageDialog.show();
    }

    // 配置完成
    public void completeUserGuide(DeviceDatabase deviceManager, boolean shouldQueryWifiOption) {
        // The loading dialog stays up until finishGuideCallback runs. The device and info are
        // saved before any request, so they are stored even when the final request fails.
        showLoading();
        deviceManager.saveDevice(getDevice());
        deviceManager.saveDeviceInfo(getDeviceInfo());

        DashCamUtils.sendRefreshWaterfallBroadcast(this);

        // On true, the guide finishes. On false or an error, the two MAIDashCam plugins still
        // finish, MAIHisiDashCam2 stays on screen with a toast, and any other plugin only hides
        // the loading dialog.
        final ResultCallback<Boolean> finishGuideCallback = new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean t) {
                hideLoadingDialog();
                if (t) {
                    Logger.log(TAG, "completeUserGuide success");
                    finishGuide();
                } else {
                    Logger.log(TAG, "completeUserGuide error");
                    if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
                        finishGuide();
                    } else if ("MAIHisiDashCam2".equals(getPluginName())) {
                        showToast(getString(R.string.dc_net_error));
                    }
                }
            }

            @Override
            public void onError(final int code, final String msg) {
                hideLoadingDialog();
                Logger.log(TAG, "completeUserGuide error:" + msg);
                if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
                    finishGuide();
                } else if ("MAIHisiDashCam2".equals(getPluginName())) {
                    showToast(msg);
                }
            }
        };
        // Each chain ends in finishGuideCallback. For any plugin name outside these branches no
        // request is sent and the callback is never invoked.
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            if (shouldQueryWifiOption) {
                // The time-sync result is ignored: success and error both go on to the same
                // OkBooleanRequest with "FALSE".
                TimeSyncRequest request = new TimeSyncRequest(this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(final Boolean t) {
                        OkBooleanRequest bindRequest = new OkBooleanRequest(getApplicationContext(), finishGuideCallback);
                        bindRequest.execute("FALSE");
                    }

                    @Override
                    public void onError(final int code, final String msg) {
                        OkBooleanRequest bindRequest = new OkBooleanRequest(getApplicationContext(), finishGuideCallback);
                        bindRequest.execute("FALSE");
                    }
                });
                request.sendRequest();
            } else {
                OkBooleanRequest request = new OkBooleanRequest(getApplicationContext(), finishGuideCallback);
                request.execute("FALSE");
            }
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            if (shouldQueryWifiOption) {
                // As with time sync, both outcomes of the option query lead to triggerRecord.
                QueryOptionWTask task = new QueryOptionWTask(this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean t) {
                        RecordRequest recordRequest = new RecordRequest(getApplicationContext(), finishGuideCallback);
                        recordRequest.triggerRecord();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        RecordRequest recordRequest = new RecordRequest(getApplicationContext(), finishGuideCallback);
                        recordRequest.triggerRecord();
                    }
                });
                task.send();
            } else {
                RecordRequest recordRequest = new RecordRequest(getApplicationContext(), finishGuideCallback);
                recordRequest.triggerRecord();
            }
        }
    }

    /**
     * 配置结束后打开设备页面并退出引导流程
     */
    private void finishGuide() {
        // Needs a non-null device, which the guide is expected to have set before
        // completeUserGuide. Passing false to exitGuide skips the Wi-Fi disconnect.
        DashCamUtils.openMainActivityWithGuide(GuideBaseActivity.this, getDevice().getDeviceId(), true);
        exitGuide(false);
    }

    /**
     * Sizes are given in dp and converted to pixels. Plugins outside these two groups keep their
     * layout params unchanged.
     */
    public void adjustLayoutSize(RelativeLayout.LayoutParams lp, View view) {
        if ("MAIHisiDashCam2".equals(getPluginName())) {
            lp.width = (int) CommonUtils.dp2px(getResources(), 300);
            lp.height = (int) CommonUtils.dp2px(getResources(), 180);
            lp.bottomMargin = (int) CommonUtils.dp2px(getResources(), 30);
            view.setLayoutParams(lp);
        } else if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            lp.width = (int) CommonUtils.dp2px(getResources(), 201);
            lp.height = (int) CommonUtils.dp2px(getResources(), 128);
            lp.bottomMargin = (int) CommonUtils.dp2px(getResources(), 40);
            view.setLayoutParams(lp);
        }
    }
}

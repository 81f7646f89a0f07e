/*
 * Handles the JSON payload of a scanned QR code inside a BaseProjectActivity and carries out the
 * action it names. The actions are binding a device, checking a SIM before opening its traffic or
 * real-name page, opening those pages directly, or opening a plugin's H5 helper. handleAction
 * reads the "action" field and dispatches. The bind and SIM-check paths call a server first, then
 * open a page or finish the activity from the callback. Pages open in WebViewActivity with device,
 * IMSI and URL extras, and the URLs come from the plugin configs loaded in the constructor.
 * Failures go to showErrorDialog, whose retry runs the caller's ThrowingAction.
 */
package com.mibetro.smartmirror.ui.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.SimRealNameInfo;
import com.mibetro.smartmirror.service.api.BindCarDeviceService;
import com.mibetro.smartmirror.sim.SimRealNameRequest;
import com.mibetro.smartmirror.sim.SimTrafficRequest;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import org.json.JSONObject;

public class QrCodeActionHandler {
    /**
     * Values of the "action" field in the scanned JSON, used by handleAction's switch.
     */
    public static final int ACTION_BIND_DEVICE = 0;//扫码绑定设备
    public static final int ACTION_SIM_TRAFFIC_SCAN = 1;//流量实名制扫二维码
    public static final int ACTION_SIM_AUTH_SCAN = 2;//网络认证扫二维码
    public static final int ACTION_START_PLUGIN_H5 = 3;//打开插件内页
    public static final int ACTION_OPEN_TRAFFIC_PAGE = 4;//打开流量实名制页面
    public static final int ACTION_OPEN_AUTH_PAGE = 5;//打开网络认证页面
    private static final String TAG = "b";

    private BaseProjectActivity activity;
    private PluginConfigs pluginConfigs;

    /**
     * The context must be a BaseProjectActivity, because it is cast without a check and later used
     * for dialogs, loading, starting pages and finishing. Plugin configs are read once here and
     * reused for every URL.
     */
    public QrCodeActionHandler(Context context) {
        activity = (BaseProjectActivity) context;
        pluginConfigs = PluginConfigLoader.getInstance(context).getConfigs();
    }

    /**
     * Returns true when the scan was recognized, even if it ended in an error dialog or a server
     * request is still pending. Returns false for an unknown action or any exception, such as a
     * scan that isn't JSON, a missing "content" object or a null plugin on a path that uses it.
     * The action is only passed on as the retry step of error dialogs.
     */
    public boolean handleAction(IPlatformPlugin plugin, String scan, final ThrowingAction action) {
        try {
            JSONObject result = new JSONObject(scan);
            int actionType = result.optInt("action", -1);

            switch (actionType) {
                case ACTION_BIND_DEVICE:
                    JSONObject content = result.getJSONObject("content");
                    String env = content.optString("env");
                    String deviceId = content.optString("deviceid");
                    Logger.info("QRCode bind: " + deviceId + " " + env);

                    // The code's environment must match the app's mode: a "user" code needs a
                    // non-test app, and any other env value needs test mode. A mismatch shows an
                    // error naming the product form and returns without binding.
                    if ("user".equals(env)) {//正式环境扫码
                        boolean isTestMode = BaseApplication.fromContext(activity).isTestMode();
                        if (isTestMode) {//设置为test环境
                            showErrorDialog(activity.getString(R.string.sm_add_device_env_produce,
                                    MediaHelper.getProductForm(plugin.getPlugin(), activity)), action);
                            return true;
                        }
                    } else {
                        if (!BaseApplication.fromContext(activity).isTestMode()) {
                            //测试环境的码，非测试用户扫描
                            showErrorDialog(activity.getString(R.string.sm_add_device_env_debug,
                                    MediaHelper.getProductForm(plugin.getPlugin(), activity)), action);
                            return true;
                        }
                    }

                    // Binding is asynchronous, so true is returned before the server answers.
                    bindDevice(deviceId, action);
                    break;
                case ACTION_SIM_TRAFFIC_SCAN:
                    content = result.getJSONObject("content");
                    deviceId = content.optString("deviceid");
                    String imsi = content.optString("imsi");

                    openTrafficPage(deviceId, imsi, action);

                    break;
                case ACTION_SIM_AUTH_SCAN:
                    content = result.getJSONObject("content");
                    deviceId = content.optString("deviceid");
                    imsi = content.optString("imsi");

                    openAuthPage(deviceId, imsi, action);
                    break;
                // This case and the next open the page directly without a server check. They pass
                // "simType" (0 when absent) as imsi_type and finish the activity.
                case ACTION_OPEN_TRAFFIC_PAGE:
                    content = result.getJSONObject("content");
                    deviceId = content.optString("deviceid");
                    imsi = content.optString("imsi");
                    int simType = content.optInt("simType");
                    openTrafficWebView(plugin.getPlugin(), deviceId, imsi, simType);
                    return true;
                case ACTION_OPEN_AUTH_PAGE:
                    content = result.getJSONObject("content");
                    deviceId = content.optString("deviceid");
                    imsi = content.optString("imsi");
                    simType = content.optInt("simType");
                    openAuthWebView(plugin.getPlugin(), deviceId, imsi, simType);
                    return true;
                case ACTION_START_PLUGIN_H5:
                    startPluginH5(plugin);
                    return true;
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The url comes straight from paramList in the plugin configs. The activity finishes right
     * after starting the page, so the scan screen is not returned to.
     */
    private void openTrafficWebView(String plugin, String deviceId, String imsi, int imsi_type) {
        final Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("imsi", imsi);
        intent.putExtra("imsi_type", imsi_type);
        intent.putExtra("page_initial_title",
                activity.getString(R.string.sm_h5_qr_traffic_scan_title));
        intent.putExtra("url", pluginConfigs.paramList.h5MobileData);
        activity.startActivity(intent);
        activity.finish();
    }

    private void openAuthWebView(String plugin, String deviceId, String imsi, int imsi_type) {
        final Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("imsi", imsi);
        intent.putExtra("imsi_type", imsi_type);
        intent.putExtra("page_initial_title",
                activity.getString(R.string.sm_h5_qr_auth_title));
        intent.putExtra("url", pluginConfigs.paramList.h5SimRealnameAuth);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The plugin opens its own H5 helper on this activity, then the scan screen closes.
     */
    private void startPluginH5(IPlatformPlugin plugin) {
        plugin.startH5Helper(activity);
        activity.finish();
    }

    /**
     * Shows a loading dialog and asks the server to bind deviceId. On success it caches the
     * returned detail and reports the new device to the application before finishing. On failure
     * it shows the server message with a retry option.
     */
    private void bindDevice(String deviceId, final ThrowingAction action) {
        activity.showLoading();
        new BindCarDeviceService(activity, new ResultCallback<DBDeviceDetail>() {
            @Override
            public void onSuccess(DBDeviceDetail result) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.add_device_success));
                // 刷新瀑布流数据
                MediaHelper.sendWaterfallRefresh(activity);
                if (result != null) {
                    DeviceCacheManager.getInstance(activity).loadDeviceDetail(result);

                    DeviceType type = new DeviceType();
                    // A null type or module from the server counts as 0 when finding the plugin
                    // for this device.
                    type.setType(result.getType() == null ? 0 : result.getType());
                    type.setModule(result.getModule() == null ? 0 : result.getModule());
                    IPlatformPlugin plugin = MediaHelper.findPluginForType(activity, type);
                    // The device is reported through onDeviceStateChanged only when a matching
                    // plugin exists and the application handles "car" events. Otherwise the bind
                    // still counts as done, and the activity finishes.
                    if (plugin != null && BaseApplication.fromContext(activity).shouldHandleEvent("car")) {
                        PlatformDevice device = new PlatformDevice();
                        device.setDeviceId(result.getDeviceID());

                        if (!TextUtils.isEmpty(result.getDeviceNickName())) {
                            device.setName(result.getDeviceNickName());
                        } else {
                            // Without a nickname, the name is the plugin name plus the last four
                            // characters of the device ID. For example, ID "A1B2C3D4E5" with
                            // plugin name "P" gives "P-D4E5". The ID must be at least four
                            // characters long, or substring throws.
                            String deviceSuffix = result.getDeviceID().substring(result.getDeviceID().length() - 4);
                            device.setName(plugin.getPluginName() + "-" + deviceSuffix);
                        }
                        device.setAccountCarId(result.getAccountCarId());
                        device.setPlugin(plugin.getPlugin());
                        device.setBindTime(result.getBindTime());
                        device.setBindAblity(result.getBindAblity());
                        device.setBindAblityName(result.getBindAblityName());
                        device.setBindType(result.getBindType());
                        BaseApplication.fromContext(activity).onDeviceStateChanged(device, true);
                    }
                }
                activity.finish();
            }

            @Override
            public void onError(int errCode, String msg) {
                activity.hideLoadingDialog();
                showErrorDialog(msg, action);
            }
        }).bindCarDevice(deviceId);
    }

    /**
     * The intent is built before the request, so each callback only has to add the url.
     */
    private void openTrafficPage(String deviceId, String imsi, final ThrowingAction action) {
        final Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("page_initial_title",
                activity.getString(R.string.sm_h5_qr_traffic_scan_title));
        intent.putExtra("imsi", imsi);
        intent.putExtra("deviceId", deviceId);

        activity.showLoading();
        new SimTrafficRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                activity.hideLoadingDialog();
                // On success the url comes from getH5MobileData(activity), which may differ from
                // the raw paramList field used by the direct-open path.
                intent.putExtra("url", pluginConfigs.getH5MobileData(activity));
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onError(int errCode, String msg) {
                activity.hideLoadingDialog();
                // Error 501602 opens h5MobileDataNonOfficial, 501603 opens h5MobileDataNonActive,
                // and 501605 opens the same page as success. Any other error shows the dialog and
                // keeps the activity open.
                if (errCode == 501602) {
                    intent.putExtra("url", pluginConfigs.paramList.h5MobileDataNonOfficial);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (errCode == 501603) {
                    intent.putExtra("url", pluginConfigs.paramList.h5MobileDataNonActive);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (errCode == 501605) {
                    intent.putExtra("url", pluginConfigs.getH5MobileData(activity));
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    showErrorDialog(msg, action);
                }
            }
        }).requestSimTraffic(deviceId, imsi);
    }

    /**
     * Asks the server for the SIM's real-name info. The intent carries the title, deviceId and
     * imsi before the request, and the callbacks choose the url.
     */
    private void openAuthPage(String deviceId, String imsi, final ThrowingAction action) {
        final Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("page_initial_title",
                activity.getString(R.string.sm_h5_qr_auth_title));
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("imsi", imsi);

        activity.showLoading();
        new SimRealNameRequest(activity, new ResultCallback<SimRealNameInfo>() {
            @Override
            public void onSuccess(SimRealNameInfo result) {
                activity.hideLoadingDialog();
                Logger.info(TAG,"ApiSimAuthRequest"+result);
                if (result != null) {
                    // A SIM of type 2 always gets the configured real-name page. Other types use
                    // the URL the server returned, and an empty one opens nothing. The activity
                    // finishes in every success case, even when result is null and no page was
                    // started.
                    if (result.getSimType() == 2) {
                        intent.putExtra("url",
                                pluginConfigs.paramList.h5SimRealnameAuth);
                        activity.startActivity(intent);
                    } else {
                        String scanUrl = result.getRequestUrl();
                        if (!TextUtils.isEmpty(scanUrl)) {
                            intent.putExtra("url", scanUrl);
                            activity.startActivity(intent);
                        }
                    }
                }
                activity.finish();
            }

            @Override
            public void onError(int errCode, String msg) {
                activity.hideLoadingDialog();
                // Only these two codes open a fallback page and finish. Any other error keeps the
                // activity and offers retry through the dialog.
                if (errCode == 501602) {
                    //网络未激活
                    intent.putExtra("url", pluginConfigs.paramList.h5MobileAuthNonActive);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (errCode == 501603) {
                    //不是官方卡
                    intent.putExtra("url", pluginConfigs.paramList.h5MobileAuthNonOffical);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    showErrorDialog(msg, action);
                }
            }
        }).requestSimScanUrl(deviceId, imsi, "1");
    }

    /**
     * Both the retry button and cancelling the dialog run the caller's action; only the go-back
     * button finishes the activity. Exceptions thrown by the action are printed and otherwise
     * ignored.
     */
    public void showErrorDialog(String content, final ThrowingAction action) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(content);
        dialog.setLeftButton(activity.getString(R.string.goback), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        dialog.setRightButton(activity.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }
}

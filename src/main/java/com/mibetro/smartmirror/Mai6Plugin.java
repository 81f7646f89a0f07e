/*
 * Adapts one smart-mirror device family, module 14004 and type 14, to the host platform's plugin
 * interface. Device data is read from DeviceCacheManager, filtered by supportList, and turned into
 * PlatformDevice objects by convertDevice. Binding, unbinding, deleting and OTA checks go to
 * request objects whose ResultCallback turns each outcome into a call on the caller's callback. A
 * single instance, created by getInstance, holds the application context that every cache and
 * config lookup uses.
 */
package com.mibetro.smartmirror;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.util.MediaHelper;
import com.mibetro.smartmirror.service.api.DebindCarDeviceService;
import com.mibetro.smartmirror.accountcar.UnbindCarService;
import com.mibetro.smartmirror.accountcar.BindCarService;
import com.mibetro.smartmirror.ota.RomCheckRequest;
import com.mibetro.smartmirror.ui.View.SmartMirrorSnapshotview;
import com.mibetro.smartmirror.ui.activity.AddDeviceActivity;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.ui.helper.NotifyBodyParser;
import com.mibetro.smartmirror.ui.helper.QrCodeActionHandler;
import com.mibetro.smartmirror.ui.helper.DeviceRefreshTask;
import com.mibetro.smartmirror.ui.fragment.DeviceDetailFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class Mai6Plugin extends IPlatformPlugin {
    private static final String TAG = "Mai6Plugin";
    /**
     * Created on first use and then returned to every caller; later context arguments are ignored.
     */
    private static Mai6Plugin sInstance;
    private Context mContext;

    public static Mai6Plugin getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new Mai6Plugin(context);
        }
        return sInstance;
    }

    private Mai6Plugin(final Context context) {
        // The application context is kept, not the caller's, so the long-lived singleton does not
        // hold on to an activity.
        this.mContext = context.getApplicationContext();
    }

    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_70mai6_plugin_name);
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_ic_mai_young_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_ic_mj_device_small_icon;
    }

    /**
     * Builds a fresh one-entry list on each call, so callers may change it freely; device listing,
     * bulk deletion, OTA checks and notification filtering all rely on this one entry.
     */
    @Override
    public List<DeviceType> supportList() {
        List<DeviceType> deviceTypes = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(14004);
        deviceType.setType(14);
        deviceTypes.add(deviceType);
        return deviceTypes;
    }

    @Override
    public String getPlugin() {
        return "70mai6SmartMirror";
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

    @Override
    public void addDevice(Context context) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns null when the id is not in the cache, because convertDevice maps a null detail to
     * null.
     */
    @Override
    public PlatformDevice getDevice(String deviceId) {
        return convertDevice(DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId));
    }

    /**
     * Only cached details matching the supported module and type are returned, each converted in
     * cache order.
     */
    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> supportTypes = this.supportList();
        List<DBDeviceDetail> deviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(supportTypes.toArray(new DeviceType[supportTypes.size()]));
        List<PlatformDevice> devices = new ArrayList<>();
        for (DBDeviceDetail deviceDetail : deviceDetails) {
            Logger.debug(TAG, "getDevices " + deviceDetail.getDeviceID());
            devices.add(convertDevice(deviceDetail));
        }
        return devices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        if (deviceDetail == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DebindCarDeviceService service = new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    // The success branch passes the server's boolean on to the callback with the
                    // delete_fail text as the message.
                    callback.accept(result, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        service.debindCarDevice(deviceDetail.getDeviceID(), deviceDetail.getSecurityCode());
    }

    /**
     * Removes every cached detail of the supported type, one at a time; no server request is made.
     */
    @Override
    public void deleteDevices() {
        DeviceCacheManager deviceCacheManager = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> supportTypes = this.supportList();
        List<DBDeviceDetail> deviceDetails = deviceCacheManager.loadDeviceDetails(supportTypes.toArray(new DeviceType[supportTypes.size()]));
        for (DBDeviceDetail deviceDetail : deviceDetails) {
            deviceCacheManager.removeDevice(deviceDetail);
        }
    }

    @Override
    public PlatformDevice updateDevice(String jsonDevice, PlatformDevice target) {
        DBDeviceDetail lbDeviceDetail = JSON.parseObject(jsonDevice, DBDeviceDetail.class);
        return lbDeviceDetail != null
                ? convertDevice(DeviceCacheManager.getInstance(mContext).syncDeviceDetail(lbDeviceDetail, target))
                : null;
    }

    @Override
    public PlatformDevice updateDevice(String jsonDevice) {
        DBDeviceDetail lbDeviceDetail = JSON.parseObject(jsonDevice, DBDeviceDetail.class);
        return lbDeviceDetail != null
                ? convertDevice(DeviceCacheManager.getInstance(mContext).loadDeviceDetail(lbDeviceDetail))
                : null;
    }

    /**
     * This getter and the three after it each return null when the device id is not cached.
     */
    @Override
    public Long getDeviceChannel(PlatformDevice platformDevice) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return deviceDetail != null ? deviceDetail.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice platformDevice) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return deviceDetail != null ? deviceDetail.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice platformDevice) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return deviceDetail != null ? deviceDetail.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice platformDevice) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return deviceDetail != null ? deviceDetail.getSoftwareVersionNumber() : null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing from the local cache falls back to its own id.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        // Any success reports true no matter what the result value is; errors pass the server's
        // message through.
        UnbindCarService service = new UnbindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        service.unbindCar(accountCarId, deviceId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice target, int ability, final ThrowingBiConsumer<Boolean, String> callback) {
        // The same fallback as in debindDeviceAccountCar.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(target.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : target.getDeviceId();

        BindCarService service = new BindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        service.bindCar(accountCarId, ability, deviceId);
        return true;
    }

    @Override
    public boolean handleQRCode(Context actionCtx, String code, ThrowingAction callback) {
        QrCodeActionHandler actionHandler = new QrCodeActionHandler(actionCtx);
        return actionHandler.handleAction(Mai6Plugin.this, code, callback);
    }

    @Override
    public NotifyMsgHandler convertNotifyMessage(final Context context, final NotifyMsg notifyMsg) {
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(notifyMsg.getDeviceModule());
        deviceType.setType(notifyMsg.getDeviceType());
        if (this.supportList().contains(deviceType)) {
            return NotifyBodyParser.parseHandler(notifyMsg, this.getPlugin());
        } else {
            return null;
        }
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70mai6ParamList.deviceHelpPage);
        bundle.putString("page_initial_title", context.getString(R.string.sm_h5_70mai_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        MediaHelper.clearLocalData(context);
    }

    @Override
    public void parseConfig(InputStream is) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(is);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        return new SmartMirrorSnapshotview(context, inflater);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice deviceDetail) {
        return new DeviceRefreshTask(context, listener, deviceDetail);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceOtaInfo otaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
        return otaInfo != null ? otaInfo.getNewVersion() : false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Leave the device's own Wi-Fi hotspot if the phone is still connected to it
        boolean needDisconnect = false;
        if (CommonUtils.isWifiConnected(mContext)) {
            // Only reached while Wi-Fi is connected; the name is then checked for the MAIOS-
            // marker. The contains test still matches if the platform returns the SSID wrapped in
            // quotes.
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("MAIOS-")) {
                needDisconnect = true;
            }
        }
        if (needDisconnect) {
            // The process is unbound from its network first; then networks whose names match the
            // same MAIOS- pattern are disconnected.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MAIOS-.*"));
        }
    }

    @Override
    public void checkDeviceOta(final ThrowingConsumer<Boolean> callback) {
        List<DeviceType> types = supportList();
        checkDeviceOta(
                DeviceCacheManager.getInstance(mContext).loadDeviceDetails(types.toArray(new DeviceType[types.size()]))
                , 0, callback);
    }

    // Checks the devices one after another and reports false at the first failed request
    private void checkDeviceOta(final List<DBDeviceDetail> dbDetails, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= dbDetails.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDeviceDetail detail = dbDetails.get(index);
        RomCheckRequest request = new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {

            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
                // The OTA info returned here is not used in this method; success only moves the
                // chain on.
                checkDeviceOta(dbDetails, index + 1, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The request carries the device's channel, type, module, id, software version and
        // sub-version from the cached detail.
        request.requestRomCheck(detail.getChannel(), detail.getType(), detail.getModule(), detail.getDeviceID(), detail.getSoftwareVersionNumber(), detail.getSoftwareSubVersion());
    }

    /**
     * Null in gives null out, which lets the lookups above pass cache misses straight through.
     * Without a nickname, the name is the plugin name plus the last four characters of the id. For
     * id ABCD123456 that gives "<plugin name>-3456", so the id must be at least four characters
     * long.
     */
    public PlatformDevice convertDevice(DBDeviceDetail deviceDetail) {
        if (deviceDetail == null) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(deviceDetail.getDeviceID());
        if (!TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
            device.setName(deviceDetail.getDeviceNickName());
        } else {
            String display = deviceDetail.getDeviceID().substring(deviceDetail.getDeviceID().length() - 4);
            device.setName(getPluginName() + "-" + display);
        }
        // Account-car and binding fields are copied straight from the cached detail, and the
        // plugin key is set so the platform can send the device back to this plugin.
        device.setAccountCarId(deviceDetail.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(deviceDetail.getBindTime());
        device.setBindAblity(deviceDetail.getBindAblity());
        device.setBindAblityName(deviceDetail.getBindAblityName());
        device.setBindType(deviceDetail.getBindType());
        return device;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
            if (dbDeviceDetail != null && !TextUtils.isEmpty(dbDeviceDetail.getDeviceNickName())) {
                return dbDeviceDetail.getDeviceNickName();
            }
            String display = deviceId.substring(deviceId.length() - 4);
            return getPluginName() + "-" + display;
        } else {
            return getPluginName();
        }
    }
}

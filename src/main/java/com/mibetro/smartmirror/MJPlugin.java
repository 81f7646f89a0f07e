/*
 * Adapts the smart-mirror device family to the platform's plugin interface, declaring one
 * supported device type and turning cached DBDeviceDetail records into PlatformDevice objects.
 * Most queries look a device up in DeviceCacheManager by id and return null or a default when it
 * is not cached. Delete, bind, unbind and OTA checks call remote services and report through the
 * caller's Throwing* callbacks; any exception a callback throws is caught and printed so it never
 * reaches the service. parseConfig feeds PluginConfigLoader, which later supplies the help page
 * URL. A single lazily created instance holds only the application context.
 */
package com.mibetro.smartmirror;

import android.content.Context;
import android.content.Intent;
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
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.smartmirror.accountcar.BindCarService;
import com.mibetro.smartmirror.accountcar.UnbindCarService;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.ota.RomCheckRequest;
import com.mibetro.smartmirror.service.api.DebindCarDeviceService;
import com.mibetro.smartmirror.ui.View.SmartMirrorSnapshotview;
import com.mibetro.smartmirror.ui.activity.AddDeviceActivity;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.ui.fragment.DeviceDetailFragment;
import com.mibetro.smartmirror.ui.helper.DeviceRefreshTask;
import com.mibetro.smartmirror.ui.helper.NotifyBodyParser;
import com.mibetro.smartmirror.ui.helper.QrCodeActionHandler;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MJPlugin extends IPlatformPlugin {

    private static final String TAG = MJPlugin.class.getSimpleName();

    /**
     * Created on the first getInstance call with a plain null check; later calls return it and
     * ignore their context argument.
     */
    private static MJPlugin sInstance;

    public static MJPlugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MJPlugin(context);
        }
        return sInstance;
    }

    private Context mContext;

    private MJPlugin(Context context) {
        // Keeps the application context instead of the caller's, so the long-lived singleton does
        // not hold on to an Activity that was passed in.
        mContext = context.getApplicationContext();
    }

    @Override
    public String getPlugin() {
        // Plugin key that convertDevice stamps onto every PlatformDevice and that is handed to the
        // notification parser, so changing it changes how devices and messages are attributed to
        // this plugin.
        return "MJSmartMirror";
    }

    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_mj_plugin_name);
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_ic_mj_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_ic_mj_device_small_icon;
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

    @Override
    public List<DeviceType> supportList() {
        // Builds a new list on every call with exactly one entry, module 7001 and type 7.
        // getDevices, deleteDevices, checkDeviceOta and convertNotifyMessage all take their device
        // filter from it, so adding a type here widens each of them.
        List<DeviceType> list = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(7001);
        deviceType.setType(7);
        list.add(deviceType);
        return list;
    }

    @Override
    public void addDevice(Context context) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        context.startActivity(intent);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // Returns null for an id that is not cached, because convertDevice maps a null record to
        // null.
        return convertDevice(DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> supports = supportList();
        // Only cached records whose type is in supportList are loaded, then each is converted in
        // cache order.
        List<DBDeviceDetail> dbDeviceList = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(supports.toArray(new DeviceType[supports.size()]));

        List<PlatformDevice> list = new ArrayList<>();

        for (DBDeviceDetail dbDeviceDetail : dbDeviceList) {
            Logger.debug(TAG, "getDevices " + dbDeviceDetail.getDeviceID());
            list.add(convertDevice(dbDeviceDetail));
        }
        return list;
    }

    @Override
    public void deleteDevice(PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        final DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // A device the cache does not know is treated as already deleted: success is reported at
        // once and no network request is made.
        if (deviceDetail == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // onSuccess forwards the service's Boolean together with the delete_fail text; onError
        // reports false with the server's message.
        DebindCarDeviceService debindCarDeviceService = new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    callback.accept(data, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                try {
                    callback.accept(false, errMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Uses the cached record's id and security code, which the null check above ensures are
        // available.
        debindCarDeviceService.debindCarDevice(deviceDetail.getDeviceID(), deviceDetail.getSecurityCode());
    }

    @Override
    public void deleteDevices() {
        DeviceCacheManager deviceCacheManager = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> supports = supportList();
        List<DBDeviceDetail> dbDeviceDetails = deviceCacheManager.loadDeviceDetails(supports.toArray(new DeviceType[supports.size()]));
        // Removes local cache entries of the supported types only; no server request is made.
        for (DBDeviceDetail dbDeviceDetail : dbDeviceDetails) {
            deviceCacheManager.removeDevice(dbDeviceDetail);
        }
    }

    @Override
    public PlatformDevice updateDevice(String rawDeviceDetail, PlatformDevice device) {
        // Parses the raw JSON with fastjson. When parsing yields null the method returns null;
        // otherwise the cache merges the record with the given device and the merged record is
        // converted.
        DBDeviceDetail deviceDetail = JSON.parseObject(rawDeviceDetail, DBDeviceDetail.class);
        if (deviceDetail != null) {
            return convertDevice(DeviceCacheManager.getInstance(mContext).syncDeviceDetail(deviceDetail, device));
        }
        return null;
    }

    @Override
    public PlatformDevice updateDevice(String rawDeviceDetail) {
        DBDeviceDetail deviceDetail = JSON.parseObject(rawDeviceDetail, DBDeviceDetail.class);
        if (deviceDetail != null) {
            // Unlike the two-argument variant, the parsed record is passed to loadDeviceDetail
            // with no existing device to merge against.
            return convertDevice(DeviceCacheManager.getInstance(mContext).loadDeviceDetail(deviceDetail));
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // This getter and the next three share one pattern: look the device up by id and return
        // null when it is not cached, so callers of these boxed return types must handle null.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getSoftwareVersionNumber() : null;
    }

    @Override
    public void debindDeviceAccountCar(long deviceAccountCarId, PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing from the cache falls back to its own id.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        UnbindCarService unbindCarService = new UnbindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    // Reports true whatever Boolean the service returns, unlike deleteDevice,
                    // which forwards the service value.
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                try {
                    callback.accept(false, errMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        unbindCarService.unbindCar(deviceAccountCarId, deviceId);
    }

    @Override
    public boolean deviceBindVehicle(long vehicleId, PlatformDevice device, int bindType, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // Same id fallback as debindDeviceAccountCar: the cached id when present, otherwise the
        // device's own id.
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        BindCarService bindCarService = new BindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                try {
                    callback.accept(false, errMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bindCarService.bindCar(vehicleId, bindType, deviceId);
        // Returns true as soon as the request is issued; the real outcome arrives only through
        // callback.
        return true;
    }

    @Override
    public boolean handleQRCode(Context context, String qrValue, ThrowingAction clearTempAction) {
        QrCodeActionHandler codeActionHandler = new QrCodeActionHandler(context);
        // A new handler is made per scan and given this plugin; its result is returned unchanged.
        return codeActionHandler.handleAction(this, qrValue, clearTempAction);
    }

    @Override
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg nitifyMsg) {
        // Rebuilds a DeviceType from the message so that supportList().contains can match it
        // through DeviceType.equals. Messages for any other module or type get null.
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(nitifyMsg.getDeviceModule());
        deviceType.setType(nitifyMsg.getDeviceType());
        if (supportList().contains(deviceType)) {
            return NotifyBodyParser.parseHandler(nitifyMsg, getPlugin());
        }
        return null;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle args = new Bundle();
        // The help page URL comes from the plugin config that parseConfig applies through
        // PluginConfigLoader.
        args.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs().paramList.deviceHelpPage);
        args.putString("page_initial_title", context.getString(R.string.sm_h5_mj_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, args);
    }

    @Override
    public void clearCache(Context context) {
        MediaHelper.clearLocalData(context);
    }

    @Override
    public void parseConfig(InputStream configInput) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(configInput);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater layoutInflater) {
        return new SmartMirrorSnapshotview(context, layoutInflater);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener callback, PlatformDevice device) {
        // Each call builds a new DeviceRefreshTask bound to the given device and listener.
        return new DeviceRefreshTask(context, callback, device);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle args = new Bundle();
        // The device is passed to the fragment as a parcelable argument under the key "device".
        args.putParcelable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DeviceType> supports = supportList();
        List<DBDeviceDetail> dbDeviceList = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(supports.toArray(new DeviceType[supports.size()]));
        // Starts the sequential check at index 0. With no cached supported devices the callback
        // receives true immediately.
        checkDeviceOta(dbDeviceList, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        // Reads the flag from cached OTA info; a device with no cached entry reports no update.
        DBDeviceOtaInfo otaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
        if (otaInfo != null) {
            return otaInfo.getNewVersion();
        } else {
            return false;
        }
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean bConnect = false;
        // Acts only when Wi-Fi is connected and the current SSID contains "MAIOS-". In that case
        // the process is unbound from the network first, then networks whose names match
        // .*MAIOS-.* are disconnected.
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("MAIOS-")) {
                bConnect = true;
            }
        }
        if (bConnect) {
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MAIOS-.*"));
        }
    }

    // Checks the devices one after another, starting at index; reports false on the first failure
    private void checkDeviceOta(final List<DBDeviceDetail> deviceDetails, final int index, final ThrowingConsumer<Boolean> callback) {
        // Base case: once index passes the last element, or the list is empty, every request has
        // succeeded and true is reported.
        if (index >= deviceDetails.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDeviceDetail deviceDetail = deviceDetails.get(index);
        RomCheckRequest romCheckRequest = new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
                // Success moves on to the next device from inside the callback, so requests run
                // one at a time in list order. For example, with three devices, requests go out
                // for 0, then 1, then 2, and only then is true reported.
                checkDeviceOta(deviceDetails, index + 1, callback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                try {
                    // A failure ends the chain: devices after this index are not checked and the
                    // callback gets false exactly once.
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The request is built entirely from fields of the cached record at the current index.
        romCheckRequest.requestRomCheck(deviceDetail.getChannel(), deviceDetail.getType(),
                deviceDetail.getModule(), deviceDetail.getDeviceID(),
                deviceDetail.getSoftwareVersionNumber(), deviceDetail.getSoftwareSubVersion());
    }

    public PlatformDevice convertDevice(DBDeviceDetail deviceDetail) {
        // Null in, null out; getDevice and both updateDevice methods rely on this when no record
        // exists.
        if (deviceDetail == null) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(deviceDetail.getDeviceID());
        if (!TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
            device.setName(deviceDetail.getDeviceNickName());
        } else {
            // Without a nickname, the name is the plugin name, a dash and the last four characters
            // of the id. For example, id "ABCD12345678" gives the plugin name followed by "-5678".
            // An id shorter than four characters makes substring throw.
            device.setName(getPluginName() + '-' + deviceDetail.getDeviceID().substring(deviceDetail.getDeviceID().length() - 4));
        }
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
        // A null or empty id returns just the plugin name. Otherwise the cached nickname wins, and
        // an uncached id or an empty nickname falls back to the same last-four-characters form as
        // convertDevice.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
            if (deviceDetail != null && !TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
                return deviceDetail.getDeviceNickName();
            } else {
                return getPluginName() + '-' + deviceId.substring(deviceId.length() - 4);
            }
        }
        return getPluginName();
    }
}

/*
 * Adapts one device type (module 21001, type 21) to the host platform's plugin interface through a
 * single shared instance that holds the application context. Device lookups read from
 * DeviceCacheManager by device ID, and convertDevice turns the cached records into PlatformDevice
 * objects for the host. Bind, unbind and debind requests go to remote service classes, and their
 * results come back to the caller's callbacks as a success flag and a message. The OTA check walks
 * the cached devices one request at a time. The rest hands the host the screens, views,
 * configuration and Wi-Fi teardown for this device family.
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
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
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

public class Mai5Plugin extends IPlatformPlugin {

    private static final String TAG = Mai5Plugin.class.getSimpleName();

    /**
     * Holds the application context, not the caller's, so the shared singleton does not keep an
     * activity alive.
     */
    private Context mContext;
    private static Mai5Plugin sInstance;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static Mai5Plugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Mai5Plugin(context);
        }
        return sInstance;
    }

    private Mai5Plugin(Context context) {
        this.mContext = context.getApplicationContext();
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_70mai5_plugin_name);
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_70mai5_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_70mai5_device_small_icon;
    }

    /**
     * Builds a new one-entry list on every call; getDevices, deleteDevices, checkDeviceOta and
     * convertNotifyMessage all use it as the filter for which cached devices and messages belong
     * to this plugin.
     */
    @Override
    public List<DeviceType> supportList() {
        List<DeviceType> list = new ArrayList<>();
        DeviceType type = new DeviceType();
        type.setModule(21001);
        type.setType(21);
        list.add(type);
        return list;
    }

    @Override
    public void addDevice(Context context) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        context.startActivity(intent);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // Returns null when the ID is not cached, because convertDevice passes a null record
        // straight through.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);

        return convertDevice(deviceDetail);
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> deviceTypes = supportList();
        // Loads every cached record whose module and type match supportList, and converts each one
        // in cache order.
        List<DBDeviceDetail> deviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        List<PlatformDevice> platformDevices = new ArrayList<>();
        for (DBDeviceDetail item : deviceDetails) {
            Logger.debug(TAG, "getDevices " + item.getDeviceID());
            platformDevices.add(convertDevice(item));
        }
        return platformDevices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // A device with no cached record is reported as deleted at once, with no remote call and
        // no message.
        if (deviceDetail == null){
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Asks the server to debind using the cached ID and security code. Exceptions thrown by
        // the caller's callback are printed and swallowed in both outcomes, so they never reach
        // the service.
        new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(result, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    callback.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).debindCarDevice(deviceDetail.getDeviceID(), deviceDetail.getSecurityCode());
    }

    @Override
    public void deleteDevices() {
        // Clears only the local cache entries of the supported types; unlike deleteDevice, it
        // makes no remote request.
        DeviceCacheManager deviceCacheManager = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> deviceTypes = supportList();
        List<DBDeviceDetail> deviceDetails = deviceCacheManager.loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        for (DBDeviceDetail detail : deviceDetails) {
            deviceCacheManager.removeDevice(detail);
        }
    }

    @Override
    public PlatformDevice updateDevice(String jsonString, PlatformDevice device) {
        // Returns null when the JSON parses to nothing; otherwise the cache's syncDeviceDetail
        // combines the parsed record with the given device before conversion.
        DBDeviceDetail deviceDetail = JSON.parseObject(jsonString, DBDeviceDetail.class);
        if (deviceDetail != null) {
            deviceDetail = DeviceCacheManager.getInstance(mContext).syncDeviceDetail(deviceDetail, device);
            return convertDevice(deviceDetail);
        } else {
            return null;
        }
    }

    @Override
    public PlatformDevice updateDevice(String jsonString) {
        // Same as the two-argument form, but the parsed record goes through the cache's
        // loadDeviceDetail and no existing device is passed in.
        DBDeviceDetail deviceDetail = JSON.parseObject(jsonString, DBDeviceDetail.class);
        if (deviceDetail != null) {
            deviceDetail = DeviceCacheManager.getInstance(mContext).loadDeviceDetail(deviceDetail);
            return convertDevice(deviceDetail);
        } else {
            return null;
        }
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // This getter and the three below it read one field of the cached record and return null
        // when the device is not cached.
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
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        // Prefers the ID stored in the cache and falls back to the platform device's own ID when
        // there is no cached record, so an uncached device can still be unbound.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        UnbindCarService unbindCarService = new UnbindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The server's Boolean result is ignored here; any onSuccess is reported to the
                // caller as true with no message.
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    callback.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        unbindCarService.unbindCar(accountCarId, deviceId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice device, int bindAbility, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // Resolves the ID the same way as debindDeviceAccountCar.
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        BindCarService bindCarService = new BindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    callback.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bindCarService.bindCar(accountCarId, bindAbility, deviceId);
        // Always returns true once the request is sent; the real outcome arrives later through the
        // callback.
        return true;
    }

    @Override
    public boolean handleQRCode(Context context, String content, ThrowingAction callback) {
        // A new handler is created per scan, and this plugin is passed in so the handler can call
        // back into it.
        return new QrCodeActionHandler(context).handleAction(this, content, callback);
    }

    @Override
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg message) {
        // Rebuilds the message's module and type as a DeviceType so List.contains, which relies on
        // DeviceType.equals, can compare it with supportList. Messages for other device types get
        // null.
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(message.getDeviceModule());
        deviceType.setType(message.getDeviceType());
        if (supportList().contains(deviceType)) {
            return NotifyBodyParser.parseHandler(message, getPlugin());
        } else {
            return null;
        }
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // The help page URL comes from the configuration that parseConfig loads into the same
        // PluginConfigLoader.
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70mai5ParamList.deviceHelpPage);
        bundle.putString("page_initial_title", context.getString(R.string.sm_h5_70mai_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        MediaHelper.clearLocalData(context);
    }

    @Override
    public void parseConfig(InputStream is) throws XmlPullParserException, IOException {
        // Applies the stream to the shared loader, whose configs startH5Helper later reads.
        PluginConfigLoader.getInstance(mContext).applyConfig(is);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater layoutInflater) {
        return new SmartMirrorSnapshotview(context, layoutInflater);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice device) {
        // A new refresh task is built on every call, tied to this listener and device.
        DeviceRefreshTask deviceRefreshTask = new DeviceRefreshTask(context, listener, device);
        return deviceRefreshTask;
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        // The fragment reads the device from its arguments under the key "device".
        Fragment fragment = new DeviceDetailFragment();
        Bundle intent = new Bundle();
        intent.putParcelable("device", device);
        fragment.setArguments(intent);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DeviceType> deviceTypes = supportList();
        List<DBDeviceDetail> deviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        // Starts the sequential chain at index 0. An empty cache reaches the base case at once and
        // reports true without any request.
        checkDeviceOta(deviceDetails, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceOtaInfo deviceOtaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
        // A device with no stored OTA info counts as having no update.
        return deviceOtaInfo != null ? deviceOtaInfo.getNewVersion().booleanValue() : false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Acts only when Wi-Fi is connected and the current SSID contains "MAIOS-". The substring
        // test still matches when getSSID returns the name wrapped in quotes.
        boolean wifiConnected = CommonUtils.isWifiConnected(mContext);
        boolean onDeviceWifi = false;
        if (wifiConnected) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            String ssid = wifiinfo.getSSID();
            onDeviceWifi =  !TextUtils.isEmpty(ssid) && ssid.contains("MAIOS-");
        }
        if (onDeviceWifi) {
            // Releases the process's network binding first, then drops any saved Wi-Fi whose name
            // matches the same "MAIOS-" text as the SSID test above.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MAIOS-.*"));
        }
    }

    // Checks the devices one after another, stopping at the first failure.
    private void checkDeviceOta(List<DBDeviceDetail> devices, int index, final ThrowingConsumer<Boolean> callback) {
        // Base case: all devices checked without an error, so the caller gets true exactly once.
        if (index >= devices.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        final DBDeviceDetail device = devices.get(index);
        // Each success starts the next device's request; any error ends the chain. For devices A,
        // B and C, if A succeeds and B fails, the callback gets false and C is never requested. If
        // all three succeed, index reaches 3 and the callback gets true. The OTA result itself is
        // not used here.
        RomCheckRequest romCheckRequest = new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
                checkDeviceOta(devices, index + 1, callback);
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Sends the cached channel, type, module, ID, version and sub-version of the device at
        // this index.
        romCheckRequest.requestRomCheck(device.getChannel(), device.getType(), device.getModule(), device.getDeviceID(), device.getSoftwareVersionNumber(), device.getSoftwareSubVersion());
    }

    /**
     * Maps a cached record to the host's PlatformDevice, tags it with this plugin's key from
     * getPlugin, and returns null for a null record.
     */
    public PlatformDevice convertDevice(DBDeviceDetail deviceDetail) {
        if (deviceDetail == null)
            return null;

        PlatformDevice platformDevice = new PlatformDevice();
        platformDevice.setDeviceId(deviceDetail.getDeviceID());
        // The nickname wins when it is set; otherwise the name is the plugin name, a hyphen, and
        // the last four characters of the ID. For example, ID "XYZ0012345" gives "<plugin
        // name>-2345". This expects an ID of at least four characters.
        if (!TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
            platformDevice.setName(deviceDetail.getDeviceNickName());
        } else {
            String deviceName = deviceDetail.getDeviceID().substring(deviceDetail.getDeviceID().length() - 4);
            platformDevice.setName(getPluginName() + "-" + deviceName);
        }
        platformDevice.setAccountCarId(deviceDetail.getAccountCarId());
        platformDevice.setPlugin(getPlugin());
        platformDevice.setBindTime(deviceDetail.getBindTime());
        platformDevice.setBindAblity(deviceDetail.getBindAblity());
        platformDevice.setBindAblityName(deviceDetail.getBindAblityName());
        platformDevice.setBindType(deviceDetail.getBindType());
        return platformDevice;
    }

    @Override
    public String getPlugin() {
        // A fixed key that convertDevice stamps on each device and convertNotifyMessage passes to
        // the notification parser.
        return "70mai5SmartMirror";
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // Uses the same naming rule as convertDevice, but works even when the device is not
        // cached, falling back to the ID suffix. An empty or null ID yields the bare plugin name.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
            if (deviceDetail != null && !TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
                return deviceDetail.getDeviceNickName();
            } else {
                String deviceName = deviceId.substring(deviceId.length() - 4);
                return getPluginName() + "-" + deviceName;
            }
        } else {
            return getPluginName();
        }
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

}

/*
 * Adapts one dash-cam device family to the host platform. It reports the supported module and
 * type, turns DeviceDatabase rows into PlatformDevice objects, and sends add, delete, bind and
 * unbind actions to screens or network services. Each service's ResultCallback outcome is passed
 * on to a callback the caller supplies. A single lazily created instance holds the application
 * context used for every database and service call. Batch jobs (uploading local devices, reporting
 * status, checking firmware) walk a device list one element at a time, start the next request only
 * from the previous request's success callback, and end the walk on the first failure with a false
 * result.
 */
package com.mibetro.dashcam;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.offline.AddUpdateDeviceService;
import com.mibetro.dashcam.offline.BindAccountCarService;
import com.mibetro.dashcam.offline.DeleteDeviceService;
import com.mibetro.dashcam.offline.ReportDeviceStatusService;
import com.mibetro.dashcam.offline.UnbindAccountCarService;
import com.mibetro.dashcam.ota.RomVersionCheckService;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.ui.activity.WebViewActivity;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.dashcam.ui.filter.DeviceInfoLoader;
import com.mibetro.dashcam.ui.fragment.DeviceDetailFragment;
import com.mibetro.dashcam.ui.view.DashCamSnapshotView;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The plugin key from getPlugin is the type filter for every list query, so all devices this class
 * returns share that key.
 */
public class MaiHisiDashCam extends IPlatformPlugin {
    private static final String TAG = "MaiHisiDashCam";

    @Override
    public String getPluginName() {
        // The display name comes from DashCamUtils for this plugin key, and convertDevice and
        // getDeviceNameById put it in front of generated device names.
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public String getPlugin() {
        // DeviceDatabase list queries and the StepOneActivity arguments use this key, so rows
        // stored under a different key would not be returned by getDevices or
        // getOfflineLocalDevices.
        return "MAIHisiDashCam";
    }

    private Context mContext;
    /**
     * Set only by setDeviceChannel and read only by getChannel. The firmware check uses each
     * device row's own channel instead.
     */
    private Long mChannel;

    private static MaiHisiDashCam sInstance;

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_hisi_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_hisi_device_small_icon;
    }

    @Override
    public int getOrderIndex() {
        return -1;
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    /**
     * The instance is created on the first call and reused afterwards. The context passed to later
     * calls is ignored.
     */
    public static MaiHisiDashCam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiHisiDashCam(context);
        }
        return sInstance;
    }

    private MaiHisiDashCam(Context context) {
        // Keeping the application context rather than the caller's context lets the long-lived
        // singleton avoid holding an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public List<DeviceType> supportList() {
        // A new single-entry list is built on each call, so callers may change it without
        // affecting later results.
        List<DeviceType> result = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(16001);
        deviceType.setType(16);
        result.add(deviceType);
        return result;
    }

    @Override
    public void addDevice(Context context) {
        Bundle args = new Bundle();
        // The plugin key goes under "plugin" so the binding flow started here knows which plugin
        // asked for it.
        args.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, args);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
        // convertDevice returns null when no row has this id, so callers must handle a null
        // result.
        return convertDevice(dbDevice);
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        List<PlatformDevice> dashCams = new ArrayList<>();
        for (DBDevice device : dbDevices) {
            dashCams.add(convertDevice(device));
        }
        return dashCams;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        List<PlatformDevice> dashCams = new ArrayList<>();
        for (DBDevice device : dbDevices) {
            dashCams.add(convertDevice(device));
        }
        return dashCams;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        // There are three paths. With no local row, success is reported without any request. A
        // local-only row is deleted and succeeds offline. Any other row is deleted on the server
        // first, and the local row is removed only in onSuccess.
        DBDevice deleteDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (deleteDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The flag is a Boolean, so it is checked for null before unboxing; a null flag is treated
        // as not local.
        if (deleteDevice.getLocalData() != null && deleteDevice.getLocalData()) {
            //本地设备无须上报服务器
            DeviceDatabase.getInstance(mContext).deleteDevice(deleteDevice.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // The row is removed before the callback runs, whatever Boolean the server
                // returned. The callback gets that Boolean together with the localized
                // delete-failure text as its message.
                DeviceDatabase.getInstance(mContext).deleteDevice(deleteDevice.getDeviceId());
                try {
                    // Exceptions thrown by the caller's callback are printed and swallowed here
                    // and in every other callback wrapper in this class, so they never reach the
                    // service.
                    callback.accept(data, mContext.getString(R.string.delete_fail));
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
        }).deleteDevice(deleteDevice);
    }

    @Override
    public void deleteDevices() {
        // Only local rows for this plugin key are removed; no server request is made.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String data, PlatformDevice device) {
        DBDevice dbDevice = JSON.parseObject(data, DBDevice.class);
        // The parsed row, the given device and the plugin key go to saveAndPruneDevices, and
        // whatever it returns is converted; a null result converts to null.
        dbDevice = DeviceDatabase.getInstance(mContext).saveAndPruneDevices(dbDevice, device, getPlugin());
        return convertDevice(dbDevice);
    }

    @Override
    public PlatformDevice updateDevice(String data) {
        DBDevice dbDevice = JSON.parseObject(data, DBDevice.class);
        // JSON that parses to null returns null without touching the database.
        if (dbDevice != null) {
            dbDevice = DeviceDatabase.getInstance(mContext).saveDevice(dbDevice);
            return convertDevice(dbDevice);
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice pdevice) {
        // The channel, module and type getters each read the row again by id and return null when
        // it is missing, because convertDevice does not copy these fields into PlatformDevice.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(pdevice.getDeviceId());
        if (dbDevice != null) {
            return dbDevice.getChannel();
        }
        return null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice pdevice) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(pdevice.getDeviceId());
        if (dbDevice != null) {
            return dbDevice.getModule();
        }
        return null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice pdevice) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(pdevice.getDeviceId());
        if (dbDevice != null) {
            return dbDevice.getType();
        }
        return null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice pdevice) {
        // The version comes from the device-info row, not the device row, so it is null until info
        // has been stored for this id.
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(pdevice.getDeviceId());
        if (dbDeviceInfo != null) {
            return dbDeviceInfo.getFWversion();
        }
        return null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice pdevice, ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing locally falls back to its own id.
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(pdevice.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : pdevice.getDeviceId();
        new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // Success is reported as true whatever Boolean the service returned; on error the
                // service message is passed through unchanged.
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
        }).unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice pdevice, int ability, ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing locally falls back to its own id.
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(pdevice.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : pdevice.getDeviceId();
        new BindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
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
        }).bindAccountCar(deviceId, accountCarId, ability);
        // True is returned as soon as the request is started, before the bind result is known; the
        // real outcome arrives only through the callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle args = new Bundle();
        // The guide URL is read from the plugin configuration held by PluginConfigLoader, which
        // parseConfig fills.
        args.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70maiHisiParamList.h5UserGuide);
        args.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, args);
    }

    @Override
    public void clearCache(Context context) {
        // The plugin key is handed to DashCamUtils.setLastDeviceId.
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        // Parsing is left to the shared PluginConfigLoader, and XML and IO exceptions go up to the
        // caller.
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater layoutInflater) {
        // The layout is inflated with no parent, and the cast throws ClassCastException unless the
        // layout's root view is a DashCamSnapshotView.
        return (DashCamSnapshotView) layoutInflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice deviceId) {
        // A new loader is created on each call; despite its name, the last parameter is the
        // PlatformDevice itself.
        return new DeviceInfoLoader(context, listener, deviceId);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The device is passed as a Parcelable under "device" for the detail fragment to read.
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // The recursive walk starts at index 0. An empty list makes the callback receive true at
        // once.
        checkDeviceOta(devices, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            DBDeviceOtaInfo deviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            // The result is true only when an info row and an OTA row both exist, the OTA row is
            // flagged as new, and CommonUtils.isVersionLess holds for the installed version
            // against the OTA version.
            if (deviceOtaInfo != null && deviceOtaInfo.getNewVersion() && CommonUtils.isVersionLess(deviceInfo.getFWversion(), deviceOtaInfo.getVersion())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> localDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        // True means the upload walk was started. False means there were no local devices, and in
        // that case the callback is never called.
        if (localDevices != null && localDevices.size() > 0) {
            reportOfflineLocalDevice(0, localDevices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // This follows the same contract as reportOfflineLocalDevice: false when no devices exist,
        // and the callback is not called then.
        if (devices != null && devices.size() > 0) {
            reportOfflineDeviceStatus(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // There are two checks. Wi-Fi must be connected, and the current SSID must contain the
        // device prefix; contains still matches when Android reports the SSID wrapped in quotes.
        boolean isConnectedDevice = CommonUtils.isWifiConnected(mContext);
        if (isConnectedDevice) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            isConnectedDevice = !TextUtils.isEmpty(ssid) && ssid.contains("70mai_d02_");
        }
        if (isConnectedDevice) {
            // The process's network binding is released before disconnecting, and the pattern
            // matches any network whose SSID contains the same prefix.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*70mai_d02_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType dt, Long userDeviceId) {
        // The device type argument is ignored; only the id is stored for getChannel.
        mChannel = userDeviceId;
    }

    private void reportOfflineLocalDevice(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> listener) {
        // Passing the end of the list counts as success. Example with three devices: if the second
        // fails with a code other than 502002, the first is saved, the callback gets false and the
        // message, and the third is never sent.
        if (index >= devices.size()) {
            try {
                listener.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice device = devices.get(index);
        AddUpdateDeviceService addUpdateDevice = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice data) {
                // The row the server returns is saved in place of the local one before moving to
                // the next index.
                DeviceDatabase.getInstance(mContext).saveDevice(data);
                reportOfflineLocalDevice(index + 1, devices, listener);
            }

            @Override
            public void onError(int code, String msg) {
                // Only this error code lets the walk go on; the device's local row is deleted and
                // the walk moves on.
                if (code == 502002) {
                    //取消绑定本地记录.
                    DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
                    reportOfflineLocalDevice(index + 1, devices, listener);
                } else {
                    try {
                        listener.accept(false, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        addUpdateDevice.addOrUpdateDevice(device);
    }

    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> listener) {
        if (index >= devices.size()) {
            try {
                listener.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice device = devices.get(index);
        // Devices with no info row are skipped, and the walk goes to the next index at once
        // without a request.
        final DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            ReportDeviceStatusService reportDeviceStatusService = new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    reportOfflineDeviceStatus(index + 1, devices, listener);
                }

                @Override
                public void onError(int code, String msg) {
                    try {
                        listener.accept(false, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The status sent is the whole device-info row serialized as JSON.
            reportDeviceStatusService.reportStatus(device, JSON.toJSONString(deviceInfo));
        } else {
            reportOfflineDeviceStatus(index + 1, devices, listener);
        }
    }

    private void checkDeviceOta(final List<DBDevice> devices, final int index, final ThrowingConsumer<Boolean> listener) {
        if (index >= devices.size()) {
            try {
                listener.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice device = devices.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        // When the info row is missing or its firmware version is empty, "0.0.1" is sent as the
        // current version.
        String version = deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFWversion()) ?
                deviceInfo.getFWversion() : "0.0.1";
        RomVersionCheckService service = new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo data) {
                // The OTA info returned is not used here; success only moves the walk to the next
                // device, and any error ends it with false.
                checkDeviceOta(devices, index + 1, listener);
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    listener.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        service.checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), version, "a");
    }

    /**
     * Channel, module and type are not copied; the separate getters read them from the database.
     */
    public PlatformDevice convertDevice(DBDevice dbDevice) {
        if (dbDevice == null) {
            return null;
        }
        PlatformDevice pDevice = new PlatformDevice();
        pDevice.setDeviceId(dbDevice.getDeviceId());
        if (!TextUtils.isEmpty(dbDevice.getNickName())) {
            pDevice.setName(dbDevice.getNickName());
        } else {
            String deviceId = dbDevice.getDeviceId();
            // The fallback name takes two characters ending three before the end plus the last
            // two. For the id "ABCDEFGH12" that is "FG" plus "12", giving the plugin name followed
            // by "-FG12". Ids shorter than five characters throw StringIndexOutOfBoundsException.
            pDevice.setName(getPluginName() + "-" + deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) +
                    deviceId.substring(deviceId.length() - 2));
        }
        pDevice.setAccountCarId(dbDevice.getAccountCarId());
        pDevice.setPlugin(getPlugin());
        pDevice.setBindTime(dbDevice.getBindTime());
        pDevice.setBindAblity(dbDevice.getBindAblity());
        pDevice.setBindAblityName(dbDevice.getBindAblityName());
        pDevice.setBindType(dbDevice.getBindType());
        return pDevice;
    }

    public Long getChannel() {
        // This returns the last value given to setDeviceChannel, or null before the first call.
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // The channel argument is unused. An empty id returns just the plugin name, and a missing
        // row or empty nickname uses the same id-derived fallback as convertDevice.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (dbDevice == null || TextUtils.isEmpty(dbDevice.getNickName())) {
                String id = deviceId;
                return getPluginName() + "-" + id.substring(id.length() - 5, id.length() - 3) +
                        id.substring(id.length() - 2);
            } else {
                return dbDevice.getNickName();
            }
        }
        return getPluginName();
    }
}

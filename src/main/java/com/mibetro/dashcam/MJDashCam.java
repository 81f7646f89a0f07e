/*
 * Platform plugin for one dashcam device type, kept as a single instance bound to the application
 * context. Device rows come from DeviceDatabase, keyed by the plugin string, and are mapped to
 * PlatformDevice objects through convertDevice. Server work goes to per-call service objects whose
 * ResultCallback is adapted to the caller's ThrowingBiConsumer or ThrowingConsumer; exceptions
 * thrown by those callbacks are printed and swallowed. Batch jobs (offline device upload, status
 * reporting, OTA checks) walk a list by index, and the next request starts only from the previous
 * one's success callback, so requests never overlap and the first error ends the batch.
 */
package com.mibetro.dashcam;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.offline.AddUpdateDeviceService;
import com.mibetro.dashcam.offline.BindAccountCarService;
import com.mibetro.dashcam.offline.DeleteDeviceService;
import com.mibetro.dashcam.offline.ReportDeviceStatusService;
import com.mibetro.dashcam.offline.UnbindAccountCarService;
import com.mibetro.dashcam.ota.RomVersionCheckService;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.ui.activity.HelperActivity;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.dashcam.ui.fragment.DeviceDetailFragment;
import com.mibetro.dashcam.ui.filter.DeviceInfoLoader;
import com.mibetro.dashcam.ui.view.DashCamSnapshotView;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MJDashCam extends IPlatformPlugin {

    private static final String TAG = "MJDashCam";

    /**
     * Created on the first getInstance call; later calls return this instance whatever context
     * they pass.
     */
    private static MJDashCam sInstance;
    /**
     * Application context rather than the caller's context, so the long-lived singleton does not
     * keep an activity alive.
     */
    private Context mContext;

    public static MJDashCam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MJDashCam(context);
        }
        return sInstance;
    }

    private MJDashCam(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String getPlugin() {
        // This key is used for every DeviceDatabase query by type and is passed as the "plugin"
        // extra to launched activities.
        return "MJDashCam";
    }

    @Override
    public String getPluginName() {
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_mj_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_mj_device_small_icon;
    }

    @Override
    public int getOrderIndex() {
        return 1;
    }

    @Override
    public List<DeviceType> supportList() {
        // Builds a new one-element list on each call, holding module 6001 and type 6.
        List<DeviceType> list = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(6001);
        deviceType.setType(6);
        list.add(deviceType);
        return list;
    }

    @Override
    public void addDevice(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // Returns null when no row exists, because convertDevice maps null to null.
        DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
        return convertDevice(device);
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        List<PlatformDevice> result = new ArrayList<>();
        for(DBDevice device : devices) {
            result.add(convertDevice(device));
        }
        return result;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        List<PlatformDevice> result = new ArrayList<>();
        for(DBDevice device : devices) {
            result.add(convertDevice(device));
        }
        return result;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        // Three paths: no row counts as already deleted (true); a local-only row is removed at
        // once (true); a server-known row is removed locally only after the server delete
        // succeeds.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // getLocalData is a nullable Boolean, so the null check comes before unboxing; null is
            // treated as not local.
            if (dbDevice.getLocalData() != null && dbDevice.getLocalData()) {
                DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On error the local row is kept, so the device still shows until a later delete
                // succeeds.
                new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                        try {
                            callback.accept(data, mContext.getString(R.string.delete_fail));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        try {
                            callback.accept(false, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).deleteDevice(dbDevice);
            }
        }
    }

    @Override
    public void deleteDevices() {
        // Clears this plugin's rows locally only; no server call is made.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String deviceInfo, PlatformDevice device) {
        // Parses the JSON into a row, then lets saveAndPruneDevices store it against the given
        // device under this plugin key.
        DBDevice dbDevice = JSON.parseObject(deviceInfo, DBDevice.class);
        DBDevice savedDevice = DeviceDatabase.getInstance(mContext).saveAndPruneDevices(dbDevice, device, getPlugin());
        return convertDevice(savedDevice);
    }

    @Override
    public PlatformDevice updateDevice(String deviceInfo) {
        // A parse that yields null returns null and leaves the database unchanged.
        DBDevice device = JSON.parseObject(deviceInfo, DBDevice.class);
        if (device != null) {
            DBDevice savedDevice = DeviceDatabase.getInstance(mContext).saveDevice(device);
            return convertDevice(savedDevice);
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // This and the next two getters look up the stored row by id and return null when it is
        // missing.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice != null) {
            return dbDevice.getChannel();
        }
        return null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice != null) {
            return dbDevice.getModule();
        }
        return null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice != null) {
            return dbDevice.getType();
        }
        return null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        // Firmware version comes from the separate device-info record, not the device row.
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            return deviceInfo.getFWversion();
        }
        return null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing from the database falls back to its own id.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();
        // Success is reported as true whatever Boolean the service delivers; errors pass the
        // service message through.
        new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice device, int bindable, ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing from the database falls back to its own id.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();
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
            public void onError(int code, String message) {
                try {
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).bindAccountCar(deviceId, accountCarId, bindable);
        // Returns true as soon as the request is sent; the real outcome arrives later through the
        // callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        // The helper screen receives both the plugin key and its display name as its title.
        Bundle bundle = new Bundle();
        bundle.putString("plugin", getPlugin());
        bundle.putString("title", getPluginName());
        CommonUtils.startActivity(context, HelperActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        // Config parsing is delegated, and parser and I/O exceptions propagate to the caller.
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        // Inflated with no parent, so no parent layout params apply; the cast requires the layout
        // root to be a DashCamSnapshotView.
        DashCamSnapshotView snapshotView = (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
        return snapshotView;
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice device) {
        return new DeviceInfoLoader(context, listener,device);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        // The device travels as the "device" parcelable argument, so the fragment can be recreated
        // with it.
        Fragment mFragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        // Starts the sequential OTA check at the first device of this plugin.
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        checkDeviceOta(devices, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        // True only when an info row exists, an OTA row exists and is flagged new, and the current
        // firmware is lower than the OTA version.
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            DBDeviceOtaInfo otaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            return otaInfo != null
                    && otaInfo.getNewVersion()
                    && CommonUtils.isVersionLess(deviceInfo.getFWversion(), otaInfo.getVersion());
        } else {
            return false;
        }
    }

    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        // The return value tells whether an upload started; for a null or empty list it returns
        // false and the callback is never called.
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        if (devices != null && devices.size() > 0) {
            reportOfflineLocalDevice(0, devices, callback);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        // Same contract as reportOfflineLocalDevice: false and no callback when there are no
        // devices.
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        if (devices != null && devices.size() > 0) {
            reportOfflineDeviceStatus(0, devices, callback);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Acts only when Wi-Fi is connected and the SSID contains the marker; getSSID usually
        // returns the name in quotes, which the contains test tolerates.
        boolean autoUseWlan = false;
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("midr-cardvr-v1")) {
                autoUseWlan = true;
            }
        }

        if (autoUseWlan) {
            // The process is unbound from the network before the matching Wi-Fi networks are
            // disconnected.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*midr-cardvr-v1.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType deviceType, Long aLong) {
        // The device type is ignored; the value is kept only in mChannel for getChannel.
        mChannel = aLong;
    }

    // Reports the local devices one after another, starting at index
    private void reportOfflineLocalDevice(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> callback) {
        // Reaching the end of the list means every device was handled, so the caller gets true
        // with no message.
        if (index >= devices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final DBDevice device = devices.get(index);
            new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
                        @Override
                        public void onSuccess(DBDevice data) {
                            // The server's copy replaces the local row before moving on, so an
                            // upload that later fails leaves earlier devices already stored.
                            DeviceDatabase.getInstance(mContext).saveDevice(data);
                            reportOfflineLocalDevice(index + 1, devices, callback);
                        }
                        @Override
                        public void onError(int code, String message) {
                            // Code 502002 drops the local row and continues with the next device;
                            // any other error stops the batch and leaves later devices unsent.
                            if (code == 502002) {
                                DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
                                reportOfflineLocalDevice(index + 1, devices, callback);
                            } else {
                                try {
                                    callback.accept(false, message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).addOrUpdateDevice(device);
        }
    }

    /**
     * Sends each device's stored info as JSON in turn; the first error reports false and ends the
     * batch.
     */
    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final DBDevice device = devices.get(index);
            DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
            if (deviceInfo != null) {
                new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean data) {
                                reportOfflineDeviceStatus(index + 1, devices, callback);
                            }

                            @Override
                            public void onError(int code, String message) {
                                    try {
                                        callback.accept(false, message);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                            }
                        }).reportStatus(device, JSON.toJSONString(deviceInfo));
            } else {
                // Devices with no info row are skipped at once, so a run of them recurses directly
                // without a network call.
                reportOfflineDeviceStatus(index + 1, devices, callback);
            }
        }
    }

    /**
     * Checks each device for new firmware in turn; the first error reports false and skips the
     * rest.
     */
    private void checkDeviceOta(final List<DBDevice> devices, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final DBDevice device = devices.get(index);
            // Fallback version sent when no info row exists or its firmware string is empty.
            String version = "0.0.1";
            DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFWversion())) {
                version = deviceInfo.getFWversion();
            }
            new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
                @Override
                public void onSuccess(DBDeviceOtaInfo data) {
                    // The returned OTA info is not used here; success only advances to the next
                    // device.
                    checkDeviceOta(devices, index + 1, callback);
                }

                @Override
                public void onError(int code, String message) {
                    try {
                        callback.accept(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), version, "a");
        }
    }

    /**
     * Maps a row to the platform model; a null row gives null.
     */
    public PlatformDevice convertDevice(DBDevice device) {
        if (device == null) {
            return null;
        }
        PlatformDevice pDevice = new PlatformDevice();
        pDevice.setDeviceId(device.getDeviceId());
        if (!TextUtils.isEmpty(device.getNickName())) {
            pDevice.setName(device.getNickName());
        } else {
            // Default name: plugin name plus characters taken from the end of the device id
            String deviceId = device.getDeviceId();
            // The device id needs at least 5 characters. For "ABCDEFGH" (length 8) this takes
            // substring(3,5)="DE" plus substring(6)="GH", so the name becomes plugin name +
            // "-DEGH".
            String defaultName = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                    + deviceId.substring(deviceId.length() - 2);
            pDevice.setName(getPluginName() + "-" + defaultName);
        }
        // Account car and binding fields are copied straight from the row.
        pDevice.setAccountCarId(device.getAccountCarId());
        pDevice.setPlugin(getPlugin());
        pDevice.setBindTime(device.getBindTime());
        pDevice.setBindAblity(device.getBindAblity());
        pDevice.setBindAblityName(device.getBindAblityName());
        pDevice.setBindType(device.getBindType());
        return pDevice;
    }

    /**
     * Null until setDeviceChannel is called.
     */
    private Long mChannel;

    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // The channel argument is unused; an empty or null id returns the plugin name alone.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (device != null && !TextUtils.isEmpty(device.getNickName())) {
                return device.getNickName();
            } else {
                // Uses the same suffix rule as convertDevice: "ABCDEFGH" gives "DEGH". Ids shorter
                // than 5 characters make substring throw.
                String defaultName = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                        + deviceId.substring(deviceId.length() - 2);
                return getPluginName() + "-" + defaultName;
            }
        } else {
            return getPluginName();
        }
    }
}

/*
 * Connects one dash-cam device type to the host platform by implementing IPlatformPlugin on top of
 * a local DeviceDatabase. Lookups read database rows and turn them into PlatformDevice objects
 * through convertDevice. Server-side changes (delete, bind, unbind, offline upload, status report,
 * OTA check) go through service objects, and their ResultCallback answers are forwarded to the
 * caller's consumer, with any exception it throws printed and swallowed. The three batch jobs walk
 * a device list one entry at a time and start the next request only from the previous request's
 * success callback, so requests never overlap. An error stops the walk, except one status code
 * during the local-device upload.
 */
package com.mibetro.dashcam;

import android.content.Context;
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
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MaiStreamMediaDashCam extends IPlatformPlugin {

    private static final String TAG = "MaiStreamMediaDashCam";
    private Context mContext;
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static MaiStreamMediaDashCam sInstance;

    /**
     * Written only by setDeviceChannel and read only by getChannel; no other method here uses it.
     */
    private Long mChannel;

    /**
     * Only the first call's context matters; contexts passed on later calls are ignored.
     */
    public static MaiStreamMediaDashCam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiStreamMediaDashCam(context);
        }
        return sInstance;
    }

    /**
     * Keeps the application context rather than the caller's, because the shared instance outlives
     * any single Activity.
     */
    private MaiStreamMediaDashCam(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String getPlugin() {
        // This key filters every database query by plugin and is stamped on converted devices and
        // on the add-device arguments, so changing it hides rows already stored under the old key.
        return "MAIStreamMediaDashCam";
    }

    @Override
    public String getPluginName() {
        // Also serves as the prefix of default device names in convertDevice and
        // getDeviceNameById.
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public int getOrderIndex() {
        return -1;
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_hisi_stream_media_simple_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_hisi_stream_media_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        // Builds a new list on every call, holding exactly one module/type pair.
        List<DeviceType> supportTypes = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(30001);
        deviceType.setType(30);
        supportTypes.add(deviceType);
        return supportTypes;
    }

    @Override
    public void addDevice(Context context) {
        Bundle args = new Bundle();
        // StepOneActivity receives the plugin key under "plugin".
        args.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, args);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // convertDevice maps a missing row to null, so an unknown id returns null.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Returns all of this plugin's rows, while getOfflineLocalDevices below returns only the
        // rows the database reports as local.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        List<PlatformDevice> platformDevices = new ArrayList<>();
        for (DBDevice dbDevice : dbDevices) {
            platformDevices.add(convertDevice(dbDevice));
        }
        return platformDevices;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        List<DBDevice> localDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        List<PlatformDevice> platformDevices = new ArrayList<>();
        for (DBDevice dbDevice : localDevices) {
            platformDevices.add(convertDevice(dbDevice));
        }
        return platformDevices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        // Picks one of three paths: the device is unknown, the device is local-only, or the server
        // must be asked.
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // A device with no row counts as already deleted, so success is reported without a server
        // call.
        if (dbDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }

        // Checks for null first because unboxing a null Boolean would throw. Local-only rows are
        // removed from the database alone, with no request.
        if (dbDevice.getLocalData() != null && dbDevice.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }
        // The local row is removed only in onSuccess, so a server error leaves the record in
        // place.
        new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                try {
                    // Passes on the server's boolean together with the delete-failure text,
                    // whichever value that boolean has.
                    callback.accept(data, mContext.getString(R.string.delete_fail));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                try {
                    callback.accept(false, error);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).deleteDevice(dbDevice);
    }

    @Override
    public void deleteDevices() {
        // Touches only the local database; the server is not contacted.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String resource, PlatformDevice originDevice) {
        // Parses the JSON and hands it to saveAndPruneDevices together with the original device
        // and the plugin key. The stored result is converted back.
        DBDevice device = JSON.parseObject(resource, DBDevice.class);
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).saveAndPruneDevices(device, originDevice, getPlugin());
        return convertDevice(dbDevice);
    }

    @Override
    public PlatformDevice updateDevice(String resource) {
        // If parsing yields null, nothing is saved and null is returned.
        DBDevice device = JSON.parseObject(resource, DBDevice.class);
        if (device != null) {
            DBDevice dbDevice = DeviceDatabase.getInstance(mContext).saveDevice(device);
            return convertDevice(dbDevice);
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // This getter and the next two return null when the device has no row.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        return dbDevice != null ? dbDevice.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        return dbDevice != null ? dbDevice.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        return dbDevice != null ? dbDevice.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        // Reads the firmware version from the separate device-info row, not from the device row.
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        return dbDeviceInfo != null ? dbDeviceInfo.getFWversion() : null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // A device missing from the database falls back to its own id.
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();
        // Success is reported as true whatever boolean the server returns.
        new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    callback.accept(true, null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                try {
                    callback.accept(false, error);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long vehicleId, PlatformDevice device, int vehicleType, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // Uses the same fallback to the caller's id as debindDeviceAccountCar.
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();
        new BindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    callback.accept(true, null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String error) {
                try {
                    callback.accept(false, error);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).bindAccountCar(deviceId, vehicleId, vehicleType);
        // Returns true as soon as the request is sent. The real outcome arrives only through the
        // callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle args = new Bundle();
        // Reads the user-guide URL from the configs held by PluginConfigLoader, which parseConfig
        // fills.
        args.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70maiStreamMediaParamList.h5UserGuide);
        args.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, args);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream in) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(in);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        // Inflates without a parent, so the layout's root must be a DashCamSnapshotView or the
        // cast throws ClassCastException.
        return (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice platformDevice) {
        return new DeviceInfoLoader(context, listener, platformDevice);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        // DeviceDetailFragment receives the device as a Parcelable under "device".
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        // Starts the sequential OTA walk at index 0 over every device stored for this plugin.
        checkDeviceOta(DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin()), 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (dbDeviceInfo != null) {
            DBDeviceOtaInfo dbDeviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            // Returns true only if both rows exist, the new-version flag is set, and the installed
            // firmware is lower than the offered one. For example, installed "1.0.2" against
            // offered "1.0.3" gives true.
            return dbDeviceOtaInfo != null && dbDeviceOtaInfo.getNewVersion() && CommonUtils.isVersionLess(dbDeviceInfo.getFWversion(), dbDeviceOtaInfo.getVersion());
        }
        return false;
    }

    @Override
    public boolean reportOfflineLocalDevice(final ThrowingBiConsumer<Boolean, String> callback) {
        // The return value says whether a walk started. When it is false, the callback is never
        // invoked.
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        if (devices != null && devices.size() > 0) {
            reportOfflineLocalDevice(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(final ThrowingBiConsumer<Boolean, String> callback) {
        // Same contract as reportOfflineLocalDevice: false means no devices and no callback.
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        if (devices != null && devices.size() > 0) {
            reportOfflineDeviceStatus(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Acts only when Wi-Fi is connected and the SSID contains the fixed marker. It first
        // releases the process's network binding, then drops Wi-Fi networks matching the same
        // marker.
        boolean weakConnected = false;
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            weakConnected = !TextUtils.isEmpty(ssid) && ssid.contains("70mai_d07_");
        }
        if (weakConnected) {
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext,false,Pattern.compile(".*70mai_d07_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType type, Long channel) {
        // The device type is ignored, so a single channel is held whatever type is passed.
        mChannel = channel;
    }

    private void reportOfflineLocalDevice(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> callback) {
        // Past the last index, every device has been handled, so the walk reports success once.
        if (index >= devices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }
        final DBDevice current = devices.get(index);
        // Uploads one local device. On success the server's returned record is saved over the
        // local one before the walk moves to the next index.
        new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice data) {
                DeviceDatabase.getInstance(mContext).saveDevice(data);
                reportOfflineLocalDevice(index + 1, devices, callback);
            }

            @Override
            public void onError(int statusCode, String error) {
                // 502002 时删除本地记录并继续
                if (statusCode == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(current.getDeviceId());
                    reportOfflineLocalDevice(index + 1, devices, callback);
                } else { //失败不重试
                    try {
                        callback.accept(false, error);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).addOrUpdateDevice(current);
    }

    /**
     * Reports each stored device's info row as JSON, one device at a time. The first error ends
     * the walk with false.
     */
    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }
        final DBDevice current = devices.get(index);
        final DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(current.getDeviceId());
        // A device without an info row is skipped rather than counted as a failure.
        if (dbDeviceInfo != null) {
            new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    reportOfflineDeviceStatus(index + 1, devices, callback);
                }

                @Override
                public void onError(int statusCode, String error) {
                    try {
                        callback.accept(false, error);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }).reportStatus(current, JSON.toJSONString(dbDeviceInfo));
        } else {
            reportOfflineDeviceStatus(index + 1, devices, callback);
        }
    }

    /**
     * Asks the server for new firmware for each device in turn. The returned OTA info is not used
     * here; success only advances the index, and any error ends the walk with false.
     */
    private void checkDeviceOta(final List<DBDevice> devices, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }
        final DBDevice current = devices.get(index);
        final DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(current.getDeviceId());
        // Falls back to "0.0.1" when the device has no info row or an empty firmware version.
        String ver = dbDeviceInfo != null && !TextUtils.isEmpty(dbDeviceInfo.getFWversion()) ? dbDeviceInfo.getFWversion() : "0.0.1";
        new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo data) {
                checkDeviceOta(devices, index + 1, callback);
            }

            @Override
            public void onError(int statusCode, String error) {
                try {
                    callback.accept(false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).checkNewRom(current.getChannel(), current.getType(), current.getModule(), current.getDeviceId(), ver, "a");

    }

    /**
     * Maps a database row to the platform model and returns null for a null row. A missing
     * nickname gets a default name built from the id.
     */
    public PlatformDevice convertDevice(DBDevice dbDevice) {
        if (dbDevice == null) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(dbDevice.getDeviceId());
        if (!TextUtils.isEmpty(dbDevice.getNickName())) {
            device.setName(dbDevice.getNickName());
        } else {
            String deviceId = dbDevice.getDeviceId();
            // Assumes the id has at least five characters. It takes the last five characters and
            // drops the third from last: for "ABCDEFGH", "DE" plus "GH" gives "DEGH".
            String suffix = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) + deviceId.substring(deviceId.length() - 2);
            device.setName(getPluginName() + "-" + suffix);
        }
        device.setAccountCarId(dbDevice.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(dbDevice.getBindTime());
        device.setBindAblity(dbDevice.getBindAblity());
        device.setBindAblityName(dbDevice.getBindAblityName());
        device.setBindType(dbDevice.getBindType());
        return device;
    }

    /**
     * Returns whatever setDeviceChannel last stored, or null before the first call.
     */
    public Long getChannel() {
        return this.mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            // A device with no row or no nickname gets the same default as convertDevice, for
            // example "<plugin name>-DEGH" for the id "ABCDEFGH".
            if (dbDevice == null || TextUtils.isEmpty(dbDevice.getNickName())) {
                String suffix = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) + deviceId.substring(deviceId.length() - 2);
                return getPluginName() + "-" + suffix;
            } else {
                return dbDevice.getNickName();
            }
        } else {
            return getPluginName();
        }
    }
}

/*
 * Connects a host platform to one dashcam model, using a local device database and a set of
 * asynchronous network services. Device records are read from DeviceDatabase and turned into
 * PlatformDevice objects by convertDevice. Deletion, binding, offline reporting and firmware
 * checks start service requests and pass each ResultCallback outcome on to the caller's
 * ThrowingBiConsumer or ThrowingConsumer. Batch operations work through a device list one entry at
 * a time, starting the next request only from the previous request's success callback, and they
 * stop on failure, except for one error code in the local-device report. A single instance is
 * created lazily through getInstance; it holds the application context and a channel value set by
 * the host.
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

public class MJDashCam1s extends IPlatformPlugin {

    private static final String TAG = "MJDashCam1s";

    /**
     * Shared plugin object created by the first getInstance call; later calls return it and ignore
     * the context they pass.
     */
    private static MJDashCam1s sInstance;
    private Context mContext;
    /**
     * Channel supplied by the host through setDeviceChannel and returned by getChannel; it is null
     * until the host sets it.
     */
    private Long mChannel;

    public static MJDashCam1s getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MJDashCam1s(context);
        }
        return sInstance;
    }

    private MJDashCam1s(Context context) {
        // Keeping the application context, rather than the caller's context, stops this long-lived
        // singleton from holding on to an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public String getPlugin() {
        return "MJDashCam1s";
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
        return R.mipmap.dc_mj_1s_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_mj_device_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        List<DeviceType> list = new ArrayList<>();
        // The loop body runs exactly once, so the list always has one entry: module 6002, type 6.
        for (int i = 1; i <= 1; i++) {
            DeviceType deviceType = new DeviceType();
            deviceType.setModule(6002);
            deviceType.setType(6);
            list.add(deviceType);
        }
        return list;
    }

    @Override
    public void addDevice(Context context) {
        Bundle bundle = new Bundle();
        // Hands the plugin identifier to the first binding screen under the key "plugin".
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // convertDevice returns null for a null record, so an unknown id gives null here.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Only records stored under this plugin's identifier are returned, each converted with
        // convertDevice.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());

        List<PlatformDevice> devices = new ArrayList<>();
        for (DBDevice device : dbDevices) {
            devices.add(convertDevice(device));
        }
        return devices;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        // Same conversion as getDevices, applied to the records the database keeps as local-only
        // for this plugin.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());

        List<PlatformDevice> devices = new ArrayList<>();
        for (DBDevice device : dbDevices) {
            devices.add(convertDevice(device));
        }
        return devices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // If no record exists, the callback is told the delete succeeded and no server request is
        // made.
        if (dbDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // getLocalData is a boxed Boolean, so it is null-checked before unboxing. A record that
        // exists only locally is removed without contacting the server.
        if (dbDevice.getLocalData() != null && dbDevice.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        DeleteDeviceService deleteDeviceService = new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The local record is removed once the service reports success. The callback gets
                // the service's Boolean together with the delete-failure text, and the row is
                // removed whatever that Boolean is.
                DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                try {
                    callback.accept(result, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
                // On error the local record is kept, so the device still appears in getDevices.
                try {
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deleteDeviceService.deleteDevice(dbDevice);
    }

    @Override
    public void deleteDevices() {
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String json, PlatformDevice device) {
        DBDevice dbDevice = JSON.parseObject(json, DBDevice.class);
        // The parsed record is saved through saveAndPruneDevices together with the existing
        // platform device and the plugin id, and the stored result is converted.
        dbDevice = DeviceDatabase.getInstance(mContext).saveAndPruneDevices(dbDevice, device, getPlugin());
        return convertDevice(dbDevice);
    }

    @Override
    public PlatformDevice updateDevice(String json) {
        DBDevice dbDevice = JSON.parseObject(json, DBDevice.class);
        // JSON that parses to null, such as the literal null, saves nothing and returns null.
        if (dbDevice != null) {
            dbDevice = DeviceDatabase.getInstance(mContext).saveDevice(dbDevice);
            return convertDevice(dbDevice);
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // The channel, module and type getters each return null when the database holds no record
        // for the device.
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
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        // The firmware version comes from the separate device-info table, not from the device
        // record.
        return dbDeviceInfo != null ? dbDeviceInfo.getFWversion() : null;
    }

    @Override
    public int getOrderIndex() {
        return 1;
    }

    @Override
    public void debindDeviceAccountCar(long channelId, PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // Uses the stored record's id when a record exists; otherwise it falls back to the id of
        // the platform device passed in.
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();

        UnbindAccountCarService unbindAccountCarService = new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    // The service's Boolean result is ignored, and any success callback is
                    // reported as true.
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
        });
        unbindAccountCarService.unbindAccountCar(deviceId, channelId);
    }

    @Override
    public boolean deviceBindVehicle(final long channel, PlatformDevice device, int bindType, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();

        BindAccountCarService bindAccountCarService = new BindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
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
        });
        bindAccountCarService.bindAccountCar(deviceId, channel, bindType);
        // Returns true as soon as the request is sent; the callback reports the actual outcome
        // later.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle data = new Bundle();
        data.putString("plugin", getPlugin());
        data.putString("title", getPluginName());
        CommonUtils.startActivity(context, HelperActivity.class, data);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream is) throws XmlPullParserException, IOException {
        // XML and I/O exceptions from the loader are passed through to the caller.
        PluginConfigLoader.getInstance(mContext).applyConfig(is);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        // Inflated without a parent view. If the layout's root is not a DashCamSnapshotView, the
        // cast throws ClassCastException.
        return (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, final DeviceSnapshotListener listener, final PlatformDevice device) {
        // Each call creates a new loader bound to the given listener and device.
        return new DeviceInfoLoader(context, listener, device);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The detail fragment receives the device as a Parcelable under the key "device".
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(final ThrowingConsumer<Boolean> act) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Starts the sequential check at index 0. An empty list calls act with true immediately.
        checkDeviceOta(devices, 0, act);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (dbDeviceInfo != null) {
            DBDeviceOtaInfo dbDeviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            // True only when device info exists, an OTA record exists, its new-version flag is
            // set, and CommonUtils.isVersionLess says the installed firmware is below the offered
            // version.
            return dbDeviceOtaInfo != null && dbDeviceOtaInfo.getNewVersion() && CommonUtils.isVersionLess(dbDeviceInfo.getFWversion(), dbDeviceOtaInfo.getVersion());
        }
        return false;
    }

    @Override
    public boolean reportOfflineLocalDevice(final ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        // When there is nothing to report, the method returns false and the callback is never
        // called. Otherwise it returns true, and the callback fires once the walk ends.
        if (devices != null && devices.size() > 0) {
            reportOfflineLocalDevice(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(final ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Same contract as reportOfflineLocalDevice, applied to all of this plugin's devices
        // rather than only local ones.
        if (devices != null && devices.size() > 0) {
            reportOfflineDeviceStatus(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean isDisconnectNeeded = false;
        // The SSID is read only while Wi-Fi is connected. WifiInfo.getSSID usually wraps the name
        // in double quotes, so the check uses contains rather than an exact match.
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiMgr.getConnectionInfo().getSSID();
            isDisconnectNeeded = !TextUtils.isEmpty(ssid) && ssid.contains("MiDashCam1s_v2_");
        }
        if (isDisconnectNeeded) {
            // Releases the process's network binding first, then disconnects any network whose
            // name matches the same prefix pattern.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MiDashCam1s_v2_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType type, Long channel) {
        // The device type is not used, so each call overwrites the single channel field.
        mChannel = channel;
    }

    /**
     * Iterates by recursion through callbacks. Each device's request starts only after the
     * previous one succeeds, and an index past the end reports overall success.
     */
    private void reportOfflineLocalDevice(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice dbDevice = devices.get(index);
        AddUpdateDeviceService addUpdateDeviceService = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice device) {
                // The record returned by the server is saved over the local one before the next
                // device is handled.
                DeviceDatabase.getInstance(mContext).saveDevice(device);
                reportOfflineLocalDevice(index + 1, devices, callback);
            }

            @Override
            public void onError(int code, String message) {
                // Error code 502002 deletes the local record and continues with the next device.
                // Any other error ends the walk and reports false with the server message.
                if (code == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                    reportOfflineLocalDevice(index + 1, devices, callback);
                } else {
                    try {
                        callback.accept(false, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        addUpdateDeviceService.addOrUpdateDevice(dbDevice);
    }

    /**
     * Sequential walk like reportOfflineLocalDevice, but any error ends it; devices without stored
     * info are skipped.
     */
    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> devices, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice device = devices.get(index);
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (dbDeviceInfo != null) {
            ReportDeviceStatusService reportDeviceStatusService = new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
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
            });
            // The stored device info is serialized to JSON and sent as the status payload.
            reportDeviceStatusService.reportStatus(device, JSON.toJSONString(dbDeviceInfo));
        } else {
            // A device with no info record is skipped without a request, so the walk goes on
            // synchronously.
            reportOfflineDeviceStatus(index + 1, devices, callback);
        }
    }

    private void checkDeviceOta(final List<DBDevice> devices, final int index, final ThrowingConsumer<Boolean> act) {
        if (index >= devices.size()) {
            try {
                act.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice device = devices.get(index);
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        // A missing info record or an empty firmware version falls back to "0.0.1", so the check
        // still runs with a baseline version.
        String romVersion = dbDeviceInfo != null && !TextUtils.isEmpty(dbDeviceInfo.getFWversion()) ? dbDeviceInfo.getFWversion() : "0.0.1";
        RomVersionCheckService romVersionCheckService = new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
                // The returned OTA info is not used here; success only moves the walk on to the
                // next device.
                checkDeviceOta(devices, index + 1, act);
            }

            @Override
            public void onError(int code, String message) {
                try {
                    // The first failed check reports false, and any remaining devices are not
                    // checked.
                    act.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        romVersionCheckService.checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), romVersion, "a");
    }

    /**
     * Returns null for a null record. Without a nickname, the name is the plugin name plus four
     * characters from the end of the id. For example, id "ABCDEFGHIJ" gives "FG" from substring(5,
     * 7) plus "IJ" from substring(8), which is "FGIJ"; the third-to-last character is skipped. The
     * id must be at least 5 characters long, or substring throws.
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
            String id = dbDevice.getDeviceId();
            String shortId = id.substring(id.length() - 5, id.length() - 3) + id.substring(id.length() - 2);
            device.setName(getPluginName() + "-" + shortId);
        }
        // Binding details are copied from the record as they are; the plugin field is always set
        // to this plugin's identifier.
        device.setAccountCarId(dbDevice.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(dbDevice.getBindTime());
        device.setBindAblity(dbDevice.getBindAblity());
        device.setBindAblityName(dbDevice.getBindAblityName());
        device.setBindType(dbDevice.getBindType());
        return device;
    }

    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // Uses the same naming rule as convertDevice, preferring the stored nickname. An empty or
        // null id returns just the plugin name, and the channel argument is not read.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (dbDevice != null && !TextUtils.isEmpty(dbDevice.getNickName())) {
                return dbDevice.getNickName();
            }
            String id = deviceId;
            // Same slicing as convertDevice: for "ABCDEFGHIJ" the result is "FGIJ", and ids
            // shorter than 5 characters throw StringIndexOutOfBoundsException.
            String shortId = id.substring(id.length() - 5, id.length() - 3) + id.substring(id.length() - 2);
            return getPluginName() + "-" + shortId;
        }
        return getPluginName();
    }
}

/*
 * Adapts one kind of dash cam to the host platform's plugin interface through a single lazily
 * created instance bound to the application context. Device records are read from and written to
 * DeviceDatabase and turned into PlatformDevice objects by convertDevice, which also builds a
 * fallback display name from the device id. Server work (delete, bind, unbind, offline upload,
 * status report, firmware check) goes through service objects whose ResultCallback results are
 * passed on to the caller's consumer; exceptions thrown by a consumer are only printed. Batch
 * operations walk a device list one entry at a time and start the next request only from the
 * previous callback, so requests run in sequence and a reported failure usually ends the batch.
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
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.ui.activity.WebViewActivity;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.dashcam.ui.filter.DeviceInfoLoader;
import com.mibetro.dashcam.ui.fragment.DeviceDetailFragment;
import com.mibetro.dashcam.ui.view.DashCamSnapshotView;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MaiHisiMirrorDashCam extends IPlatformPlugin {
    private static final String TAG = MaiHisiMirrorDashCam.class.getSimpleName();

    /**
     * Shared instance created on the first getInstance call; later calls return it and ignore the
     * context they pass in.
     */
    private static MaiHisiMirrorDashCam sInstance;

    public static MaiHisiMirrorDashCam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiHisiMirrorDashCam(context);
        }

        return sInstance;
    }

    private Context mContext;
    /**
     * Set only by setDeviceChannel and read only by getChannel; it is null until setDeviceChannel
     * has been called.
     */
    private Long mChannel;

    private MaiHisiMirrorDashCam(Context context) {
        // Keeping the application context rather than the caller's lets this long-lived singleton
        // outlive whichever activity first requested it.
        this.mContext = context.getApplicationContext();
    }


    @Override
    public String getPluginName() {
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_hisi_mirror_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_hisi_mirror_device_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        // A new list is built on each call and holds exactly one entry, module 18001 with type 18.
        List<DeviceType> supportList = new ArrayList<>();
        DeviceType dt = new DeviceType();
        dt.setModule(18001);
        dt.setType(18);
        supportList.add(dt);
        return supportList;
    }

    @Override
    public void addDevice(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // convertDevice returns null for a missing record, so an unknown id yields null rather
        // than an exception.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Records are filtered by this plugin's key, and each one is converted separately, so the
        // result has the same order and size as the database list.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        List<PlatformDevice> devices = new ArrayList<>();
        for (DBDevice dbDevice : dbDevices) {
            devices.add(convertDevice(dbDevice));
        }
        return devices;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        List<PlatformDevice> devices = new ArrayList<>();
        for (DBDevice dbDevice : dbDevices) {
            devices.add(convertDevice(dbDevice));
        }
        return devices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> result) {
        // Three outcomes: an unknown device, a local-only record, or a record that needs a server
        // delete.
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // A device the database does not know counts as already deleted and reports success with
        // no message.
        if (dbDevice == null) {
            try {
                result.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // getLocalData is a Boolean that may be null; null counts as not local, so such records go
        // to the server path.
        if (dbDevice.getLocalData() != null && dbDevice.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
            try {
                result.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The local row is removed only in onSuccess, so a failed server request leaves the record
        // in the database.
        DeleteDeviceService deleteDeviceService = new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean o) {
                DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                try {
                    // The delete_fail string is passed along even when the server reports true, so
                    // callers must check the flag before showing the message.
                    result.accept(o, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int i, String s) {
                try {
                    result.accept(false, s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deleteDeviceService.deleteDevice(dbDevice);
    }

    @Override
    public void deleteDevices() {
        // Removes every row for this plugin from the database only; no server call is made.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String obj, PlatformDevice oldDevice) {
        // Unlike the one-argument overload, the parsed object is passed on without a null check.
        DBDevice dbDevice = JSON.parseObject(obj, DBDevice.class);
        return convertDevice(DeviceDatabase.getInstance(mContext).saveAndPruneDevices(dbDevice, oldDevice, getPlugin()));
    }

    @Override
    public PlatformDevice updateDevice(String obj) {
        DBDevice device = JSON.parseObject(obj, DBDevice.class);
        // When parsing yields null, nothing is saved and null is returned.
        if (device != null) {
            return convertDevice(DeviceDatabase.getInstance(mContext).saveDevice(device));
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // Each of these getters does its own database lookup and returns null when the device is
        // unknown.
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
        // The firmware version comes from the device info record, not from the device record
        // itself.
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        return dbDeviceInfo != null ? dbDeviceInfo.getFWversion() : null;
    }

    @Override
    public String getDeviceNameById(Long channelId, String deviceId) {
        // A null or empty id gives the bare plugin name; a stored non-empty nickname wins over the
        // derived name.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (device != null && !TextUtils.isEmpty(device.getNickName())) {
                return device.getNickName();
            } else {
                // Takes the two characters at length-5 and length-4 and then the last two; for id
                // "ABCDEFGH" that is "DE" + "GH", giving "<plugin name>-DEGH". Ids shorter than
                // five characters make substring throw StringIndexOutOfBoundsException.
                String shortId = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                        + deviceId.substring(deviceId.length() - 2);
                return getPluginName() + "-" + shortId;
            }
        }
        return getPluginName();
    }

    @Override
    public void debindDeviceAccountCar(long bindId, PlatformDevice device, ThrowingBiConsumer<Boolean, String> consumer) {
        // A device missing from the database falls back to its own id.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();

        // Success is reported as (true, null) whatever Boolean the service returns; on error the
        // service's message is passed through.
        UnbindAccountCarService unbindAccountCarService = new UnbindAccountCarService(mContext,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        try {
                            consumer.accept(true, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        try {
                            consumer.accept(false, s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        unbindAccountCarService.unbindAccountCar(deviceId, bindId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice device, int bindType, ThrowingBiConsumer<Boolean, String> consumer) {
        // The same fallback as in debindDeviceAccountCar.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();
        BindAccountCarService bindAccountCarService = new BindAccountCarService(mContext,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        try {
                            consumer.accept(true, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        try {
                            consumer.accept(false, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        bindAccountCarService.bindAccountCar(deviceId, accountCarId, bindType);
        // Returns true as soon as the request is sent; the real outcome reaches the caller only
        // through the consumer.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // The guide URL comes from the configuration held by PluginConfigLoader, which parseConfig
        // fills from the plugin's XML stream.
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70maiHisiMirrorParamList.h5UserGuide);
        bundle.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        // Only passes this plugin's key to DashCamUtils.setLastDeviceId; nothing else is cleared
        // here.
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }


    @Override
    public int getOrderIndex() {
        return 8;
    }


    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        // Inflated with no parent and cast, so the root of dc_item_snapshot_view must be a
        // DashCamSnapshotView or a ClassCastException is thrown.
        return (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener deviceSnapshotListener, PlatformDevice device) {
        // A new loader is created on each call, tied to the given listener and device.
        return new DeviceInfoLoader(context, deviceSnapshotListener, device);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        DeviceDetailFragment deviceDetailFragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The fragment gets the device under the "device" key, which depends on PlatformDevice
        // being Parcelable.
        bundle.putParcelable("device", device);
        deviceDetailFragment.setArguments(bundle);
        return deviceDetailFragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Starts the sequential walk at index 0; with an empty list the callback gets true at
        // once.
        checkDeviceOta(dbDevices, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());

        if (dbDeviceInfo != null) {
            DBDeviceOtaInfo dbDeviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            // Reports an update only when both the info and OTA records exist, the OTA record is
            // flagged as new, and the installed version is lower according to
            // CommonUtils.isVersionLess.
            if (dbDeviceOtaInfo != null && dbDeviceOtaInfo.getNewVersion()) {
                if (CommonUtils.isVersionLess(dbDeviceInfo.getFWversion(), dbDeviceOtaInfo.getVersion())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        // With no local devices the method returns false and never calls the callback; true means
        // the callback will be called later.
        if (dbDevices != null && dbDevices.size() > 0) {
            reportOfflineLocalDevice(0, dbDevices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Same contract as reportOfflineLocalDevice: false means no callback, true means the
        // sequential report has started.
        if (dbDevices != null && dbDevices.size() > 0) {
            reportOfflineDeviceStatus(0, dbDevices, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        String ssid;
        // The SSID is assigned inside the condition, and short-circuiting means getSSID is read
        // only while Wi-Fi is connected. The contains check matches the prefix anywhere, so the
        // quotes Android puts around SSIDs do not matter.
        boolean autoDisconnect = CommonUtils.isWifiConnected(mContext)
                && !TextUtils.isEmpty(ssid = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo().getSSID())
                && ssid.contains("70mai_d03_");
        if (autoDisconnect) {
            CommonUtils.unbindProcessFromNetwork(mContext);
            // The process is released from the network before the Wi-Fi disconnect, and the
            // pattern limits the disconnect to networks whose name contains the same prefix.
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*70mai_d03_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType deviceType, Long channel) {
        // The deviceType argument is ignored; each call overwrites the single field, so the last
        // channel set wins.
        this.mChannel = channel;
    }

    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getPlugin() {
        // This key filters the database queries in this class and is put into the bundles and
        // platform devices it builds.
        return "MAIHisiMirrorDashCam";
    }

    /**
     * Handles one device per call and moves on only from the service callback, so uploads never
     * overlap. The index is past the end when the list is finished.
     */
    private void reportOfflineLocalDevice(final int index, final List<DBDevice> dbDevices, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= dbDevices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice currentDBDevice = dbDevices.get(index);
        AddUpdateDeviceService addUpdateDeviceService = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice data) {
                // The record returned by the server is saved before the next device is handled.
                DeviceDatabase.getInstance(mContext).saveDevice(data);
                reportOfflineLocalDevice(index + 1, dbDevices, callback);

            }

            @Override
            public void onError(int code, String message) {
                // 502002: the device is already known to the server, drop the local copy
                if (code == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(currentDBDevice.getDeviceId());
                    reportOfflineLocalDevice(index + 1, dbDevices, callback);
                } else {
                    try {
                        callback.accept(false, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        addUpdateDeviceService.addOrUpdateDevice(currentDBDevice);
    }

    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> dbDevices, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= dbDevices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Devices without an info record are skipped by calling the next index directly, without
        // any request.
        DBDevice currentDBDevice = dbDevices.get(index);
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(currentDBDevice.getDeviceId());
        if (dbDeviceInfo != null) {
            ReportDeviceStatusService reportDeviceStatusService = new ReportDeviceStatusService(mContext,
                    new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            reportOfflineDeviceStatus(index + 1, dbDevices, callback);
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
            // The whole info record is sent to the server as a JSON string.
            reportDeviceStatusService.reportStatus(currentDBDevice, JSON.toJSONString(dbDeviceInfo));
        } else {
            reportOfflineDeviceStatus(index + 1, dbDevices, callback);
        }
    }

    private void checkDeviceOta(final List<DBDevice> dbDevices, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= dbDevices.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        DBDevice dbDevice = dbDevices.get(index);

        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(dbDevice.getDeviceId());
        // Falls back to "0.0.1" when the info record is missing or its version is empty; a device
        // with no info record is checked as "0.0.1".
        String fwVersion = (dbDeviceInfo != null && !TextUtils.isEmpty(dbDeviceInfo.getFWversion())) ? dbDeviceInfo.getFWversion() : "0.0.1";

        RomVersionCheckService romVersionCheckService = new RomVersionCheckService(mContext,
                new ResultCallback<DBDeviceOtaInfo>() {
                    @Override
                    public void onSuccess(DBDeviceOtaInfo dbDeviceOtaInfo) {
                        // The returned OTA info is not used here; success only moves the walk on
                        // to the next device.
                        checkDeviceOta(dbDevices, index + 1, callback);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // The first failed check ends the walk with false, and the devices after
                        // it are not checked.
                        try {
                            callback.accept(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        romVersionCheckService.checkNewRom(dbDevice.getChannel(), dbDevice.getType(), dbDevice.getModule(), dbDevice.getDeviceId(), fwVersion, "a");
    }

    public PlatformDevice convertDevice(DBDevice dbDevice) {
        // Null input gives null output, which getDevice relies on.
        if (dbDevice == null) return null;
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(dbDevice.getDeviceId());
        // Uses the same fallback naming as getDeviceNameById, so both give the same name for a
        // device without a nickname, and a short id throws here as well.
        if (!TextUtils.isEmpty(dbDevice.getNickName())) {
            device.setName(dbDevice.getNickName());
        } else {
            String beginString = dbDevice.getDeviceId().substring(dbDevice.getDeviceId().length() - 5, dbDevice.getDeviceId().length() - 3);
            String finalString = dbDevice.getDeviceId().substring(dbDevice.getDeviceId().length() - 2);
            String id = beginString + finalString;
            device.setName(getPluginName() + "-" + id);
        }
        // The binding fields are copied as they are; the plugin field is always this plugin's key,
        // not a value from the record.
        device.setAccountCarId(dbDevice.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(dbDevice.getBindTime());
        device.setBindAblity(dbDevice.getBindAblity());
        device.setBindAblityName(dbDevice.getBindAblityName());
        device.setBindType(dbDevice.getBindType());
        return device;
    }

    @Override
    public int getPluginIcon() {
        // Returns 0, while the simple and small icon getters return mipmap resource ids.
        return 0;
    }
}

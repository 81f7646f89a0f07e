/*
 * Adapts the mirror dash cam to the platform plugin interface, answering device, naming, binding,
 * OTA and offline-sync calls from rows kept in DeviceDatabase. The constructor is private, so
 * getInstance creates the one instance, which holds the application context. Lookups read the
 * database and turn each DBDevice into a PlatformDevice through convertDevice, which also builds a
 * default name when no nickname is stored. Server work goes to service objects whose
 * ResultCallback forwards success or failure to the caller's callback. Batch operations walk a
 * device list one index at a time, starting the next request only from the previous success, so a
 * single error ends the batch.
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

/***
 *
 * Plugin for the mirror dash cam.
 */

public class MJMirrorDashCam extends IPlatformPlugin {

    private static final String TAG = "MJMirrorDashCam";
    /**
     * Lazily created by getInstance; no other code in this class assigns it.
     */
    private static MJMirrorDashCam sInstance;
    /**
     * Holds the application context rather than the one passed in, so the singleton keeps no
     * reference to an activity.
     */
    private Context mContext;
    /**
     * Set only by setDeviceChannel and read only by getChannel; it is null until set, and nothing
     * else in this class reads it.
     */
    private Long mChannel;

    /**
     * The first call fixes the context; later calls return the same object and ignore their
     * argument.
     */
    public static MJMirrorDashCam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MJMirrorDashCam(context);
        }
        return sInstance;
    }

    private MJMirrorDashCam(Context context) {
        this.mContext = context.getApplicationContext();
    }

    @Override
    public String getPlugin() {
        // This key filters database rows, is passed to activities as the "plugin" extra and is set
        // on every converted PlatformDevice.
        return "MJMirrorDashCam";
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
        return R.mipmap.dc_mj_mirror_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_mj_mirror_device_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        // A new list with one entry is built on each call, so callers may change it without
        // affecting later results.
        List<DeviceType> types = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(13001);
        deviceType.setType(13);
        types.add(deviceType);
        return types;
    }

    @Override
    public void addDevice(Context context) {
        // Tells the first binding step which plugin started it through the "plugin" string extra.
        Bundle bundle = new Bundle();
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // Yields null when no row matches, since convertDevice returns null for a null row.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Only rows stored under this plugin's key are returned; each must have an id of at least
        // five characters when it has no nickname, as convertDevice requires.
        final List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        final List<PlatformDevice> ds = new ArrayList<>();
        for (DBDevice d : devices) {
            ds.add(convertDevice(d));
        }
        return ds;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        // Same conversion as getDevices, but limited to the rows the database returns as local
        // devices.
        final List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        final List<PlatformDevice> ds = new ArrayList<>();
        for (DBDevice d : devices) {
            ds.add(convertDevice(d));
        }
        return ds;
    }

    @Override
    public void deleteDevice(PlatformDevice header, ThrowingBiConsumer<Boolean, String> callback) {
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(header.getDeviceId());
        if (dbDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (dbDevice.getLocalData() != null && dbDevice.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final DeleteDeviceService s = new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // The local row is removed on any success reply, whatever its Boolean value,
                    // and that value is what the caller receives.
                    DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                    try {
                        callback.accept(result, mContext.getString(R.string.delete_fail));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    try {
                        // On error the local row is kept, so a later delete call takes the server
                        // path again.
                        callback.accept(false, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            s.deleteDevice(dbDevice);
        }
    }

    @Override
    public void deleteDevices() {
        // Removes only rows stored under this plugin's key; no server call is made.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String jsonStr, PlatformDevice oldDevice) {
        // Parses the JSON into a row and lets saveAndPruneDevices store it against the old device
        // for this plugin.
        DBDevice device = JSON.parseObject(jsonStr, DBDevice.class);
        return convertDevice(DeviceDatabase.getInstance(mContext).saveAndPruneDevices(device, oldDevice, getPlugin()));
    }

    @Override
    public PlatformDevice updateDevice(String jsonStr) {
        final DBDevice device = JSON.parseObject(jsonStr, DBDevice.class);
        // Returns null when the JSON yields no object; otherwise the saved row is converted.
        return (device != null) ? convertDevice(DeviceDatabase.getInstance(mContext).saveDevice(device)) : null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice header) {
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(header.getDeviceId());
        // Each of these lookups returns null when no row exists for the header's id instead of
        // throwing.
        return (dbDevice != null) ? dbDevice.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice header) {
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(header.getDeviceId());
        return (dbDevice != null) ? dbDevice.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice header) {
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(header.getDeviceId());
        return dbDevice != null ? dbDevice.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice header) {
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(header.getDeviceId());
        // The version comes from the stored device info, not the device row, so it is null until
        // info has been saved.
        return (deviceInfo != null) ? deviceInfo.getFWversion() : null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice header, ThrowingBiConsumer<Boolean, String> callback) {
        // A header with no stored device falls back to its own id.
        DBDevice dbDevice=DeviceDatabase.getInstance(mContext).getDevice(header.getDeviceId());
        String deviceId=dbDevice!=null?dbDevice.getDeviceId():header.getDeviceId();
        // Success is reported as true whatever Boolean the service returns; errors pass the
        // service message on.
        final UnbindAccountCarService s = new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                try {
                    callback.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        s.unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice header, int status, ThrowingBiConsumer<Boolean, String> callback) {
        // The same fallback as in debindDeviceAccountCar.
        DBDevice dbDevice=DeviceDatabase.getInstance(mContext).getDevice(header.getDeviceId());
        String deviceId=dbDevice!=null?dbDevice.getDeviceId():header.getDeviceId();
        // As in debindDeviceAccountCar, success always reports true and errors pass the service
        // message on.
        final BindAccountCarService s = new BindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                try {
                    callback.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        s.bindAccountCar(deviceId, accountCarId, status);
        // Returns true as soon as the request is started; the outcome arrives later through the
        // callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // Passes the plugin key and its display name as the "plugin" and "title" extras.
        bundle.putString("plugin", getPlugin());
        bundle.putString("title", getPluginName());
        CommonUtils.startActivity(context, HelperActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream is) throws IOException, XmlPullParserException {
        // Hands the XML configuration stream to PluginConfigLoader; read and parse errors
        // propagate to the caller.
        PluginConfigLoader.getInstance(mContext).applyConfig(is);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        // Inflated with no parent, so the layout's root view must be a DashCamSnapshotView or the
        // cast throws ClassCastException.
        return (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener deviceSnapshotListener, PlatformDevice header) {
        // Each call makes a new loader for the given header and listener.
        return new DeviceInfoLoader(context, deviceSnapshotListener, header);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice header) {
        Fragment f = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The header goes in whole as a Parcelable under "device", where the fragment reads it
        // from its arguments.
        bundle.putParcelable("device", header);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());

        // Starts the sequential check at index 0; an empty list goes straight to a true result.
        checkDeviceOta(devices, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice header) {
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(header.getDeviceId());
        if (deviceInfo != null) {
            DBDeviceOtaInfo otaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(header.getDeviceId());
            // True only when stored info exists, OTA info exists, that info marks a new version,
            // and CommonUtils.isVersionLess finds the installed firmware below the offered
            // version.
            return (otaInfo != null && otaInfo.getNewVersion() && CommonUtils.isVersionLess(deviceInfo.getFWversion(), otaInfo.getVersion()));
        } else {
            return false;
        }
    }

    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        final List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        // Returns false with no callback when nothing is stored locally; true means the callback
        // will fire later.
        if (devices != null && devices.size() > 0) {
            reportOfflineLocalDevice(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        final List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Same contract as reportOfflineLocalDevice, over all rows of this plugin.
        if (devices != null && devices.size() > 0) {
            reportOfflineDeviceStatus(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public int getOrderIndex() {
        return 4;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean isConnectDevice = false;
        // Only a connected Wi-Fi whose SSID contains "MiRMCam_v1_" counts as the device; getSSID
        // may wrap the name in quotes, which contains still matches.
        if (CommonUtils.isWifiConnected(mContext)) {
            String ssid = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("MiRMCam_v1_")) {
                isConnectDevice = true;
            }
        }
        if (isConnectDevice) {
            // The process's network binding is released before Wi-Fi networks matching the same
            // marker are disconnected.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MiRMCam_v1_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType deviceType, Long id) {
        // The device type argument is ignored; one channel is kept for the whole plugin, and a
        // later call replaces it.
        this.mChannel = id;
    }

    /**
     * Uploads local rows one at a time: the index advances only from a callback, so each request
     * waits for the previous one, and reaching the end reports true. Example with three rows: row
     * 0 succeeds, row 1 fails with 502002 and is deleted, row 2 succeeds, then the callback gets
     * true.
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
        final DBDevice current = devices.get(index);
        AddUpdateDeviceService s = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice result) {
                // The server's reply replaces the stored row, so later reads see what the server
                // returned.
                DeviceDatabase.getInstance(mContext).saveDevice(result);
                reportOfflineLocalDevice(index + 1, devices, callback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                // On error 502002 the local record is dropped and the next device is reported
                if (errorCode == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(current.getDeviceId());
                    reportOfflineLocalDevice(index + 1, devices, callback);
                } else {

                    try {
                        // Any other error stops the chain with false; rows after this index are
                        // left unreported.
                        callback.accept(false, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        s.addOrUpdateDevice(current);
    }

    /**
     * Walks every plugin row in order, sending each row's stored device info as JSON; rows without
     * info are skipped, and the first error ends the walk with false.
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
        final DBDevice current = devices.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(current.getDeviceId());
        if (deviceInfo != null) {
            final ReportDeviceStatusService reportDeviceStatusService = new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    reportOfflineDeviceStatus(index + 1, devices, callback);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    try {
                        callback.accept(false, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            reportDeviceStatusService.reportStatus(current, JSON.toJSONString(deviceInfo));
        } else {
            // The skip recurses on the same call stack, with no service request in between.
            reportOfflineDeviceStatus(index + 1, devices, callback);
        }
    }

    /**
     * Checks each row for new firmware in order; success moves to the next index and the first
     * error ends the chain with false. The OTA info returned on success is not used by this
     * callback.
     */
    private void checkDeviceOta(final List<DBDevice> devices, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        final DBDevice dbDevice = devices.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(dbDevice.getDeviceId());

        // Missing info or an empty version string falls back to "0.0.1", so the request still
        // carries a version.
        String fwVersion = (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFWversion()))
                ? deviceInfo.getFWversion() :"0.0.1";
        RomVersionCheckService s = new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
                checkDeviceOta(devices, index + 1, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Channel, type and module come from the stored row, not from mChannel.
        s.checkNewRom(dbDevice.getChannel(), dbDevice.getType(), dbDevice.getModule(), dbDevice.getDeviceId(), fwVersion, "a");
    }

    public PlatformDevice convertDevice(DBDevice dbDevice) {
        // A null row gives null, which getDevice passes straight through.
        if (dbDevice == null) return null;
        PlatformDevice pd = new PlatformDevice();
        pd.setDeviceId(dbDevice.getDeviceId());
        if (!TextUtils.isEmpty(dbDevice.getNickName())) {
            pd.setName(dbDevice.getNickName());
        } else {
            // Default name: plugin name plus characters taken from the end of the device id
            String deviceId = dbDevice.getDeviceId();
            // Needs an id of at least five characters, or substring throws
            // StringIndexOutOfBoundsException. Example: id "ABCDEFGH" (length 8) gives
            // substring(3, 5) = "DE" plus substring(6) = "GH", so the name is the plugin name plus
            // "-DEGH"; the third-from-last character is dropped.
            deviceId = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) + deviceId.substring(deviceId.length() - 2);
            pd.setName(getPluginName() + "-" + deviceId);
        }
        // Only these binding fields are copied; other DBDevice fields stay unset on the
        // PlatformDevice.
        pd.setAccountCarId(dbDevice.getAccountCarId());
        pd.setPlugin(getPlugin());
        pd.setBindTime(dbDevice.getBindTime());
        pd.setBindAblity(dbDevice.getBindAblity());
        pd.setBindAblityName(dbDevice.getBindAblityName());
        pd.setBindType(dbDevice.getBindType());
        return pd;
    }

    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // The channel argument is not used; the name depends only on the id.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (device != null && !TextUtils.isEmpty(device.getNickName())) {
                return device.getNickName();
            }
            // Same suffix rule as convertDevice, so an unnamed device gets the name it would get
            // once converted; the same five-character minimum applies.
            String did = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) + deviceId.substring(deviceId.length() - 2);
            return getPluginName() + "-" + did;
        } else {
            // An empty or null id gives only the plugin name.
            return getPluginName();
        }
    }
}

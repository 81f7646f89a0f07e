/*
 * Adapts one kind of dash cam to the host platform's IPlatformPlugin contract, answering device
 * lookups from the local DeviceDatabase and sending changes through the offline service classes.
 * Stored DBDevice rows become PlatformDevice objects through convertDevice, which also builds a
 * fallback display name when no nickname is stored. Remote work such as delete, bind, unbind,
 * upload, status report and firmware check runs through ResultCallback objects, whose answers are
 * forwarded to the caller's ThrowingBiConsumer or ThrowingConsumer. The batch operations walk a
 * device list one entry at a time and start the next request only from the previous one's success
 * callback, so requests never overlap. One shared instance, obtained through getInstance, holds
 * the application context and the last channel passed to setDeviceChannel.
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
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.offline.AddUpdateDeviceService;
import com.mibetro.dashcam.offline.BindAccountCarService;
import com.mibetro.dashcam.offline.DeleteDeviceService;
import com.mibetro.dashcam.offline.ReportDeviceStatusService;
import com.mibetro.dashcam.offline.UnbindAccountCarService;
import com.mibetro.dashcam.ota.RomVersionCheckService;
import com.mibetro.dashcam.ui.activity.WebViewActivity;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.dashcam.ui.filter.DeviceInfoLoader;
import com.mibetro.dashcam.ui.fragment.DeviceDetailFragment;
import com.mibetro.dashcam.ui.view.DashCamSnapshotView;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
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

public class MaiHisiDashCam2 extends IPlatformPlugin {
    private static final String TAG = "MaiHisiDashCam2";

    private Context mContext;

    private static MaiHisiDashCam2 sInstance;
    /**
     * Channel from the most recent setDeviceChannel call; it stays null until that method runs and
     * is read back through getChannel.
     */
    private Long mChannel;

    /**
     * Creates the shared instance lazily on the first call; later calls ignore their context
     * argument and return the same object.
     */
    public static MaiHisiDashCam2 getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiHisiDashCam2(context);
        }
        return sInstance;
    }

    private MaiHisiDashCam2(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // whichever activity or service first requested it.
        mContext = context.getApplicationContext();
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public String getPluginName() {
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_hisi2_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_hisi2_device_small_icon;
    }

    @Override
    public String getPlugin() {
        return "MAIHisiDashCam2";
    }

    @Override
    public List<DeviceType> supportList() {
        // Builds a fresh one-element list on each call, so a caller that modifies the result does
        // not change what later calls return.
        List<DeviceType> list = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(26001);
        deviceType.setType(26);
        list.add(deviceType);
        return list;
    }

    @Override
    public void addDevice(Context context) {
        Bundle bundle = new Bundle();
        // The bind flow starts at StepOneActivity, which receives this plugin's identifier under
        // the "plugin" key.
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // Returns null when the database has no row for the id, because convertDevice maps a null
        // row to null.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Only rows stored under this plugin's identifier are listed, and the loop keeps the order
        // in which the database returns them.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        List<PlatformDevice> res = new ArrayList<>();
        for (DBDevice d : dbDevices) {
            res.add(convertDevice(d));
        }
        return res;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        // Same conversion as getDevices, applied to the rows that getLocalDevices returns for this
        // plugin.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        List<PlatformDevice> res = new ArrayList<>();
        for (DBDevice d : dbDevices) {
            res.add(convertDevice(d));
        }
        return res;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        // There are three outcomes: with no local row the delete is reported as successful without
        // contacting the server; a row flagged as local data is removed from the database at once;
        // any other row is deleted on the server first and is removed locally only inside
        // onSuccess.
        final DBDevice localDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (localDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // getLocalData returns a Boolean that may be null, so the null check comes first to avoid
        // an unboxing NullPointerException; null is handled like false.
        if (localDevice.getLocalData() != null && localDevice.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(localDevice.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DeleteDeviceService deleteDeviceService = new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // The local row is removed whenever the service reports success, and the service's
                // Boolean is passed straight on to the caller.
                DeviceDatabase.getInstance(mContext).deleteDevice(localDevice.getDeviceId());
                try {
                    callback.accept(data, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    // On failure the local row is kept, so a later call can retry the server
                    // delete.
                    callback.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deleteDeviceService.deleteDevice(localDevice);
    }

    @Override
    public void deleteDevices() {
        // Removes only this plugin's rows from the local database; no server request is made.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String deviceJsonStr, PlatformDevice existedDevice) {
        // The parsed record, the existing platform device and this plugin's identifier go to
        // saveAndPruneDevices, and whatever it returns is converted back, with null staying null.
        DBDevice device = JSON.parseObject(deviceJsonStr, DBDevice.class);
        return convertDevice(DeviceDatabase.getInstance(mContext).saveAndPruneDevices(device, existedDevice, getPlugin()));
    }

    @Override
    public PlatformDevice updateDevice(String deviceJsonStr) {
        DBDevice device = JSON.parseObject(deviceJsonStr, DBDevice.class);
        // When parsing yields null, nothing is saved and null is returned.
        if (device != null) {
            return convertDevice(DeviceDatabase.getInstance(mContext).saveDevice(device));
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // getDeviceChannel, getDeviceModule and getDeviceType all read the stored row and return
        // null when the device has no local row, instead of falling back to values on the
        // PlatformDevice.
        DBDevice localDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (localDevice != null) {
            return localDevice.getChannel();
        }
        return null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDevice localDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (localDevice != null) {
            return localDevice.getModule();
        }
        return null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDevice localDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (localDevice != null) {
            return localDevice.getType();
        }
        return null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        // The firmware version comes from the separate DBDeviceInfo record rather than the
        // DBDevice row, so a device without an info record reports null.
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            return deviceInfo.getFWversion();
        }
        return null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, final PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        // When the local record is missing, the id carried by the device itself is used.
        DBDevice localDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = localDevice != null ? localDevice.getDeviceId() : device.getDeviceId();
        UnbindAccountCarService unbindAccountCarService = new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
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
        });
        // The outcome reaches the caller only through callback: any onSuccess is reported as true,
        // and onError passes on the server message.
        unbindAccountCarService.unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(final long accountCarId, final PlatformDevice device, int channel, final ThrowingBiConsumer<Boolean, String> callback) {
        // A missing local record falls back to the device's own id, as in debindDeviceAccountCar.
        DBDevice localDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = localDevice != null ? localDevice.getDeviceId() : device.getDeviceId();
        BindAccountCarService bindAccountCarService = new BindAccountCarService(mContext, new ResultCallback<Boolean>() {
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
        });
        bindAccountCarService.bindAccountCar(deviceId, accountCarId, channel);
        // Returns true as soon as the request has been issued; whether binding worked is reported
        // later through callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // The user-guide URL is read from the configuration held by PluginConfigLoader, which
        // parseConfig fills from its XML stream; the plugin name becomes the page's initial title.
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70maiHisi2ParamList.h5UserGuide);
        bundle.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inStream) throws XmlPullParserException, IOException {
        // Parse and I/O failures from the loader propagate to the caller, as the throws clause
        // declares.
        PluginConfigLoader.getInstance(mContext).applyConfig(inStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater layoutInflater) {
        // Inflated without a parent, so no container layout params are applied; the cast requires
        // the layout's root view to be a DashCamSnapshotView, otherwise a ClassCastException is
        // thrown.
        return (DashCamSnapshotView) layoutInflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice device) {
        return new DeviceInfoLoader(context, listener, device);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle arguments = new Bundle();
        // The device reaches the fragment as a Parcelable argument under the "device" key, which
        // Android keeps when it re-creates the fragment, unlike a constructor parameter.
        arguments.putParcelable("device", device);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> resultCallback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Starts the sequential check at index 0 over every stored device of this plugin; an empty
        // list reports true at once.
        checkDeviceOta(devices, 0, resultCallback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            DBDeviceOtaInfo dbDeviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            // An update is flagged only when the info record exists, the OTA record exists and is
            // marked new, and isVersionLess says the installed firmware is below the offered
            // version.
            return (dbDeviceOtaInfo != null && dbDeviceOtaInfo.getNewVersion()
                    && CommonUtils.isVersionLess(deviceInfo.getFWversion(), dbDeviceOtaInfo.getVersion()));
        }
        return false;
    }

    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        // Returns false without calling callback when there is nothing to upload; true means the
        // chain has started and callback will receive its final result.
        if (devices != null && devices.size() > 0) {
            reportOfflineLocalDevice(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Every stored device of this plugin enters the chain, including those without an info
        // record, which the chain later skips.
        if (devices != null && devices.size() > 0) {
            reportOfflineDeviceStatus(0, devices, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean isConnected = false;
        // The SSID is read only while Wi-Fi is connected; a contains match still works when
        // getSSID returns the name wrapped in quotes.
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            String wifiId = wifiInfo.getSSID();
            isConnected = !TextUtils.isEmpty(wifiId) && wifiId.contains("70mai_d05_");
        }
        if (isConnected) {
            // The process is unbound from the network before the Wi-Fi link is dropped, and the
            // regular expression matches any SSID containing the same text that was checked above.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*70mai_d05_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType deviceType, Long channel) {
        // Each call overwrites the single stored channel, whatever deviceType is passed.
        mChannel = channel;
    }

    /**
     * Uploads local-only devices one at a time, and each step calls the next from its callback;
     * with three devices the calls run for index 0, 1 and 2, and the call for index 3 ends the
     * chain by reporting true.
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
        final DBDevice device = devices.get(index);
        AddUpdateDeviceService addUpdateDeviceService = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice data) {
                // The record returned by the server replaces the stored one before the next device
                // is sent.
                DeviceDatabase.getInstance(mContext).saveDevice(data);
                reportOfflineLocalDevice(index + 1, devices, callback);
            }

            @Override
            public void onError(int code, String msg) {
                // Error code 502002 does not stop the chain: the local row is deleted and the next
                // device is sent. Any other code stops the chain and reports false with the server
                // message, and the remaining devices are not sent.
                if (code == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
                    reportOfflineLocalDevice(index + 1, devices, callback);
                } else {
                    try {
                        callback.accept(false, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        addUpdateDeviceService.addOrUpdateDevice(device);
    }

    /**
     * Reports status only for devices that have a DBDeviceInfo record, sent as the record's JSON
     * text; devices without one are skipped and the chain moves to the next index.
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
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            ReportDeviceStatusService deviceStatusService = new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    // The next status request starts only after this one succeeds, so the requests
                    // are never in flight at the same time.
                    reportOfflineDeviceStatus(index + 1, devices, callback);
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
            deviceStatusService.reportStatus(device, JSON.toJSONString(deviceInfo));
        } else {
            // A skip recurses synchronously, so each consecutive device without an info record
            // adds one stack frame before the next asynchronous request or the end of the chain.
            reportOfflineDeviceStatus(index + 1, devices, callback);
        }
    }

    public PlatformDevice convertDevice(DBDevice dbDevice) {
        // A null row maps to null, which lets getDevice pass a failed lookup through unchanged.
        if (dbDevice == null) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(dbDevice.getDeviceId());
        if (!TextUtils.isEmpty(dbDevice.getNickName())) {
            device.setName(dbDevice.getNickName());
        } else {
            String deviceId = dbDevice.getDeviceId();
            // The fallback name takes the characters fifth and fourth from the end, skips the
            // third from the end, and appends the last two: for id "ABCDEFGH" this gives "DE" plus
            // "GH", so the name is the plugin name followed by "-DEGH". An id shorter than five
            // characters makes substring throw.
            String shortName = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) + deviceId.substring(deviceId.length() - 2);
            device.setName(getPluginName() + "-" + shortName);
        }
        // Only identity, binding and plugin fields are copied; channel, module and type stay in
        // the database and are read through getDeviceChannel, getDeviceModule and getDeviceType.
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
    public int getOrderIndex() {
        return 3;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // Names devices the same way convertDevice does: the stored nickname if there is one,
        // otherwise the plugin name plus the same four-character suffix, which is built even when
        // no row exists for the id. A null or empty id gives the plugin name alone.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (dbDevice != null && !TextUtils.isEmpty(dbDevice.getNickName())) {
                return dbDevice.getNickName();
            } else {
                String shortName = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3) + deviceId.substring(deviceId.length() - 2);
                return getPluginName() + "-" + shortName;
            }
        } else {
            return getPluginName();
        }
    }

    /**
     * Asks the server about a newer ROM for each device in turn; onSuccess moves to the next
     * index, and the first onError reports false, leaving the remaining devices unchecked.
     */
    private void checkDeviceOta(final List<DBDevice> devices, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= devices.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ;
        }
        DBDevice device = devices.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        String version = null;
        if (deviceInfo != null) {
            // A device with no info record or an empty firmware string is queried with the fixed
            // fallback version string instead.
            version = !TextUtils.isEmpty(deviceInfo.getFWversion()) ? deviceInfo.getFWversion() : "0.0.1";
        } else {
            version = "0.0.1";
        }
        RomVersionCheckService romVersionCheckService = new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo data) {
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
        // Channel, type and module come from the stored DBDevice row, together with the chosen
        // version string; the last argument is a fixed constant.
        romVersionCheckService.checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), version, "a");
    }

}

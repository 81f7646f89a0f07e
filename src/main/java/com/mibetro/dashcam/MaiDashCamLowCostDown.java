/*
 * Adapts one dash-cam device family to the platform's plugin interface, with a single instance
 * holding the application context and the last channel handed in through setDeviceChannel. Device
 * records come from the local DeviceDatabase and are turned into PlatformDevice objects by
 * convertDevice, which also derives a default display name from the device id. Server work such as
 * deleting, binding, reporting offline devices and status, and OTA checks goes through service
 * objects whose ResultCallback results are passed on to the caller's callback. Batch operations
 * walk a device list one at a time: each asynchronous success starts the next index, and the first
 * error ends the walk.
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
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class MaiDashCamLowCostDown extends IPlatformPlugin {
    private static final String TAG = "MaiDashCamLowCostDown";
    /**
     * Created on the first getInstance call and reused after that, so every later caller shares
     * the context captured then.
     */
    private static MaiDashCamLowCostDown sInstance;

    /**
     * Holds the application context, not the caller's, so the singleton does not keep an Activity
     * alive.
     */
    private Context mContext;
    /**
     * Stays null until setDeviceChannel runs; getChannel returns whatever was stored last.
     */
    private Long mChannel;

    public static MaiDashCamLowCostDown getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiDashCamLowCostDown(context);
        }
        return sInstance;
    }

    private MaiDashCamLowCostDown(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String getPluginName() {
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public String getPlugin() {
        return "MaiDashCamLowCostDown";
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_ic_mailowcost_simple_device_icon;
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
    public List<DeviceType> supportList() {
        // Builds a new one-element list on each call, so callers may modify it without affecting
        // later results.
        List<DeviceType> supportTypes = new ArrayList<>();
        DeviceType d = new DeviceType();
        d.setModule(29001);
        d.setType(29);
        supportTypes.add(d);
        return supportTypes;
    }

    @Override
    public void addDevice(Context context) {
        Bundle extras = new Bundle();
        extras.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, extras);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // A missing row makes the database return null, which convertDevice passes through as
        // null.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Only rows stored under this plugin's name are listed; each one goes through
        // convertDevice, so they are all named by the same rules.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        List<PlatformDevice> platformDevices = new ArrayList<>();
        for (DBDevice d : dbDevices) {
            platformDevices.add(convertDevice(d));
        }
        return platformDevices;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        // Limited to rows the database marks as local for this plugin, which
        // reportOfflineLocalDevice later uploads.
        List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        List<PlatformDevice> platformDevices = new ArrayList<>();
        for (DBDevice d : dbDevices) {
            platformDevices.add(convertDevice(d));
        }
        return platformDevices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        final DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // A device the database no longer has counts as deleted, so the callback gets success
        // without any server call.
        if (dbDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Local-only rows are removed only from the database; the Boolean check also guards
        // against a null flag before unboxing.
        if (dbDevice.getLocalData() != null && dbDevice.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                // The local row is removed only after the server reports success; the callback
                // receives the service's Boolean result together with the delete_fail string.
                DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                try {
                    callback.accept(result,
                            mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onError(int code, String message) {
                try {
                    // On a server error the local row is kept, so the device still appears in
                    // getDevices.
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).deleteDevice(dbDevice);
    }

    @Override
    public void deleteDevices() {
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String deviceId, PlatformDevice d) {
        // The first argument is parsed as JSON into a DBDevice, then saveAndPruneDevices stores it
        // for this plugin together with the PlatformDevice.
        DBDevice device = JSON.parseObject(deviceId, DBDevice.class);
        return convertDevice(DeviceDatabase.getInstance(mContext).saveAndPruneDevices(device, d, getPlugin()));
    }

    @Override
    public PlatformDevice updateDevice(String tag) {
        DBDevice device = JSON.parseObject(tag, DBDevice.class);
        // JSON that parses to null is not saved and produces a null result.
        if (device != null) {
            return convertDevice(DeviceDatabase.getInstance(mContext).saveDevice(device));
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        DBDevice d = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        return d != null ? d.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDevice d = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        return d != null ? d.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDevice d = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        return d != null ? d.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        return deviceInfo != null ? deviceInfo.getFWversion() : null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        // Uses the stored id when the database has the device and otherwise falls back to the id
        // on the PlatformDevice, so unbinding still goes ahead for devices with no local row.
        String deviceId = dbDevice != null ? dbDevice.getDeviceId() : device.getDeviceId();
        new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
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
        }).unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice device, int type, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice d = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = d != null ? d.getDeviceId() : device.getDeviceId();
        new BindAccountCarService(mContext, new ResultCallback<Boolean>() {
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
        }).bindAccountCar(deviceId, accountCarId, type);
        // Returns true as soon as the request has been sent; whether binding worked is only
        // reported later through the callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle extras = new Bundle();
        extras.putString("url",
                PluginConfigLoader.getInstance(mContext).getConfigs()._70maiLowCostDownParamList.h5UserGuide);
        extras.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, extras);
    }

    @Override
    public void clearCache(Context context) {
        // Records this plugin's name through DashCamUtils.setLastDeviceId rather than deleting any
        // stored device data.
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context mContext, LayoutInflater mInflater) {
        // Inflates without a parent view, and the cast assumes the layout's root is a
        // DashCamSnapshotView.
        return (DashCamSnapshotView) mInflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context applicationContext, DeviceSnapshotListener snapshotView, PlatformDevice d) {
        return new DeviceInfoLoader(applicationContext, snapshotView, d);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment df = new DeviceDetailFragment();
        Bundle args = new Bundle();
        // DeviceDetailFragment reads the device back from its arguments under the "device" key.
        args.putParcelable("device", device);
        df.setArguments(args);
        return df;
    }

    @Override
    public void checkDeviceOta(final ThrowingConsumer<Boolean> callback) {
        final List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // Starts the sequential check at index 0; with no devices the callback gets true at once.
        checkDeviceOta(dbDevices, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        boolean res = false;
        if (deviceInfo != null) {
            DBDeviceOtaInfo deviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
            // True only when the stored OTA info exists, is flagged as new, and the installed
            // firmware version compares lower than the offered one; devices without stored info
            // always give false.
            res = deviceOtaInfo != null && deviceOtaInfo.getNewVersion() && CommonUtils.isVersionLess(deviceInfo.getFWversion(), deviceOtaInfo.getVersion());
        }
        return res;
    }

    @Override
    public boolean reportOfflineLocalDevice(final ThrowingBiConsumer<Boolean, String> callback) {
        final List<DBDevice> localDevices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        // Returns true when an upload has started and false when there is nothing to upload; the
        // outcome of the upload itself reaches the caller only through the callback.
        if (localDevices != null && localDevices.size() > 0) {
            reportOfflineLocalDevice(0, localDevices, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(final ThrowingBiConsumer<Boolean, String> callback) {
        final List<DBDevice> dbDevices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        // A null or empty list ends here with false and no callback, unlike the private walk,
        // which does call back.
        if (dbDevices == null || dbDevices.size() == 0) {
            return false;
        }
        reportOfflineDeviceStatus(0, dbDevices, callback);
        return true;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean result = false;
        // Acts only while Wi-Fi is connected and the current SSID contains the fixed marker; any
        // other network is left alone.
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            result = !TextUtils.isEmpty(ssid) && ssid.contains("70mai_d08_");
        }
        if (result) {
            // The process is unbound from the network before Wi-Fi is dropped, and the regex
            // matches any SSID that contains the same marker.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*70mai_d08_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType type, Long channel) {
        // The DeviceType is ignored; only the channel is kept, and each call replaces the previous
        // value.
        mChannel = channel;
    }

    /**
     * Uploads local devices one after another: each success saves the record returned by the
     * server in place of the local one and moves to the next index, and once the index passes the
     * end the callback gets true.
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
        new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice result) {
                DeviceDatabase.getInstance(mContext).saveDevice(result);
                reportOfflineLocalDevice(index + 1, devices, callback);
            }

            @Override
            public void onError(int code, String message) {
                // Error code 502002 deletes the local row and goes on to the next device; any
                // other error stops the walk and passes the message on, leaving later devices
                // unsent.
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

        }).addOrUpdateDevice(dbDevice);
    }

    /**
     * Reports status for each device in turn; devices without stored info are skipped, and the
     * walk stops at the first error.
     */
    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> dbDevices,
                                           final ThrowingBiConsumer<Boolean, String> callback) {
        int progressIndex = index;
        if (progressIndex >= dbDevices.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final DBDevice dbDevice = dbDevices.get(progressIndex);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(dbDevice.getDeviceId());
        // The stored device info is sent as a JSON string; for example, with three devices where
        // only the second has no info, reports go out for indices 0 and 2 before the callback gets
        // true.
        if (deviceInfo != null) {
            new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    reportOfflineDeviceStatus(index + 1, dbDevices, callback);
                }

                @Override
                public void onError(int code, String message) {
                    try {
                        callback.accept(false, message);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }).reportStatus(dbDevice, JSON.toJSONString(deviceInfo));
        } else {
            reportOfflineDeviceStatus(index + 1, dbDevices, callback);
        }
    }

    /**
     * Checks each device for new firmware one at a time; success moves on to the next index and
     * the first error sends false, so later devices in the list are not checked.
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
        final DBDevice device = devices.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        // Uses the stored firmware version, or the fixed "0.0.1" when there is no info or the
        // version is empty, as the version to compare on the server.
        String different = deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFWversion()) ? deviceInfo.getFWversion() : "0.0.1";
        new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {

            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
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
        }).checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), different,
                "a");
    }

    /**
     * Returns null for a null record; otherwise it copies the id, account car, plugin and bind
     * fields, and uses the nickname as the name when one is set.
     */
    public PlatformDevice convertDevice(DBDevice d) {
        if (d == null) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(d.getDeviceId());
        if (!TextUtils.isEmpty(d.getNickName())) {
            device.setName(d.getNickName());
        } else {
            String deviceId = d.getDeviceId();
            // The default name joins the two characters that sit five and four places from the end
            // with the last two, skipping the third-last; for example "ABCDEFGH12345" gives "1245"
            // and the name "<plugin name>-1245". Ids shorter than five characters make substring
            // throw.
            String id = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                    + deviceId.substring(deviceId.length() - 2);
            device.setName(getPluginName() + "-" + id);
        }
        device.setAccountCarId(d.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(d.getBindTime());
        device.setBindAblity(d.getBindAblity());
        device.setBindAblityName(d.getBindAblityName());
        device.setBindType(d.getBindType());
        return device;
    }

    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice d = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (d != null && !TextUtils.isEmpty(d.getNickName())) {
                return d.getNickName();
            }
            // Uses the same suffix rule as convertDevice, so a device with no nickname gets the
            // same name here as in the device list, and an empty id gives just the plugin name.
            String id = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                    + deviceId.substring(deviceId.length() - 2);
            return getPluginName() + "-" + id;
        }
        return getPluginName();
    }
}

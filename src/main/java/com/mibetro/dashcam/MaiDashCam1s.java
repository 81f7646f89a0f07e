/*
 * Adapts one dashcam model to the host app's platform plugin interface, keeping one process-wide
 * instance that works from the application context. Device records come from DeviceDatabase and
 * are turned into PlatformDevice objects by convertDevice, which also makes a fallback display
 * name from the device id. Server work (delete, bind, unbind, offline upload, status report,
 * firmware check) goes through per-call service objects whose ResultCallback answers are passed on
 * to the caller's ThrowingBiConsumer or ThrowingConsumer. The batch operations walk a device list
 * one entry at a time, and each step starts the next only from the previous step's success
 * callback, so at most one request of a batch is in flight at once.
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
import com.mibetro.dashcam.ui.activity.WebViewActivity;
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

public class MaiDashCam1s extends IPlatformPlugin {
    private static final String TAG = "MaiDashCam1s";
    /**
     * Lazily created singleton; getInstance keeps the instance built on its first call, so the
     * context given to later calls is ignored.
     */
    private static MaiDashCam1s sInstance;
    /**
     * Application context, so the singleton does not hold on to an Activity passed to getInstance.
     */
    private Context mContext;

    /**
     * Written by setDeviceChannel and read back by getChannel; it is a single value on the
     * singleton, so the last call wins for every device.
     */
    private Long mChannel;

    public static MaiDashCam1s getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiDashCam1s(context);
        }
        return sInstance;
    }

    /**
     * Stores only the application context of the given context.
     */
    private MaiDashCam1s(Context context) {
        mContext = context.getApplicationContext();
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
        return R.mipmap.dc_mai1s_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_mai_device_small_icon;
    }


    @Override
    public int getOrderIndex() {
        return 3;
    }

    @Override
    public String getPlugin() {
        return "MAIDashCam1s";
    }

    @Override
    public List<DeviceType> supportList() {
        List<DeviceType> res = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(27001);
        deviceType.setType(27);
        res.add(deviceType);
        return res;
    }


    @Override
    public void addDevice(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());

        List<PlatformDevice> res = new ArrayList<>();
        for (DBDevice device : devices) {
            res.add(convertDevice(device));
        }
        return res;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        List<DBDevice> devices = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());

        List<PlatformDevice> res = new ArrayList<>();
        for (DBDevice device : devices) {
            res.add(convertDevice(device));
        }
        return res;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // getLocalData is a Boolean object, so the null check keeps unboxing from throwing when
        // the flag was never set.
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
                // Local deletion happens only here, so a failed server delete leaves the row in
                // place for a later retry.
                DeviceDatabase.getInstance(mContext).deleteDevice(dbDevice.getDeviceId());
                try {
                    callback.accept(result, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    callback.accept(false, errorMsg);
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
    public PlatformDevice updateDevice(String jsonDevice, PlatformDevice notModifyDevice) {
        DBDevice dBDevice = JSON.parseObject(jsonDevice, DBDevice.class);
        dBDevice = DeviceDatabase.getInstance(mContext).saveAndPruneDevices(dBDevice, notModifyDevice, getPlugin());
        return convertDevice(dBDevice);
    }

    @Override
    public PlatformDevice updateDevice(String jsonDevice) {
        DBDevice dBDevice = JSON.parseObject(jsonDevice, DBDevice.class);
        if (dBDevice != null) {
            dBDevice = DeviceDatabase.getInstance(mContext).saveDevice(dBDevice);
            return convertDevice(dBDevice);
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        DBDevice dBDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dBDevice != null) {
            return dBDevice.getChannel();
        }
        return null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDevice dBDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dBDevice != null) {
            return dBDevice.getModule();
        }
        return null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDevice dBDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dBDevice != null) {
            return dBDevice.getType();
        }
        return null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        DBDeviceInfo dBDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (dBDeviceInfo != null) {
            return dBDeviceInfo.getFWversion();
        }
        return null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dBDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dBDevice != null ? dBDevice.getDeviceId() : device.getDeviceId();
        UnbindAccountCarService unbindAccountCarService = new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    callback.accept(false, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        unbindAccountCarService.unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice device, int bindMode, ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice dBDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        String deviceId = dBDevice != null ? dBDevice.getDeviceId() : device.getDeviceId();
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
            public void onError(int errorCode, String errorMsg) {
                try {
                    callback.accept(false, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        bindAccountCarService.bindAccountCar(deviceId, accountCarId, bindMode);
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // The guide URL comes from the configuration that parseConfig loaded into
        // PluginConfigLoader, read fresh on each call.
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70mai1sParamList.h5UserGuide);
        bundle.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }


    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        return (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener deviceSnapshotListener, PlatformDevice device) {
        return new DeviceInfoLoader(context, deviceSnapshotListener, device);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 检查设备新固件
     */
    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        // Checks every stored device of this plugin in list order; an empty list makes the
        // callback receive true at once.
        List<DBDevice> DBDevice = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        checkDeviceOta(DBDevice, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceInfo dBDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (dBDeviceInfo == null) {
            return false;
        }
        DBDeviceOtaInfo otaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
        boolean hasNewVersion = otaInfo != null && otaInfo.getNewVersion();
        if (hasNewVersion) {
            return CommonUtils.isVersionLess(dBDeviceInfo.getFWversion(), otaInfo.getVersion());
        }
        return false;
    }

    /**
     * 上报离线信息
     */
    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> DBDevice = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        if (DBDevice != null && DBDevice.size() > 0) {
            reportOfflineLocalDevice(0, DBDevice, callback);
            return true;
        }
        return false;
    }

    /**
     * 上报离线设备状态
     */
    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        List<DBDevice> DBDevice = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        if (DBDevice != null && DBDevice.size() > 0) {
            reportOfflineDeviceStatus(0, DBDevice, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Works only when Wi-Fi is connected and the current SSID contains the "70mai_d06_"
        // marker; contains is used because Android often returns the SSID wrapped in quotes.
        boolean connected = false;
        if (CommonUtils.isWifiConnected(mContext)) {
            // "wifi" is the value of Context.WIFI_SERVICE.
            WifiManager wifiManager = (WifiManager) mContext.getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String currentSSID = wifiInfo.getSSID();
            connected = !TextUtils.isEmpty(currentSSID) && currentSSID.contains("70mai_d06_");
        }
        if (connected) {
            // The process is unbound from the network before the disconnect, so later traffic is
            // not held to the network that is about to drop.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*70mai_d06_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType device, Long channel) {
        mChannel = channel;
    }

    /**
     * Recursive step of the offline upload: index past the end reports success; otherwise one
     * device is sent and the next index starts only from this callback, so uploads run strictly
     * one after another.
     */
    private void reportOfflineLocalDevice(final int index, final List<DBDevice> DBDevice, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= DBDevice.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDevice device = DBDevice.get(index);
        AddUpdateDeviceService addDeviceService = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice result) {
                // Saves the record the server returned, replacing the local one, before moving on.
                DeviceDatabase.getInstance(mContext).saveDevice(result);
                reportOfflineLocalDevice(index + 1, DBDevice, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Error code 502002 is handled like a completed entry: the local row is removed
                // and the chain goes on; any other error stops the chain and reports false with
                // the server message.
                if (errorCode == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
                    reportOfflineLocalDevice(index + 1, DBDevice, callback);
                } else {
                    try {
                        callback.accept(false, errorMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        addDeviceService.addOrUpdateDevice(device);
    }

    /**
     * Same one-at-a-time chain as the upload, sending each device's stored DBDeviceInfo as JSON.
     * Devices without stored info are skipped, and the first server error ends the chain with
     * false.
     */
    private void reportOfflineDeviceStatus(final int index, final List<DBDevice> DBDevice, final ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= DBDevice.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDevice device = DBDevice.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (deviceInfo != null) {
            ReportDeviceStatusService reportDeviceStatusService = new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    reportOfflineDeviceStatus(index + 1, DBDevice, callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    try {
                        callback.accept(false, errorMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            reportDeviceStatusService.reportStatus(device, JSON.toJSONString(deviceInfo));
        } else {
            // Skipping calls the next step directly rather than from a callback, so a run of
            // devices without info is walked synchronously.
            reportOfflineDeviceStatus(index + 1, DBDevice, callback);
        }
    }

    /**
     * Firmware-check step over the list; a success result is not used here and only moves to the
     * next device, while the first error reports false and stops.
     */
    private void checkDeviceOta(final List<DBDevice> DBDevice, final int index, final ThrowingConsumer<Boolean> callback) {
        if (index >= DBDevice.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDevice device = DBDevice.get(index);
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        // A device with no stored firmware info or an empty version is checked as if it ran
        // "0.0.1".
        String fwVersion = (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFWversion())) ? deviceInfo.getFWversion() : "0.0.1";
        RomVersionCheckService romVersionCheckService = new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo result) {
                checkDeviceOta(DBDevice, index + 1, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        romVersionCheckService.checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), fwVersion, "a");
    }

    /**
     * Maps a database row to the platform model, returning null for a null row. Without a nickname
     * the name is the plugin name plus four id characters: the fourth- and fifth-last and the last
     * two. Example: id "abcdef123456" gives substring(7, 9) "23" plus substring(10) "56", so the
     * name is "<plugin name>-2356". Ids shorter than five characters make substring throw.
     */
    public PlatformDevice convertDevice(DBDevice dBDevice) {
        if (dBDevice == null) {
            return null;
        }
        PlatformDevice res = new PlatformDevice();
        res.setDeviceId(dBDevice.getDeviceId());
        if (!TextUtils.isEmpty(dBDevice.getNickName())) {
            res.setName(dBDevice.getNickName());
        } else {
            String deviceId = dBDevice.getDeviceId();
            String substring = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                    + deviceId.substring(deviceId.length() - 2);
            res.setName(getPluginName() + "-" + substring);
        }
        res.setAccountCarId(dBDevice.getAccountCarId());
        res.setPlugin(getPlugin());
        res.setBindTime(dBDevice.getBindTime());
        res.setBindAblity(dBDevice.getBindAblity());
        res.setBindAblityName(dBDevice.getBindAblityName());
        res.setBindType(dBDevice.getBindType());
        return res;
    }

    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (device != null && !TextUtils.isEmpty(device.getNickName())) {
                return device.getNickName();
            }
            String substring = deviceId.substring(deviceId.length() - 5, deviceId.length() - 3)
                    + deviceId.substring(deviceId.length() - 2);
            return getPluginName() + "-" + substring;
        }
        return getPluginName();
    }
}

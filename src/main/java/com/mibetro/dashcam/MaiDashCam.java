/*
 * Exposes one dash-cam device family to the host platform by implementing IPlatformPlugin. It
 * supplies its identity and icons, turns DeviceDatabase records into PlatformDevice objects, and
 * hands server work to service classes whose ResultCallback results are passed on to the caller's
 * consumer. Deleting, binding and unbinding each make a single service request. Uploading local
 * devices, reporting status and checking OTA instead walk a device list one item at a time: each
 * next request starts only from the previous success callback, and the first error ends the walk.
 * One lazily created instance holds the application context, plus a channel that only
 * setDeviceChannel writes.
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

/**
 * 行车记录仪插件
 */
public class MaiDashCam extends IPlatformPlugin {
    private static final String TAG = "MaiDashCam";
    /**
     * Lazily created single instance that getInstance returns; it keeps the application context
     * for as long as the process lives.
     */
    private static MaiDashCam sInstance;
    private Context mContext;
    //渠道
    private Long mChannel;

    /**
     * Only the first call's context is used to build the instance; later calls ignore their
     * argument and return the same object.
     */
    public static MaiDashCam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiDashCam(context);
        }
        return sInstance;
    }

    private MaiDashCam(Context context) {
        // Storing the application context rather than the caller's context keeps the long-lived
        // singleton from holding an Activity; every database and service call below uses it.
        mContext = context.getApplicationContext();
    }

    @Override
    public int getOrderIndex() {
        return 3;
    }

    @Override
    public String getPlugin() {
        // This key is the device-type filter for every DeviceDatabase list query, the "plugin"
        // extra for the binding flow, and the plugin tag set on each converted device.
        return "MAIDashCam";
    }

    @Override
    public String getPluginName() {
        // The display name is resolved by DashCamUtils from the plugin key; convertDevice and
        // getDeviceNameById also use it as the prefix of generated names.
        return DashCamUtils.getPluginName(mContext, getPlugin());
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.dc_mai_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.dc_mai_device_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        // A new single-entry list is built on each call, holding the one supported module/type
        // pair (8001, 8).
        List<DeviceType> supportList = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(8001);
        deviceType.setType(8);
        supportList.add(deviceType);
        return supportList;
    }

    @Override
    public void addDevice(Context context) {
        Bundle bundle = new Bundle();
        // The binding screen receives the plugin key, so the flow knows which plugin started it.
        bundle.putString("plugin", getPlugin());
        CommonUtils.startActivity(context, StepOneActivity.class, bundle);
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {

        // A missing record comes through as null, and convertDevice returns null for it, so the
        // caller gets null rather than an exception.
        return convertDevice(DeviceDatabase.getInstance(mContext).getDevice(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        // Only records stored under this plugin's key are returned, each passed through
        // convertDevice in database order.
        List<DBDevice> dbDeviceList = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());

        List<PlatformDevice> list = new ArrayList<>();
        for (DBDevice device : dbDeviceList) {

            list.add(convertDevice(device));
        }
        return list;
    }

    @Override
    public List<PlatformDevice> getOfflineLocalDevices() {
        // These are the records DeviceDatabase marks as local for this plugin, the same set that
        // reportOfflineLocalDevice uploads.
        List<DBDevice> dbDeviceList = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());

        List<PlatformDevice> list = new ArrayList<>();
        for (DBDevice device : dbDeviceList) {

            list.add(convertDevice(device));
        }
        return list;
    }

    @Override
    public void deleteDevice(PlatformDevice platformDevice, ThrowingBiConsumer<Boolean, String> callback) {
        // Deletion has three paths: no record, a local-only record, or a server-known record.
        DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(platformDevice.getDeviceId());
        // With no stored record there is nothing to remove, so success is reported without any
        // server request.
        if (device == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The flag is a nullable Boolean; null counts as not local. Local-only records are removed
        // from the database alone, without contacting the server.
        if (device.getLocalData() != null && device.getLocalData()) {
            DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Server-known devices are deleted remotely first. The local record is removed only in
        // onSuccess, so a failed request leaves it in place. The service's Boolean is forwarded as
        // the result. As elsewhere, exceptions thrown by the caller's consumer are caught and
        // printed, so they never reach the service callback.
        DeleteDeviceService deleteDeviceService = new DeleteDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
                try {
                    callback.accept(data, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deleteDeviceService.deleteDevice(device);
    }

    @Override
    public void deleteDevices() {
        // Removes every stored record under this plugin key from the database only; no server
        // request is made.
        DeviceDatabase.getInstance(mContext).deleteDevicesByType(getPlugin());
    }

    @Override
    public PlatformDevice updateDevice(String deviceInfo, PlatformDevice device) {
        // The JSON is parsed into a DBDevice, then saveAndPruneDevices gets the parsed record, the
        // caller's existing device and the plugin key; the record it returns is converted.
        DBDevice dbDevice = JSON.parseObject(deviceInfo, DBDevice.class);
        dbDevice = DeviceDatabase.getInstance(mContext).saveAndPruneDevices(dbDevice, device, getPlugin());

        return convertDevice(dbDevice);
    }

    @Override
    public PlatformDevice updateDevice(String deviceInfo) {
        // When parsing yields null, nothing is written and null is returned; otherwise the record
        // that saveDevice returns is converted.
        DBDevice dbDevice = JSON.parseObject(deviceInfo, DBDevice.class);
        if (dbDevice != null) {

            return convertDevice(DeviceDatabase.getInstance(mContext).saveDevice(dbDevice));
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // This lookup and the two like it below return null when no record exists for the device
        // id, rather than a default value.
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice == null) {
            return null;
        }
        return dbDevice.getChannel();
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice == null) {
            return null;
        }
        return dbDevice.getModule();
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(device.getDeviceId());
        if (dbDevice == null) {
            return null;
        }
        return dbDevice.getType();
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        // The firmware version comes from the separate device-info record, not from the device
        // record, so a device without stored info yields null.
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (dbDeviceInfo == null) {
            return null;
        }
        return dbDeviceInfo.getFWversion();
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice platformDevice, ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(platformDevice.getDeviceId());
        // Falls back to the caller's id when no record exists, so the unbind request is still sent
        // for devices unknown locally.
        String deviceId = device != null ? device.getDeviceId() : platformDevice.getDeviceId();
        new UnbindAccountCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // Success is reported as true whatever Boolean the service delivers.
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).unbindAccountCar(deviceId, accountCarId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice platformDevice, int platform, ThrowingBiConsumer<Boolean, String> callback) {
        DBDevice device = DeviceDatabase.getInstance(mContext).getDevice(platformDevice.getDeviceId());
        // Same id fallback as in unbinding: the bind request goes out even when the device has no
        // local record.
        String deviceId = device != null ? device.getDeviceId() : platformDevice.getDeviceId();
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
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).bindAccountCar(deviceId, accountCarId, platform);
        // Returns true as soon as the request is issued; the real outcome arrives only through the
        // callback.
        return true;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // The guide URL is read from the configuration that parseConfig feeds into
        // PluginConfigLoader. The page title is the plugin's display name.
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70maiParamList.h5UserGuide);
        bundle.putString("page_initial_title", getPluginName());
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        DashCamUtils.setLastDeviceId(context, getPlugin());
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        // The XML stream is applied to the shared PluginConfigLoader; parse and I/O exceptions
        // propagate to the caller.
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        // Inflated with no parent, so the layout root's layout params are not applied. The cast
        // requires the layout root to be a DashCamSnapshotView, otherwise a ClassCastException is
        // thrown.
        return (DashCamSnapshotView) inflater.inflate(R.layout.dc_item_snapshot_view, null);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener observer, PlatformDevice platformDevice) {
        // Each call builds a new DeviceInfoLoader for the given device and observer and returns it
        // as the observable.
        return new DeviceInfoLoader(context, observer, platformDevice);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice platformDevice) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The fragment receives the device as a Parcelable under the key "device".
        bundle.putParcelable("device", platformDevice);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        // Starts the sequential check at index 0; an empty list reaches the end check at once and
        // reports true.
        List<DBDevice> deviceList = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        checkDeviceOta(deviceList, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice platformDevice) {
        // An update counts as available only if the device has stored info, an OTA record exists
        // with its new-version flag set, and CommonUtils.isVersionLess finds the installed
        // firmware older than the offered version.
        DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(mContext).getDeviceInfo(platformDevice.getDeviceId());
        if (dbDeviceInfo == null) {
            return false;
        }
        DBDeviceOtaInfo dbDeviceOtaInfo = DeviceDatabase.getInstance(mContext).getDeviceOtaInfo(platformDevice.getDeviceId());
        return dbDeviceOtaInfo != null && dbDeviceOtaInfo.getNewVersion()
                && CommonUtils.isVersionLess(dbDeviceInfo.getFWversion(), dbDeviceOtaInfo.getVersion());
    }

    @Override
    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback) {
        // Returns true when an upload chain was started. When nothing is local it returns false
        // and the callback is never invoked, so callers must handle that case themselves.
        List<DBDevice> list = DeviceDatabase.getInstance(mContext).getLocalDevices(getPlugin());
        if (list != null && list.size() > 0) {
            reportOfflineLocalDevice(0, list, callback);
            return true;
        }
        return false;
    }

    @Override
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback) {
        // Same contract as the local upload: true means the status chain started, and false means
        // the callback will not fire.
        List<DBDevice> list = DeviceDatabase.getInstance(mContext).getDevicesByType(getPlugin());
        if (list != null && list.size() > 0) {
            reportOfflineDeviceStatus(0, list, callback);
            return true;
        }
        return false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean connect70Mai = false;
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // The SSID from WifiInfo is usually wrapped in quotes, so a substring test is used
            // instead of equality.
            if (!TextUtils.isEmpty(ssid) && ssid.contains("70mai_d01_")) {
                connect70Mai = true;
            }
        }
        if (connect70Mai) {
            // The process's network binding is released first, then Wi-Fi networks whose SSID
            // matches the same marker are disconnected.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*70mai_d01_.*"));
        }
    }

    @Override
    public void setDeviceChannel(DeviceType deviceType, Long channel) {
        // Stores the channel for getChannel; the deviceType argument is not consulted.
        mChannel = channel;
    }

    /**
     * Uploads local devices one at a time. Each call handles the entry at index and starts the
     * next from its success callback, so requests never overlap. Reaching the end of the list
     * reports true.
     */
    private void reportOfflineLocalDevice(int index, List<DBDevice> list, ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= list.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDevice device = list.get(index);

        AddUpdateDeviceService addUpdateDeviceService = new AddUpdateDeviceService(mContext, new ResultCallback<DBDevice>() {
            @Override
            public void onSuccess(DBDevice data) {
                // The server's copy of the device replaces the local record before moving on.
                DeviceDatabase.getInstance(mContext).saveDevice(data);
                reportOfflineLocalDevice(index + 1, list, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Error code 502002 drops the local record and continues with the next device. Any
                // other error ends the chain with false, leaving later devices untouched. Example
                // with three devices where device 1 fails with another code: device 0 is saved,
                // the callback gets false, and device 2 is never sent.
                if (errorCode == 502002) {
                    DeviceDatabase.getInstance(mContext).deleteDevice(device.getDeviceId());
                    reportOfflineLocalDevice(index + 1, list, callback);
                } else {
                    try {
                        callback.accept(false, errorMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        addUpdateDeviceService.addOrUpdateDevice(device);
    }

    /**
     * Walks all of the plugin's devices in order, sending each stored info record serialized as
     * JSON. A device without info is skipped by a direct synchronous call to the next index.
     */
    private void reportOfflineDeviceStatus(int index, List<DBDevice> list, ThrowingBiConsumer<Boolean, String> callback) {
        if (index >= list.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDevice device = list.get(index);
        DBDeviceInfo info = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        if (info != null) {
            ReportDeviceStatusService reportDeviceStatusService = new ReportDeviceStatusService(mContext, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    reportOfflineDeviceStatus(index + 1, list, callback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The first failed report ends the walk with false; the remaining devices are
                    // not reported.
                    try {
                        callback.accept(false, errorMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            reportDeviceStatusService.reportStatus(device, JSON.toJSONString(info));
        } else {
            reportOfflineDeviceStatus(index + 1, list, callback);
        }
    }


    /**
     * Sequential OTA check over the list, in the same pattern as the upload chains: success moves
     * to index + 1, error stops with false, and the end of the list reports true.
     */
    private void checkDeviceOta(List<DBDevice> list, int index, ThrowingConsumer<Boolean> callback) {
        if (index >= list.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDevice device = list.get(index);
        DBDeviceInfo info = DeviceDatabase.getInstance(mContext).getDeviceInfo(device.getDeviceId());
        // Falls back to "0.0.1" when the device has no info or an empty firmware version, so the
        // check can still run.
        String version = "0.0.1";
        if (info != null && !TextUtils.isEmpty(info.getFWversion())) {
            version = info.getFWversion();
        }
        RomVersionCheckService romVersionCheckService = new RomVersionCheckService(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo data) {
                // The returned OTA info is not used here; the callback only moves the chain on.
                checkDeviceOta(list, index + 1, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The request carries the device's stored channel, type, module and id, the chosen version
        // and the literal "a".
        romVersionCheckService.checkNewRom(device.getChannel(), device.getType(), device.getModule(), device.getDeviceId(), version, "a");
    }

    /**
     * Returns null for a null record. Otherwise it copies id, account car, bind time and bind
     * fields, and tags the result with this plugin key.
     */
    public PlatformDevice convertDevice(DBDevice item) {
        if (item == null) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(item.getDeviceId());

        if (!TextUtils.isEmpty(item.getNickName())) {
            device.setName(item.getNickName());
        } else {
            String sId = item.getDeviceId();
            // Without a nickname, the name uses four characters near the end of the id: the two at
            // length-5 and length-4, then the last two, skipping the one at length-3. For id
            // "ABCDEFGH" this gives "DE" + "GH", so the name is pluginName-DEGH. Ids must have at
            // least five characters.
            String name = sId.substring(sId.length() - 5, sId.length() - 3) + sId.substring(sId.length() - 2);
            device.setName(getPluginName() + "-" + name);
        }
        device.setAccountCarId(item.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(item.getBindTime());
        device.setBindAblity(item.getBindAblity());
        device.setBindAblityName(item.getBindAblityName());
        device.setBindType(item.getBindType());
        return device;
    }


    /**
     * Returns the channel last given to setDeviceChannel, or null if it was never set.
     */
    public Long getChannel() {
        return mChannel;
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceId) {
        // A stored nickname wins. Otherwise the same four-character suffix rule as in
        // convertDevice applies, even when no record exists. An empty or null id yields the plugin
        // name alone.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDevice dbDevice = DeviceDatabase.getInstance(mContext).getDevice(deviceId);
            if (dbDevice != null) {
                if (!TextUtils.isEmpty(dbDevice.getNickName())) {
                    return dbDevice.getNickName();
                }
            }

            String sId = deviceId;
            String name = sId.substring(sId.length() - 5, sId.length() - 3) + sId.substring(sId.length() - 2);
            return getPluginName() + "-" + name;
        }
        return getPluginName();
    }
}

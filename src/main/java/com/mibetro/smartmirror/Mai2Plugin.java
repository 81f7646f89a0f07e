/*
 * Connects one smart-mirror device model to the platform's plugin contract, as a single shared
 * instance built on the application context. Device queries read DBDeviceDetail records from
 * DeviceCacheManager, limited to the one type that supportList declares, and convertDevice turns
 * each record into the PlatformDevice the platform works with. Unbinding, binding, deletion and
 * firmware checks start a request object whose ResultCallback passes the outcome to the caller's
 * callback. Exceptions thrown by those callbacks are caught and printed rather than passed on. The
 * remaining overrides hand the platform this plugin's activities, fragment, snapshot view and
 * refresh task, or delegate to config and media helpers.
 */
package com.mibetro.smartmirror;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.smartmirror.accountcar.BindCarService;
import com.mibetro.smartmirror.accountcar.UnbindCarService;
import com.mibetro.smartmirror.service.api.DebindCarDeviceService;
import com.mibetro.smartmirror.ota.RomCheckRequest;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.ui.View.SmartMirrorSnapshotview;
import com.mibetro.smartmirror.ui.activity.AddDeviceActivity;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.ui.fragment.DeviceDetailFragment;
import com.mibetro.smartmirror.ui.helper.DeviceRefreshTask;
import com.mibetro.smartmirror.ui.helper.NotifyBodyParser;
import com.mibetro.smartmirror.ui.helper.QrCodeActionHandler;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class Mai2Plugin extends IPlatformPlugin {
    private static final String TAG = "Mai2Plugin";
    /**
     * Created on the first getInstance call; later calls return the same object and ignore the
     * context they pass.
     */
    private static Mai2Plugin sInstance;
    /**
     * Holds the application context rather than the caller's, so the shared instance does not keep
     * whichever Activity first asked for it.
     */
    private Context mContext;

    /**
     * Lazy creation with no locking, so callers are expected to use it from one thread.
     */
    public static Mai2Plugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Mai2Plugin(context);
        }
        return sInstance;
    }

    private Mai2Plugin(Context context) {
        this.mContext = context.getApplicationContext();
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

    @Override
    public String getPlugin() {
        return "70mai2SmartMirror";
    }

    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_70mai2_plugin_name);
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_ic_mai_young_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_ic_mj_device_small_icon;
    }

    /**
     * Builds a new one-element list on every call: module 14001, type 14. Cache queries and
     * notification matching both filter by this list.
     */
    @Override
    public List<DeviceType> supportList() {
        List<DeviceType> deviceTypes = new ArrayList<>();
        DeviceType type = new DeviceType();
        type.setModule(14001);
        type.setType(14);
        deviceTypes.add(type);
        return deviceTypes;
    }

    @Override
    public void addDevice(Context context) {
        context.startActivity(new Intent(context, AddDeviceActivity.class));
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
        return convertDevice(deviceDetail);
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> deviceTypes = supportList();
        // The cache is queried with the supported types as an array, so only records of this
        // plugin's model come back.
        List<DBDeviceDetail> dbDeviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        List<PlatformDevice> platformDevices = new ArrayList<>();

        for (DBDeviceDetail deviceDetail : dbDeviceDetails) {
            Logger.log(TAG, "getDevices " + deviceDetail.getDeviceID());
            platformDevices.add(convertDevice(deviceDetail));
        }
        return platformDevices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        DeviceCacheManager deviceCacheManager = DeviceCacheManager.getInstance(mContext);
        DBDeviceDetail deviceDetail = deviceCacheManager.getDeviceDetail(device.getDeviceId());
        // A device that is absent from the cache is reported as deleted straight away, with a null
        // message, and no remote request is sent.
        if (deviceDetail == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The service result decides the success flag. The device id and security code read from
        // the cached record are sent with the request.
        DebindCarDeviceService debindCarDeviceService = new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                try {
                    callback.accept(aBoolean, mContext.getString(R.string.delete_fail));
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
        debindCarDeviceService.debindCarDevice(deviceDetail.getDeviceID(), deviceDetail.getSecurityCode());
    }

    @Override
    public void deleteDevices() {
        DeviceCacheManager deviceCacheManager = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> deviceTypes = supportList();
        // Removes the cached records of the supported types from the local cache only. No server
        // request is made here, unlike deleteDevice.
        List<DBDeviceDetail> dbDeviceDetails = deviceCacheManager.loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        for (DBDeviceDetail deviceDetail : dbDeviceDetails) {
            deviceCacheManager.removeDevice(deviceDetail);
        }
    }

    @Override
    public PlatformDevice updateDevice(String res, PlatformDevice originalDevice) {
        // The JSON response is synced against the original device in the cache. If fastjson yields
        // null, no cache call is made and null is returned.
        DBDeviceDetail newDevice = JSON.parseObject(res, DBDeviceDetail.class);
        if (newDevice != null) {
            return convertDevice(DeviceCacheManager.getInstance(mContext).syncDeviceDetail(newDevice, originalDevice));
        } else {
            return null;
        }
    }

    @Override
    public PlatformDevice updateDevice(String res) {
        // With no original device, the parsed record goes to loadDeviceDetail instead of
        // syncDeviceDetail. A null parse still returns null.
        DBDeviceDetail newDevice = JSON.parseObject(res, DBDeviceDetail.class);
        if (newDevice != null) {
            return convertDevice(DeviceCacheManager.getInstance(mContext).loadDeviceDetail(newDevice));
        } else {
            return null;
        }
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // This getter and the three after it return null when the device id has no cached record,
        // so callers must handle a missing value.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        return deviceDetail != null ? deviceDetail.getSoftwareVersionNumber() : null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice platformDevice, ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing from the cache falls back to its own id.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : platformDevice.getDeviceId();
        UnbindCarService unbindCarService = new UnbindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean obj) {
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
        // The result of the server unbind is reported as a plain true, ignoring the Boolean the
        // service delivers. Errors pass their message through.
        unbindCarService.unbindCar(accountCarId, deviceId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice platformDevice, int bindStatus, ThrowingBiConsumer<Boolean, String> callback) {
        // The same fallback as in debindDeviceAccountCar. The return value is always true; the
        // bind result comes only through the callback.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : platformDevice.getDeviceId();
        BindCarService bindCarService = new BindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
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
        // The bind request is fired asynchronously, so the true returned next only means the
        // request was started.
        bindCarService.bindCar(accountCarId, bindStatus, deviceId);
        return true;
    }

    @Override
    public boolean handleQRCode(Context context, String res, ThrowingAction callback) {
        // Passes this plugin to the handler so that the QR code action can work on this plugin's
        // devices.
        return new QrCodeActionHandler(context).handleAction(this, res, callback);
    }

    @Override
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg notifyMsg) {
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(notifyMsg.getDeviceModule());
        deviceType.setType(notifyMsg.getDeviceType());
        // The check uses List.contains, so DeviceType.equals decides whether the message's module
        // and type match the supported entry. A message for any other device yields null, which
        // leaves it to other plugins.
        if (supportList().contains(deviceType)) {
            return NotifyBodyParser.parseHandler(notifyMsg, getPlugin());
        } else {
            return null;
        }
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        // The help page URL comes from the loaded plugin config. parseConfig must have populated
        // it, or the lookup finds no value.
        bundle.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70mai2ParamList.deviceHelpPage);
        bundle.putString("page_initial_title", context.getString(R.string.sm_h5_70mai_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        // Local media cleanup is delegated in full to MediaHelper, using the caller's context.
        MediaHelper.clearLocalData(context);
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        // Parser exceptions from the config stream propagate to the caller unchanged.
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater layoutInflater) {
        return new SmartMirrorSnapshotview(context, layoutInflater);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener deviceSnapshotListener, PlatformDevice platformDevice) {
        // A new refresh task is created per call. The listener receives snapshot updates for the
        // given device.
        return new DeviceRefreshTask(context, deviceSnapshotListener, platformDevice);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice platformDevice) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The fragment receives the device as a Parcelable argument under the key "device".
        bundle.putParcelable("device", platformDevice);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(final ThrowingConsumer<Boolean> callback) {
        List<DeviceType> deviceTypes = supportList();
        List<DBDeviceDetail> list = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));

        // Checking starts at index 0 and walks the cached devices one request at a time, through
        // the private overload.
        checkDeviceOta(list, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice platformDevice) {
        DBDeviceOtaInfo dbDeviceOtaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(platformDevice.getDeviceId());
        // A device with no stored OTA info counts as having no new version.
        return dbDeviceOtaInfo != null ? dbDeviceOtaInfo.getNewVersion() : false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Nothing happens unless Wi-Fi is connected. The SSID check then limits the disconnect to
        // networks whose name contains "MAIOS-".
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wifiManager = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // Only drop the connection when the phone is on the device's own hotspot
            boolean isMai = (!TextUtils.isEmpty(ssid)) && ssid.contains("MAIOS-");
            if (isMai) {
                CommonUtils.unbindProcessFromNetwork(mContext);
                // The process's network binding is released before the Wi-Fi network is dropped.
                // The pattern matches any SSID containing "MAIOS-", quoted or not.
                CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MAIOS-.*"));
            }
        }
    }

    // Checks the devices one after another; stops at the first failure
    private void checkDeviceOta(final List<DBDeviceDetail> list, final int index, final ThrowingConsumer<Boolean> callback) {
        // Reaching the end of the list means every request succeeded. An empty list therefore
        // reports true at once, without any request.
        if (index >= list.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDeviceDetail deviceDetail = list.get(index);
        RomCheckRequest request = new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo dbDeviceOtaInfo) {
                // The OTA info in the response is not used here. Success only moves on to the next
                // index. Example with three devices: index 0 succeeds, then 1, then 2, then index
                // 3 reaches the end and true is reported.
                checkDeviceOta(list, index + 1, callback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                try {
                    // An error ends the chain. If index 1 of three fails, false is reported and
                    // index 2 is never checked.
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The request carries the device's channel, type, module, id and both software version
        // parts from the cached record.
        request.requestRomCheck(deviceDetail.getChannel(), deviceDetail.getType(), deviceDetail.getModule(),
                deviceDetail.getDeviceID(), deviceDetail.getSoftwareVersionNumber(),
                deviceDetail.getSoftwareSubVersion());

    }

    public PlatformDevice convertDevice(DBDeviceDetail device) {
        // A null record gives a null device, which is how getDevice reports an unknown id.
        if (device == null) {
            return null;
        }
        PlatformDevice platformDevice = new PlatformDevice();
        platformDevice.setDeviceId(device.getDeviceID());
        if (!TextUtils.isEmpty(device.getDeviceNickName())) {
            platformDevice.setName(device.getDeviceNickName());
        } else {
            // Without a nickname, the name is the plugin name plus the last four characters of the
            // id; for example, id "X123456789" gives "<plugin name>-6789". This requires the id to
            // have at least four characters.
            String id = device.getDeviceID().substring(device.getDeviceID().length() - 4);
            platformDevice.setName(getPluginName() + "-" + id);
        }
        platformDevice.setAccountCarId(device.getAccountCarId());
        platformDevice.setPlugin(getPlugin());
        platformDevice.setBindTime(device.getBindTime());
        platformDevice.setBindAblity(device.getBindAblity());
        platformDevice.setBindAblityName(device.getBindAblityName());
        platformDevice.setBindType(device.getBindType());
        return platformDevice;
    }

    @Override
    public String getDeviceNameById(Long accountCarId, String deviceId) {
        // An empty device id gives just the plugin name. Otherwise a cached nickname wins.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDeviceDetail prodDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
            if (prodDeviceDetail != null && !TextUtils.isEmpty(prodDeviceDetail.getDeviceNickName())) {
                return prodDeviceDetail.getDeviceNickName();
            } else {
                // Uncached or unnamed devices get the same fallback as convertDevice: the plugin
                // name, a dash and the last four id characters. accountCarId plays no part in the
                // result.
                String id = deviceId.substring(deviceId.length() - 4);
                return getPluginName() + "-" + id;
            }
        }
        return getPluginName();
    }
}

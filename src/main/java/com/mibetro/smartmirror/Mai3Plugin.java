/*
 * Adapts one kind of smart-mirror device to the platform's plugin interface, as a lazily created
 * singleton bound to the application context. Most queries look a device up in DeviceCacheManager
 * by ID and turn the cached DBDeviceDetail into a PlatformDevice through convertDevice, so that
 * cache is the state the methods share. Remote actions (removing a device, binding or unbinding a
 * car, checking for OTA updates) build a service object with a ResultCallback and report back
 * through the caller's functional callback, printing any exception that callback throws instead of
 * passing it on. UI entry points hand back this device's activities, fragment, snapshot view and
 * refresh observable.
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
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.accountcar.BindCarService;
import com.mibetro.smartmirror.accountcar.UnbindCarService;
import com.mibetro.smartmirror.service.api.DebindCarDeviceService;
import com.mibetro.smartmirror.ota.RomCheckRequest;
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

public class Mai3Plugin extends IPlatformPlugin {

    private static final String TAG = "Mai3Plugin";
    private static Mai3Plugin sInstance;
    private Context mContext;

    /**
     * Only the context given on the first call is used; later calls return the same instance and
     * ignore their argument.
     */
    public static Mai3Plugin getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new Mai3Plugin(context);
        }

        return sInstance;
    }

    private Mai3Plugin(Context context) {
        // Keeping the application context rather than the caller's means the long-lived singleton
        // does not hold an Activity alive.
        this.mContext = context.getApplicationContext();
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_70mai3_plugin_name);
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_ic_mai3_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_ic_mj_device_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        // Exactly one module/type pair is claimed; getDevices, deleteDevices and checkDeviceOta
        // filter the cache with this list, and convertNotifyMessage matches incoming notifications
        // against it.
        List<DeviceType> deviceTypes = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(15001);
        deviceType.setType(15);
        deviceTypes.add(deviceType);
        return deviceTypes;
    }

    @Override
    public void addDevice(Context context) {
        context.startActivity(new Intent(context, AddDeviceActivity.class));
    }

    @Override
    public PlatformDevice getDevice(String deviceId) {
        // An ID that is not cached yields null, because convertDevice maps a null detail to null.
        return convertDevice(DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> deviceTypes = supportList();
        List<DBDeviceDetail> dbDeviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        List<PlatformDevice> platformDevices = new ArrayList<>();
        for (DBDeviceDetail detail : dbDeviceDetails) {
            Logger.debug(TAG, "getDevices " + detail.getDeviceID());
            platformDevices.add(convertDevice(detail));
        }
        return platformDevices;
    }

    @Override
    public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // A device already missing from the cache counts as deleted: the callback gets true with
        // no message and no server call is made.
        if (null == deviceDetail) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DebindCarDeviceService debindCarDeviceService = new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    // The server's Boolean is passed on as is, always paired with the
                    // delete-failure text, so callers see that text whenever data is false.
                    callback.accept(data, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The unbind request uses the cached ID and security code, which is why the early return
        // above is needed when no cache entry exists.
        debindCarDeviceService.debindCarDevice(deviceDetail.getDeviceID(), deviceDetail.getSecurityCode());
    }

    @Override
    public void deleteDevices() {
        // Only local cache entries are removed here; unlike deleteDevice, no server request is
        // sent.
        DeviceCacheManager deviceCache = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> deviceTypes = supportList();
        List<DBDeviceDetail> dbDeviceDetails = deviceCache.loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        for (DBDeviceDetail dbDeviceDetail : dbDeviceDetails) {
            deviceCache.removeDevice(dbDeviceDetail);
        }
    }

    @Override
    public PlatformDevice updateDevice(String deviceid, PlatformDevice deviceBeforeUpdate) {
        // The string is parsed as JSON of a whole DBDeviceDetail, not a bare ID; a null parse
        // result makes the method return null.
        DBDeviceDetail dbDeviceDetail = JSON.parseObject(deviceid, DBDeviceDetail.class);
        if (null != dbDeviceDetail) {
            // The parsed detail is merged with the cache using the platform device from before the
            // update, and the merged record is what gets converted.
            DBDeviceDetail dbDeviceDetail1 = DeviceCacheManager.getInstance(mContext).syncDeviceDetail(dbDeviceDetail, deviceBeforeUpdate);
            return convertDevice(dbDeviceDetail1);
        }
        return null;
    }

    @Override
    public PlatformDevice updateDevice(String deviceid) {
        DBDeviceDetail dbDeviceDetail = JSON.parseObject(deviceid, DBDeviceDetail.class);
        if (null != dbDeviceDetail) {
            // Here the parsed detail only serves as a key to reload the cached copy, which is then
            // converted.
            dbDeviceDetail = DeviceCacheManager.getInstance(mContext).loadDeviceDetail(dbDeviceDetail);
            return convertDevice(dbDeviceDetail);
        }
        return null;
    }

    @Override
    public Long getDeviceChannel(PlatformDevice device) {
        // Like the module, type and version getters below, this returns null rather than a default
        // when the device is not in the cache.
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        if (null != dbDeviceDetail) {
            return dbDeviceDetail.getChannel();
        }
        return null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice device) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        if (null != dbDeviceDetail) {
            return dbDeviceDetail.getModule();
        }
        return null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice device) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        if (null != dbDeviceDetail) {
            return dbDeviceDetail.getType();
        }
        return null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice device) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        if (null != dbDeviceDetail) {
            // Only the main version number is returned; the sub-version that the OTA check also
            // sends is left out.
            return dbDeviceDetail.getSoftwareVersionNumber();
        }
        return null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) {
        // A device missing from the cache falls back to the ID carried by the platform device.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        UnbindCarService unbindCarService = new UnbindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    // Success always reports true, ignoring the Boolean the service delivers.
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        unbindCarService.unbindCar(accountCarId, deviceId);
    }

    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice device, int func, ThrowingBiConsumer<Boolean, String> callback) {
        // Falls back to the platform device's ID, as in the unbind path above.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        String deviceId = deviceDetail != null ? deviceDetail.getDeviceID() : device.getDeviceId();
        BindCarService accountCarService = new BindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                try {
                    callback.accept(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                try {
                    callback.accept(false, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        accountCarService.bindCar(accountCarId, func, deviceId);
        // True is returned as soon as the request is sent; the real outcome arrives later through
        // the callback.
        return true;
    }

    @Override
    public boolean handleQRCode(Context context, String content, ThrowingAction showSupportPluginDialog) {
        // The handler gets this plugin so it can act on codes meant for this device and use the
        // dialog action otherwise.
        return new QrCodeActionHandler(context).handleAction(this, content, showSupportPluginDialog);
    }

    @Override
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg notifyMsg) {
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(notifyMsg.getDeviceModule());
        deviceType.setType(notifyMsg.getDeviceType());
        // contains relies on DeviceType.equals, so matching depends on how that class compares
        // module and type; notifications for other devices get null.
        return supportList().contains(deviceType) ? NotifyBodyParser.parseHandler(notifyMsg, getPlugin()) : null;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle param = new Bundle();
        // The help URL comes from the configuration that parseConfig loaded into the same loader
        // singleton.
        param.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70mai3ParamList.deviceHelpPage);
        param.putString("page_initial_title", context.getString(R.string.sm_h5_70mai_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, param);
    }

    @Override
    public void clearCache(Context context) {
        MediaHelper.clearLocalData(context);
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
        // Parsed settings stay in the loader singleton, where later calls such as startH5Helper
        // read them.
        PluginConfigLoader.getInstance(mContext).applyConfig(inputStream);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) {
        return new SmartMirrorSnapshotview(context, inflater);
    }

    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice platformDevice) {
        return new DeviceRefreshTask(context, listener, platformDevice);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The fragment receives the device as a Parcelable under the key "device".
        bundle.putParcelable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        DeviceCacheManager deviceCache = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> deviceTypes = supportList();
        List<DBDeviceDetail> dbDeviceDetails = deviceCache.loadDeviceDetails(deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
        // Starts the sequential check at the first cached device.
        checkDeviceOta(dbDeviceDetails, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceOtaInfo dbDeviceOtaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
        // A device with no stored OTA record is reported as having no new version.
        return dbDeviceOtaInfo != null ? dbDeviceOtaInfo.getNewVersion() : false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean needDisconnect = false;
        // The SSID is only read while Wi-Fi is connected; otherwise nothing is disconnected.
        if (CommonUtils.isWifiConnected(mContext)) {
            String ssid = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
            // An SSID such as "MAIOS-1234", with or without the quotes Android may add, contains
            // the marker and triggers a disconnect; an SSID without it does not.
            needDisconnect = !TextUtils.isEmpty(ssid) && ssid.contains("MAIOS-");
        }
        if (needDisconnect) {
            // The process is unbound from the network first, then any Wi-Fi whose name matches the
            // pattern is dropped; the pattern matches the marker anywhere in the name, as the
            // contains check does.
            CommonUtils.unbindProcessFromNetwork(mContext);
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MAIOS-.*"));
        }
    }

    // Checks the devices one after another, stopping at the first failure.
    private void checkDeviceOta(List<DBDeviceDetail> dbDeviceDetails, int index, ThrowingConsumer<Boolean> callback) {
        // Past the last device the whole run succeeds, so an empty device list reports true at
        // once.
        if (index >= dbDeviceDetails.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDeviceDetail detail = dbDeviceDetails.get(index);
        // The next device is only requested from inside onSuccess, so requests never overlap; with
        // three devices, success at 0, 1 and 2 reaches index 3 and reports true, while an error at
        // index 1 reports false and device 2 is never checked.
        RomCheckRequest romCheckService = new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo data) {
                // The returned OTA info is not used here; success only advances the index.
                checkDeviceOta(dbDeviceDetails, index + 1, callback);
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
        // Channel, type, module, ID and both version parts are all taken from the cached detail.
        romCheckService.requestRomCheck(detail.getChannel(), detail.getType(),
                detail.getModule(), detail.getDeviceID(),
                detail.getSoftwareVersionNumber(), detail.getSoftwareSubVersion());
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

    @Override
    public String getPlugin() {
        // This key is stamped onto every converted device and handed to the notification parser.
        return "70mai3SmartMirror";
    }

    @Override
    public String getDeviceNameById(Long channel, String deviceID) {
        // A null or empty ID gives the bare plugin name without a suffix.
        if (!TextUtils.isEmpty(deviceID)) {
            DBDeviceDetail detail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceID);
            if (null != detail && !TextUtils.isEmpty(detail.getDeviceNickName())) {
                return detail.getDeviceNickName();
            } else {
                // Without a nickname the name is the plugin name plus the ID's last four
                // characters, the same rule convertDevice uses.
                String name = deviceID.substring(deviceID.length() - 4);
                return getPluginName() + "-" + name;
            }
        }
        return getPluginName();
    }

    /**
     * Maps a cached record to the platform model; a null record gives null, which getDevice and
     * both updateDevice methods return unchanged.
     */
    public PlatformDevice convertDevice(DBDeviceDetail dbDeviceDetail) {
        if (null == dbDeviceDetail) {
            return null;
        }
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(dbDeviceDetail.getDeviceID());
        if (!TextUtils.isEmpty(dbDeviceDetail.getDeviceNickName())) {
            device.setName(dbDeviceDetail.getDeviceNickName());
        } else {
            // For ID "ABCDEFGH12" with no nickname, length 10 gives substring(6) = "GH12", so the
            // name becomes the plugin name followed by "-GH12".
            String name = dbDeviceDetail.getDeviceID().substring(dbDeviceDetail.getDeviceID().length() - 4);
            device.setName(getPluginName() + "-" + name);
        }
        // Car binding details are copied as cached, so the platform device reflects the cache as
        // it was at conversion time.
        device.setAccountCarId(dbDeviceDetail.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(dbDeviceDetail.getBindTime());
        device.setBindAblity(dbDeviceDetail.getBindAblity());
        device.setBindAblityName(dbDeviceDetail.getBindAblityName());
        device.setBindType(dbDeviceDetail.getBindType());
        return device;
    }
}

/*
 * Exposes locally cached smart-mirror device records to the host platform as PlatformDevice
 * objects and forwards device actions to remote services. Records flow from DeviceCacheManager as
 * DBDeviceDetail through convertDevice, which fills in the name and binding fields. Most
 * per-device queries look up the cache by device id and return null when the record is absent.
 * Bind, unbind and delete go through service objects whose ResultCallback answers are relayed to
 * the caller's ThrowingBiConsumer; exceptions thrown by that consumer are printed, not rethrown.
 * One instance, obtained through getInstance, holds the application context that the lookups
 * share.
 */
package com.mibetro.smartmirror;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.model.PluginConfigs;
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

public class MaiPlugin extends IPlatformPlugin {

    private static final String TAG = "MaiPlugin";
    private Context mContext;

    private static MaiPlugin sInstance;

    /**
     * The first call fixes the context; later calls return the same object whatever context they
     * pass.
     */
    public static MaiPlugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaiPlugin(context);
        }
        return sInstance;
    }

    private MaiPlugin(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity passed in by a caller.
        mContext = context.getApplicationContext();
    }

    /**
     * Plugin key that convertDevice writes into each PlatformDevice and that convertNotifyMessage
     * hands to NotifyBodyParser.
     */
    @Override
    public String getPlugin() {
        return "70maiSmartMirror";
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    /**
     * Localized name, also used as the prefix of the fallback device names built in convertDevice
     * and getDeviceNameById.
     */
    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_70mai_plugin_name);
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_ic_mai_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_ic_mj_device_small_icon;
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

    /**
     * Builds a fresh list on each call with two (module, type) pairs, (1001, 1) and (0, 0).
     * getDevices, deleteDevices and checkDeviceOta pass it as the filter for cache queries, and
     * convertNotifyMessage matches incoming messages against it.
     */
    @Override
    public List<DeviceType> supportList() {
        List<DeviceType> all = new ArrayList<>();
        DeviceType type = new DeviceType();
        type.setModule(1001);
        type.setType(1);
        all.add(type);
        DeviceType type1 = new DeviceType();
        type1.setModule(0);
        type1.setType(0);
        all.add(type1);
        return all;
    }

    @Override
    public void addDevice(Context context) {
        // Uses the caller's context, because starting an activity from the stored application
        // context would need FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(context, AddDeviceActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns null when the id is not cached, since convertDevice maps a null record to null.
     */
    @Override
    public PlatformDevice getDevice(String deviceId) {
        return convertDevice(DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId));
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> types= supportList();
        // The supported types are passed as the filter for the cache query, and each returned
        // record is converted in the order the cache gives.
        List<DBDeviceDetail> deviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(types.toArray(new DeviceType[types.size()]));
        List<PlatformDevice> allDevices = new ArrayList<>();
        for (DBDeviceDetail deviceDetail: deviceDetails) {
            Logger.debug(TAG, "getDevices " + deviceDetail.getDeviceID());
            allDevices.add(convertDevice(deviceDetail));
        }
        return allDevices;
    }

    @Override
    public void deleteDevice(PlatformDevice platformDevice, ThrowingBiConsumer<Boolean, String> callback) {
        // A device that is no longer cached counts as already deleted, so success is reported
        // without any server call.
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        if (dbDeviceDetail == null) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // On success the service's Boolean becomes the caller's first argument; on a service error
        // the caller gets false and the server message.
        DebindCarDeviceService service = new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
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
        // The unbind request needs both the cached id and the security code, which is why it is
        // made only for cached devices.
        service.debindCarDevice(dbDeviceDetail.getDeviceID(), dbDeviceDetail.getSecurityCode());
    }

    /**
     * Clears local records only and makes no service call, unlike deleteDevice.
     */
    @Override
    public void deleteDevices() {
        DeviceCacheManager deviceCacheManager = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> types= supportList();
        List<DBDeviceDetail> deviceDetails = deviceCacheManager.loadDeviceDetails(types.toArray(new DeviceType[types.size()]));
        for (DBDeviceDetail dbDeviceDetail: deviceDetails) {
            deviceCacheManager.removeDevice(dbDeviceDetail);
        }
    }

    /**
     * Maps a cached record to the host's model. Without a nickname, the name is the plugin name
     * plus the last four characters of the id; for example, id "A1B2C3D4" gives "<plugin
     * name>-C3D4".
     */
    public PlatformDevice convertDevice(DBDeviceDetail dbDeviceDetail) {
        if (dbDeviceDetail == null) {
            return null;
        }
        PlatformDevice platformDevice = new PlatformDevice();
        platformDevice.setDeviceId(dbDeviceDetail.getDeviceID());
        if (!TextUtils.isEmpty(dbDeviceDetail.getDeviceNickName())) {
            platformDevice.setName(dbDeviceDetail.getDeviceNickName());
        } else {
            String suffix = dbDeviceDetail.getDeviceID().substring(dbDeviceDetail.getDeviceID().length() - 4);
            platformDevice.setName(getPluginName() + "-" + suffix);
        }
        platformDevice.setAccountCarId(dbDeviceDetail.getAccountCarId());
        platformDevice.setPlugin(getPlugin());
        platformDevice.setBindTime(dbDeviceDetail.getBindTime());
        platformDevice.setBindAblity(dbDeviceDetail.getBindAblity());
        platformDevice.setBindAblityName(dbDeviceDetail.getBindAblityName());
        platformDevice.setBindType(dbDeviceDetail.getBindType());
        return platformDevice;
    }

    /**
     * Parses the JSON into a record and lets the cache merge it with the given device; the merged
     * record is what gets converted. Returns null when parsing yields no object.
     */
    @Override
    public PlatformDevice updateDevice(String data, PlatformDevice platformDevice) {
        DBDeviceDetail dbDeviceDetail = JSON.parseObject(data, DBDeviceDetail.class);
        if (dbDeviceDetail != null) {
            dbDeviceDetail = DeviceCacheManager.getInstance(mContext).syncDeviceDetail(dbDeviceDetail, platformDevice);
            return convertDevice(dbDeviceDetail);
        }
        return null;
    }

    /**
     * The parsed record goes to loadDeviceDetail and that result is converted; the method returns
     * null when parsing yields no object or the cache returns none.
     */
    @Override
    public PlatformDevice updateDevice(String data) {
        DBDeviceDetail dbDeviceDetail = JSON.parseObject(data, DBDeviceDetail.class);
        if (dbDeviceDetail != null) {
            dbDeviceDetail = DeviceCacheManager.getInstance(mContext).loadDeviceDetail(dbDeviceDetail);
            return convertDevice(dbDeviceDetail);
        }
        return null;
    }

    /**
     * This getter and the three after it share one pattern: look up the cached record by device id
     * and return null when it is absent.
     */
    @Override
    public Long getDeviceChannel(PlatformDevice platformDevice) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return dbDeviceDetail != null ? dbDeviceDetail.getChannel() : null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice platformDevice) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return dbDeviceDetail != null ? dbDeviceDetail.getModule() : null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice platformDevice) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return dbDeviceDetail != null ? dbDeviceDetail.getType() : null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice platformDevice) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        return dbDeviceDetail != null ? dbDeviceDetail.getSoftwareVersionNumber() : null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice platformDevice, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        // A device missing from the cache falls back to its own id.
        String deviceId = dbDeviceDetail != null ? dbDeviceDetail.getDeviceID() : platformDevice.getDeviceId();
        // Any success answer, whatever its Boolean value, is reported to the caller as true.
        UnbindCarService service = new UnbindCarService(mContext, new ResultCallback<Boolean>() {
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
        });
        service.unbindCar(accountCarId, deviceId);
    }

    /**
     * Returns true as soon as the request is sent; the real outcome reaches the caller only
     * through the callback, with true on success and false plus the server message on error.
     */
    @Override
    public boolean deviceBindVehicle(long accountCarId, PlatformDevice platformDevice, int bindType, final ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        // A device missing from the cache falls back to its own id.
        String deviceId = dbDeviceDetail != null ? dbDeviceDetail.getDeviceID() : platformDevice.getDeviceId();
        BindCarService service = new BindCarService(mContext, new ResultCallback<Boolean>() {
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
        });
        service.bindCar(accountCarId, bindType, deviceId);
        return true;
    }

    /**
     * Parsing and acting on the scanned URL are left to QrCodeActionHandler, which receives this
     * plugin; its return value is passed straight back.
     */
    @Override
    public boolean handleQRCode(Context context, String targetUrl, ThrowingAction callback) {
        QrCodeActionHandler handler = new QrCodeActionHandler(context);
        return handler.handleAction(this, targetUrl, callback);
    }

    /**
     * List.contains relies on DeviceType.equals, so a message is parsed only if its module and
     * type equal one of the supported pairs; any other message yields null.
     */
    @Override
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg message) {
        DeviceType type = new DeviceType();
        type.setModule(message.getDeviceModule());
        type.setType(message.getDeviceType());
        if (supportList().contains(type)) {
            return NotifyBodyParser.parseHandler(message, getPlugin());
        } else {
            return null;
        }
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle bundle = new Bundle();
        PluginConfigs configs = PluginConfigLoader.getInstance(mContext).getConfigs();
        // Uses the plugin-specific parameter list when the loaded config has one, otherwise the
        // general list; the help page URL is read from whichever list is chosen.
        String url = (configs._70maiParamList != null ? configs._70maiParamList : configs.paramList).deviceHelpPage;
        // The keys "url" and "page_initial_title" carry the address and the title into the
        // launched WebViewActivity.
        bundle.putString("url", url);
        bundle.putString("page_initial_title", context.getString(R.string.sm_h5_70mai_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    public void clearCache(Context context) {
        MediaHelper.clearLocalData(context);
    }

    /**
     * Hands the XML stream to PluginConfigLoader, whose getConfigs is what startH5Helper later
     * reads; parse and I/O errors propagate to the caller.
     */
    @Override
    public void parseConfig(InputStream is) throws XmlPullParserException, IOException {
        PluginConfigLoader.getInstance(mContext).applyConfig(is);
    }

    @Override
    public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater layoutInflater) {
        return new SmartMirrorSnapshotview(context, layoutInflater);
    }

    /**
     * A new refresh task is created on each call and bound to the given listener and device.
     */
    @Override
    public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener snapshotListener, PlatformDevice platformDevice) {
        return new DeviceRefreshTask(context, snapshotListener, platformDevice);
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice platformDevice) {
        Fragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        // The device travels as a Parcelable under the key "device" so the fragment can read it
        // back from its arguments.
        bundle.putParcelable("device", platformDevice);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DeviceType> types= supportList();
        List<DBDeviceDetail> deviceDetails = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(types.toArray(new DeviceType[types.size()]));
        // Starts the sequential walk at index 0; with no cached devices, the callback gets true at
        // once.
        checkDeviceOta(deviceDetails, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice platformDevice) {
        DBDeviceOtaInfo dbDeviceOtaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(platformDevice.getDeviceId());
        // When no OTA record is cached for the device, the result is false.
        return dbDeviceOtaInfo != null ? dbDeviceOtaInfo.getNewVersion() : false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        // Acts only when Wi-Fi is connected and the current SSID contains the device's hotspot
        // prefix; an empty SSID leaves the connection alone.
        boolean valid = CommonUtils.isWifiConnected(mContext);
        if (valid) {
            WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifimanager.getConnectionInfo();
            String ssid = info.getSSID();
            valid = !TextUtils.isEmpty(ssid) && ssid.contains("70mai-");
        }

        if (valid) {
            // Connected to the device's own Wi-Fi: release it
            CommonUtils.unbindProcessFromNetwork(mContext);
            // The process is unbound from the network before the matching Wi-Fi is dropped, and
            // the pattern matches any SSID that contains the same prefix.
            CommonUtils.disconnectWifi(mContext,false, Pattern.compile(".*70mai-.*"));
        }
    }

    /**
     * Checks the devices one at a time. After the last device the callback gets true, and the
     * first error stops the walk and reports false. For example, with three devices answering
     * success, success and error, three requests are made and the result is false.
     */
    private void checkDeviceOta(List<DBDeviceDetail> deviceDetails, int position, ThrowingConsumer<Boolean> callback) {
        if (position >= deviceDetails.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDeviceDetail dbDeviceDetail = deviceDetails.get(position);
        RomCheckRequest request =  new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo data) {
                // The next request starts only from onSuccess, which keeps the requests strictly
                // sequential.
                checkDeviceOta(deviceDetails, position + 1, callback);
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
        request.requestRomCheck(dbDeviceDetail.getChannel(),
                dbDeviceDetail.getType(),
                dbDeviceDetail.getModule(),
                dbDeviceDetail.getDeviceID(),
                dbDeviceDetail.getSoftwareVersionNumber(),
                dbDeviceDetail.getSoftwareSubVersion());
    }

    /**
     * Uses the cached nickname when there is one. Otherwise it builds the same fallback as
     * convertDevice from the given id, so "00AABBCC1122" gives "<plugin name>-1122". An empty or
     * null id returns the plugin name alone.
     */
    @Override
    public String getDeviceNameById(Long channel, String macId) {
        if (!TextUtils.isEmpty(macId)) {
            DBDeviceDetail dbDeviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(macId);
            if (dbDeviceDetail != null && !TextUtils.isEmpty(dbDeviceDetail.getDeviceNickName())) {
                return dbDeviceDetail.getDeviceNickName();
            } else {
                String suffix = macId.substring(macId.length() - 4);
                return getPluginName() + "-" + suffix;
            }
        } else {
            return getPluginName();
        }
    }
}

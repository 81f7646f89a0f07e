/*
 * Connects one kind of smart mirror device (module 14002, type 14) to the host platform through
 * the IPlatformPlugin contract. Device data is read from DeviceCacheManager on every call and
 * turned into PlatformDevice objects by convertDevice. Server operations such as unbind, bind to a
 * car, remove from the account and firmware checks go to request classes whose ResultCallback
 * results are passed on to the caller's ThrowingBiConsumer or ThrowingConsumer. Any exception
 * those callbacks throw is printed and swallowed. The single shared instance holds only the
 * application context, so all state lives in the cache and config singletons.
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
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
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

public class Mai4Plugin extends IPlatformPlugin {
    private static final String TAG = Mai4Plugin.class.getSimpleName();
    private Context mContext;
    /**
     * Lazily created shared instance. Only the context given on the first getInstance call is
     * used; contexts passed later are ignored.
     */
    private static Mai4Plugin sInstance;
    public static Mai4Plugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Mai4Plugin(context);
        }
        return sInstance;
    }
    private Mai4Plugin(Context context) {
        // Keeping the application context, not the caller's, stops this long-lived singleton from
        // holding an Activity.
        mContext = context.getApplicationContext();
    }
    @Override
    public int getOrderIndex() {
        return 0;
    }

    @Override
    public String getPluginName() {
        return mContext.getString(R.string.sm_70mai4_plugin_name);
    }

    @Override
    public int getPluginIcon() {
        return 0;
    }

    @Override
    public String getPlugin() {
        return "70mai4SmartMirror";
    }

    @Override
    public int getPluginSimpleIcon() {
        return R.mipmap.sm_ic_mai_etc_simple_device_icon;
    }

    @Override
    public int getPluginSmallIcon() {
        return R.mipmap.sm_ic_mj_device_small_icon;
    }

    @Override
    public List<DeviceType> supportList() {
        // A new single-entry list is built on each call. getDevices, deleteDevices, checkDeviceOta
        // and convertNotifyMessage all filter by it, so changing the module or type here changes
        // which cached devices and notifications this plugin claims.
        List<DeviceType> mTypeFilter = new ArrayList<>();
        DeviceType deviceType = new DeviceType();
        deviceType.setModule(14002);
        deviceType.setType(14);
        mTypeFilter.add(deviceType);
        return mTypeFilter;
    }

    @Override
    public void addDevice(Context context) {
        context.startActivity(new Intent(context, AddDeviceActivity.class));
    }
    @Override
    public PlatformDevice getDevice(String deviceId) {
        // A device missing from the cache gives null, because convertDevice returns null for a
        // null record.
        DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
        return convertDevice(tmp);
    }

    @Override
    public List<PlatformDevice> getDevices() {
        List<DeviceType> types = supportList();
        // Loads every cached record whose module and type match an entry of supportList.
        List<DBDeviceDetail> tmps = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(types.toArray(new DeviceType[types.size()]));
        List<PlatformDevice> devices = new ArrayList<>();
        for (DBDeviceDetail tmp : tmps) {
            Logger.log(TAG, "getDevices " + tmp.getDeviceID());
            devices.add(convertDevice(tmp));
        }
        return devices;
    }

    @Override
    public void deleteDevice(PlatformDevice platformDevice, ThrowingBiConsumer<Boolean,String> biConsumer) {
        DBDeviceDetail deviceInfo = DeviceCacheManager.getInstance(mContext).getDeviceDetail(platformDevice.getDeviceId());
        // A device that is not cached is reported as deleted right away, with no server request.
        if (deviceInfo == null) {
            try {
                biConsumer.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        new DebindCarDeviceService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ret) {
                try {
                    // The server's result is forwarded as is, always paired with the
                    // delete-failure text, whether ret is true or false.
                    biConsumer.accept(ret, mContext.getString(R.string.delete_fail));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    biConsumer.accept(false, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).debindCarDevice(deviceInfo.getDeviceID(), deviceInfo.getSecurityCode());
    }

    @Override
    public void deleteDevices() {
        DeviceCacheManager cm = DeviceCacheManager.getInstance(mContext);
        List<DeviceType> types = supportList();
        // Only the local cache is cleared; no server unbind is sent for these devices.
        List<DBDeviceDetail> deviceInfos = cm.loadDeviceDetails(types.toArray(new DeviceType[types.size()]));
        for (DBDeviceDetail deviceInfo : deviceInfos) {
            cm.removeDevice(deviceInfo);
        }
    }

    @Override
    public PlatformDevice updateDevice(String device, PlatformDevice curDevice) {
        // A null parse result gives null. Otherwise the parsed record is merged with the current
        // platform device by syncDeviceDetail before conversion.
        DBDeviceDetail deviceDetail = JSON.parseObject(device, DBDeviceDetail.class);
        if (deviceDetail != null) {
            DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).syncDeviceDetail(deviceDetail, curDevice);
            return convertDevice(tmp);
        } else {
            return null;
        }
    }

    @Override
    public PlatformDevice updateDevice(String device) {
        DBDeviceDetail deviceDetail = JSON.parseObject(device, DBDeviceDetail.class);
        if (deviceDetail != null) {
            // Unlike the two-argument overload, this one has no current device to merge with and
            // goes through loadDeviceDetail instead.
            DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).loadDeviceDetail(deviceDetail);
            return convertDevice(tmp);
        } else {
            return null;
        }
    }

    @Override
    public Long getDeviceChannel(PlatformDevice backDevice) {
        // This getter and the three after it each do a fresh cache lookup and return null for an
        // uncached device.
        DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).getDeviceDetail(backDevice.getDeviceId());
        if (tmp != null) {
            return tmp.getChannel();
        }
        return null;
    }

    @Override
    public Integer getDeviceModule(PlatformDevice backDevice) {
        DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).getDeviceDetail(backDevice.getDeviceId());
        if (tmp != null) {
            return tmp.getModule();
        }
        return null;
    }

    @Override
    public Integer getDeviceType(PlatformDevice backDevice) {
        DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).getDeviceDetail(backDevice.getDeviceId());
        if (tmp != null) {
            return tmp.getType();
        }
        return null;
    }

    @Override
    public String getDeviceVersion(PlatformDevice backDevice) {
        DBDeviceDetail tmp = DeviceCacheManager.getInstance(mContext).getDeviceDetail(backDevice.getDeviceId());
        if (tmp != null) {
            return tmp.getSoftwareVersionNumber();
        }
        return null;
    }

    @Override
    public void debindDeviceAccountCar(long accountCarId, PlatformDevice device, ThrowingBiConsumer<Boolean,String> callback) {
        DBDeviceDetail deviceInfo = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // A device that is not in the local cache falls back to the ID carried by the platform
        // device.
        String deviceId = deviceInfo != null ? deviceInfo.getDeviceID() : device.getDeviceId();
        new UnbindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ret) {
                try {
                    // Success is reported as true whatever Boolean the server returned.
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
        }).unbindCar(accountCarId, deviceId);
    }

    @Override
    public boolean deviceBindVehicle(long id, PlatformDevice device, int type, ThrowingBiConsumer<Boolean, String> callback) {
        DBDeviceDetail deviceInfo = DeviceCacheManager.getInstance(mContext).getDeviceDetail(device.getDeviceId());
        // An uncached device falls back to its platform device ID, as in debindDeviceAccountCar.
        String deviceId = deviceInfo != null ? deviceInfo.getDeviceID() : device.getDeviceId();
        // The success callback ignores the server's Boolean and always reports true, as the unbind
        // path does.
        new BindCarService(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ret) {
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
        }).bindCar(id, type, deviceId);
        // True only means the request was sent; the outcome arrives later through the callback.
        return true;
    }

    @Override
    public boolean handleQRCode(Context context, String qrCode,
                                ThrowingAction action) {
        return new QrCodeActionHandler(context).handleAction(this, qrCode, action);
    }

    @Override
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg msg) {
        DeviceType tmpType = new DeviceType();
        // A DeviceType is built from the message so it can be matched against supportList, which
        // depends on DeviceType's equality. Messages for other devices give null so another plugin
        // can handle them.
        tmpType.setModule(msg.getDeviceModule());
        tmpType.setType(msg.getDeviceType());
        if (supportList().contains(tmpType))
            return NotifyBodyParser.parseHandler(msg, getPlugin());
        return null;
    }

    @Override
    public void startH5Helper(Context context) {
        Bundle args = new Bundle();
        // The help page URL comes from the config that parseConfig loaded into PluginConfigLoader.
        args.putString("url", PluginConfigLoader.getInstance(mContext).getConfigs()._70mai4ParamList.deviceHelpPage);
        args.putString("page_initial_title", context.getString(R.string.sm_h5_70mai_user_help));
        CommonUtils.startActivity(context, WebViewActivity.class, args);
    }

    @Override
    public void clearCache(Context context) {
        MediaHelper.clearLocalData(context);
    }

    @Override
    public void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException {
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
        Bundle args = new Bundle();
        // The fragment gets the platform device under the "device" key.
        args.putParcelable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void checkDeviceOta(ThrowingConsumer<Boolean> callback) {
        List<DeviceType> types = supportList();
        List<DBDeviceDetail> tmps = DeviceCacheManager.getInstance(mContext).loadDeviceDetails(types.toArray(new DeviceType[types.size()]));
        // Starts the sequential check chain at the first cached device.
        checkDeviceOta(tmps, 0, callback);
    }

    @Override
    public boolean hasDeviceOta(PlatformDevice device) {
        DBDeviceOtaInfo otaInfo = DeviceCacheManager.getInstance(mContext).getDeviceOtaInfo(device.getDeviceId());
        // Devices with no stored OTA info count as having no update.
        return otaInfo != null ? otaInfo.getNewVersion() : false;
    }

    @Override
    public void disconnectDeviceIfneed() {
        boolean disconnected = false;
        // Only a Wi-Fi link whose SSID contains "MAIOS-" triggers a disconnect. A quoted SSID
        // still matches, since contains is used.
        if (CommonUtils.isWifiConnected(mContext)) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            String ssid = wm.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                disconnected = ssid.contains("MAIOS-");
            }
        }
        if (disconnected) {
            // The process is unbound from that network before the Wi-Fi is dropped.
            CommonUtils.unbindProcessFromNetwork(mContext);
            // The pattern matches any SSID containing "MAIOS-", the same test as above.
            CommonUtils.disconnectWifi(mContext, false, Pattern.compile(".*MAIOS-.*"));
        }
    }

    /**
     * Checks the devices one at a time: each request starts only after the previous one succeeds.
     * An empty list reports true at once. The first error stops the chain and reports false, so
     * later devices are not checked. With three devices, indexes 0, 1 and 2 succeed, then index 3
     * is not below the size of 3, so true is reported once.
     */
    private void checkDeviceOta(List<DBDeviceDetail> list, int index, ThrowingConsumer<Boolean> callback) {
        if (index >= list.size()) {
            try {
                callback.accept(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        DBDeviceDetail deviceDetail = list.get(index);
        new RomCheckRequest(mContext, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo ret) {
                // The returned OTA info is not used here; success only moves on to the next index.
                checkDeviceOta(list, index + 1, callback);
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).requestRomCheck(deviceDetail.getChannel(), deviceDetail.getType(),
                deviceDetail.getModule(), deviceDetail.getDeviceID(), deviceDetail.getSoftwareVersionNumber(),
                deviceDetail.getSoftwareSubVersion());
    }

    public PlatformDevice convertDevice(DBDeviceDetail deviceDetail) {
        // A null record gives null, which is what getDevice and the updateDevice overloads return
        // for unknown devices.
        if (deviceDetail == null) return null;
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(deviceDetail.getDeviceID());
        if (!TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
            device.setName(deviceDetail.getDeviceNickName());
        } else {
            // Without a nickname, the name is the plugin name plus the last four characters of the
            // device ID. For example, ID "A1B2C3D4E5" gives "<plugin name>-D4E5". An ID shorter
            // than four characters makes substring throw StringIndexOutOfBoundsException.
            String sn = deviceDetail.getDeviceID().substring(deviceDetail.getDeviceID().length() - 4);
            device.setName(getPluginName() + "-" + sn);
        }
        device.setAccountCarId(deviceDetail.getAccountCarId());
        device.setPlugin(getPlugin());
        device.setBindTime(deviceDetail.getBindTime());
        device.setBindAblity(deviceDetail.getBindAblity());
        device.setBindAblityName(deviceDetail.getBindAblityName());
        device.setBindType(deviceDetail.getBindType());
        return device;
    }

    @Override
    public String getDeviceNameById(Long module, String deviceId) {
        // The module argument is not used. The naming rule matches convertDevice: use the cached
        // nickname if there is one, otherwise the plugin name plus the last four ID characters. An
        // empty or null ID gives the plugin name alone.
        if (!TextUtils.isEmpty(deviceId)) {
            DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(mContext).getDeviceDetail(deviceId);
            if (deviceDetail != null && !TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
                return deviceDetail.getDeviceNickName();
            } else {
                String sn = deviceId.substring(deviceId.length() - 4);
                return getPluginName() + "-" + sn;
            }
        } else {
            return getPluginName();
        }
    }
}

package com.mibetro.midrive.app.ui.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A device plug-in as the host app sees one (the real ones stay out of this build): one device
 * kind, no devices; it records the calls the settings side makes on it.
 */
class Plugin extends IPlatformPlugin {
    final String name;
    final DeviceType kind = new DeviceType();
    int helpersOpened;
    int cachesCleared;
    int otaChecks;

    Plugin(String name, int type, int module) {
        this.name = name;
        kind.setType(type);
        kind.setModule(module);
    }

    @Override public String getPlugin() { return name; }
    @Override public void parseConfig(InputStream inputStream) { }
    @Override public String getDeviceVersion(PlatformDevice device) { return null; }
    @Override public void checkDeviceOta(ThrowingConsumer<Boolean> callback) { otaChecks++; }
    @Override public boolean hasDeviceOta(PlatformDevice device) { return false; }
    @Override public Long getDeviceChannel(PlatformDevice device) { return null; }
    @Override public Integer getDeviceType(PlatformDevice device) { return kind.getType(); }
    @Override public Integer getDeviceModule(PlatformDevice device) { return kind.getModule(); }
    @Override public List<PlatformDevice> getDevices() { return Collections.emptyList(); }
    @Override public PlatformDevice getDevice(String key) { return null; }
    @Override public PlatformDevice updateDevice(String key) { return null; }
    @Override public PlatformDevice updateDevice(String key, PlatformDevice device) { return null; }
    @Override public void deleteDevices() { }
    @Override public void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) { }
    @Override public boolean deviceBindVehicle(long channel, PlatformDevice device, int status, ThrowingBiConsumer<Boolean, String> callback) { return false; }
    @Override public void debindDeviceAccountCar(long channel, PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback) { }
    @Override public void clearCache(Context context) { cachesCleared++; }
    @Override public void startH5Helper(Context context) { helpersOpened++; }
    @Override public void addDevice(Context context) { }
    @Override public DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater) { return null; }
    @Override public ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice device) { return null; }
    @Override public Fragment getDeviceDetailFragment(PlatformDevice device) { return null; }
    @Override public String getPluginName() { return name; }
    @Override public int getPluginIcon() { return R.drawable.ic_home_share; }
    @Override public int getPluginSimpleIcon() { return R.drawable.ic_home_share; }
    @Override public int getPluginSmallIcon() { return R.drawable.ic_home_share; }
    @Override public int getOrderIndex() { return 0; }
    @Override public List<DeviceType> supportList() { return Collections.singletonList(kind); }
}

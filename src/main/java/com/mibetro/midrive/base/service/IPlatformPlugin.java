/*
 * Base type for a device platform plugin. Subclasses supply config parsing, device lookup and
 * update, deletion, binding devices to a vehicle channel, OTA checks, snapshot and detail UI, and
 * display name and icons. The optional hooks have default bodies that do nothing or return false,
 * null or an empty list, so a plugin overrides only the features it offers. The DeviceType pairs
 * from supportList describe the devices it handles.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public abstract class IPlatformPlugin {
    public abstract String getPlugin();
    public abstract void parseConfig(InputStream inputStream) throws XmlPullParserException, IOException;
    public abstract String getDeviceVersion(PlatformDevice device);
    public abstract void checkDeviceOta(ThrowingConsumer<Boolean> callback);
    public abstract boolean hasDeviceOta(PlatformDevice device);
    public abstract Long getDeviceChannel(PlatformDevice device);
    /**
     * Does nothing unless overridden.
     */
    public void setDeviceChannel(DeviceType deviceType, Long channel){};
    public abstract Integer getDeviceType(PlatformDevice device);
    public abstract Integer getDeviceModule(PlatformDevice device);


    /**
     * Returns a fresh empty list on each call, so the caller may modify it.
     */
    public List<PlatformDevice> getOfflineLocalDevices(){
        return new ArrayList<>();
    };

    /**
     * Ignores both arguments and returns the plugin's display name for every device unless
     * overridden.
     */
    public String getDeviceNameById(Long channel, String name){
        return getPluginName();
    }
    public abstract List<PlatformDevice> getDevices();
    public abstract PlatformDevice getDevice(String key);
    public abstract PlatformDevice updateDevice(String key);
    public abstract PlatformDevice updateDevice(String key, PlatformDevice device);
    public abstract void deleteDevices();
    public abstract void deleteDevice(PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback);
    public abstract boolean deviceBindVehicle(long channel, PlatformDevice device, int status, ThrowingBiConsumer<Boolean, String> callback);

    public abstract void debindDeviceAccountCar(long channel, PlatformDevice device, ThrowingBiConsumer<Boolean, String> callback);
    public abstract void clearCache(Context context);
    public abstract void startH5Helper(Context context);
    public abstract void addDevice(Context context);

    public abstract DeviceSnapshotView getDeviceSnapshotView(Context context, LayoutInflater inflater);
    public abstract ServiceObservable getDeviceSnapshotObservable(Context context, DeviceSnapshotListener listener, PlatformDevice device);
    public abstract Fragment getDeviceDetailFragment(PlatformDevice device);

    public abstract String getPluginName();
    public abstract @DrawableRes int getPluginIcon();
    public abstract @DrawableRes int getPluginSimpleIcon();
    public abstract @DrawableRes int getPluginSmallIcon();
    public abstract int getOrderIndex();
    /**
     * Type and module pairs this plugin handles. DeviceType compares by value, so a list lookup
     * with an equal pair finds a match.
     */
    public abstract List<DeviceType> supportList();
    /**
     * Returns null by default, meaning the plugin supplies no handler for this message.
     */
    public NotifyMsgHandler convertNotifyMessage(Context context, NotifyMsg notify){return null;};
    /**
     * Returns false by default without invoking the callback.
     */
    public boolean handleQRCode(Context context, String url, ThrowingAction callback){return false;}
    public boolean handlerWXResp(BaseProjectActivity mBaseProjectActivity, String resultCode, int type, String errStr) {
        return false;
    }
    /**
     * Does nothing unless overridden.
     */
    public void disconnectDeviceIfneed(){};

    /**
     * Both report hooks return false by default and never invoke the callback.
     */
    public boolean reportOfflineDeviceStatus(ThrowingBiConsumer<Boolean, String> callback){
        return false;
    }

    public boolean reportOfflineLocalDevice(ThrowingBiConsumer<Boolean, String> callback){
        return false;
    }
}

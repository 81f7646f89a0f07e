/*
 * Parcelable value object that carries a device's identity, its driving plugin and its account-car
 * binding between components. The Parcel constructor and writeToParcel must walk the same eight
 * fields in the same order, and CREATOR ties them together for Android. All fields are boxed or
 * String, so any of them can be null.
 */
package com.mibetro.midrive.base.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device as the app shell sees it: its id, display name, the plugin that drives it and its
 * binding to an account car. Passed between screens as the extra "device".
 */
public class PlatformDevice implements Parcelable {
    private String deviceId;
    private String name;
    private String plugin;
    /**
     * Boxed Long and Integer fields let an unset binding stay null instead of defaulting to 0.
     */
    private Long accountCarId;
    private Long bindTime;
    private Integer bindType;
    private Integer bindAblity;
    private String bindAblityName;

    public PlatformDevice() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field needs the same change in both methods, or values land in the wrong field or fail the
     * cast.
     */
    protected PlatformDevice(Parcel in) {
        deviceId = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        plugin = (String) in.readValue(String.class.getClassLoader());
        accountCarId = (Long) in.readValue(Long.class.getClassLoader());
        bindTime = (Long) in.readValue(Long.class.getClassLoader());
        bindType = (Integer) in.readValue(Integer.class.getClassLoader());
        bindAblity = (Integer) in.readValue(Integer.class.getClassLoader());
        bindAblityName = (String) in.readValue(String.class.getClassLoader());
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public Long getAccountCarId() {
        return accountCarId;
    }

    public void setAccountCarId(Long accountCarId) {
        this.accountCarId = accountCarId;
    }

    public Long getBindTime() {
        return bindTime;
    }

    public void setBindTime(Long bindTime) {
        this.bindTime = bindTime;
    }

    public Integer getBindType() {
        return bindType;
    }

    public void setBindType(Integer bindType) {
        this.bindType = bindType;
    }

    public Integer getBindAblity() {
        return bindAblity;
    }

    public void setBindAblity(Integer bindAblity) {
        this.bindAblity = bindAblity;
    }

    public String getBindAblityName() {
        return bindAblityName;
    }

    public void setBindAblityName(String bindAblityName) {
        this.bindAblityName = bindAblityName;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue puts a type tag before each value, so null Strings, Longs and Integers come
        // back as null rather than as 0 or an empty string.
        dest.writeValue(deviceId);
        dest.writeValue(name);
        dest.writeValue(plugin);
        dest.writeValue(accountCarId);
        dest.writeValue(bindTime);
        dest.writeValue(bindType);
        dest.writeValue(bindAblity);
        dest.writeValue(bindAblityName);
    }

    /**
     * Android uses CREATOR to rebuild the object, for example when it is read back out of an
     * Intent extra; newArray serves Parcel's array reads.
     */
    public static final Creator<PlatformDevice> CREATOR = new Creator<PlatformDevice>() {
        @Override
        public PlatformDevice createFromParcel(Parcel in) {
            return new PlatformDevice(in);
        }

        @Override
        public PlatformDevice[] newArray(int size) {
            return new PlatformDevice[size];
        }
    };
}

/*
 * Carries one place between screens through a Parcel. The Parcel constructor and writeToParcel
 * must handle the six fields in the same order, id, name, address, latitude, longitude, time,
 * because a Parcel is read back strictly in the order it was written.
 */
package com.mibetro.midrive.app.map.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place found by a search or picked on the map. Parcelable so it can be returned in an intent
 * extra. id and time are set only for entries kept in the search history.
 */
public class PoiEntity implements Parcelable {
    private Long id;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private Long time;

    public PoiEntity() {
    }

    protected PoiEntity(Parcel in) {
        // id and time are nullable Longs, so they go through readValue and writeValue, which
        // record null, instead of readLong and writeLong, which take only a primitive.
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        time = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeValue(time);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the public static field Android looks up by name to rebuild the object from a
     * Parcel; renaming it or narrowing its access breaks unparceling.
     */
    public static final Creator<PoiEntity> CREATOR = new Creator<PoiEntity>() {
        @Override
        public PoiEntity createFromParcel(Parcel in) {
            return new PoiEntity(in);
        }

        @Override
        public PoiEntity[] newArray(int size) {
            return new PoiEntity[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}

package com.mibetro.midrive.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable model for a vehicle brand. brand is "<group>-<name>", for example "A-Audi"; the
 * group labels the brand list. The three string fields cross the Parcel in one fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
public class VehicleBrand implements Parcelable {

    /**
     * Sent as the brand id when the series of this brand are requested.
     */
    public String id;
    /**
     * 品牌
     */
    public String brand;
    /**
     * 品牌logo
     */
    public String logoUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, brand, logoUrl.
     */
    public VehicleBrand(Parcel in) {
        this.id = in.readString();
        this.brand = in.readString();
        this.logoUrl = in.readString();
    }

    /**
     * Leaves every field null until set.
     */
    public VehicleBrand() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.brand);
        dest.writeString(this.logoUrl);
    }

    public static final Creator<VehicleBrand> CREATOR = new Creator<VehicleBrand>() {
        public VehicleBrand createFromParcel(Parcel source) {
            return new VehicleBrand(source);
        }

        public VehicleBrand[] newArray(int size) {
            return new VehicleBrand[size];
        }
    };
}

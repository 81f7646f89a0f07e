/*
 * Holds one vehicle series entry as nine public strings: its id, brandId, logUri, vehicleSeries,
 * brandType, carName, tuhuVehicleId, brand and vehicle. Callers can set the fields directly or
 * through the matching getters and setters. The class implements Parcelable so the entry can pass
 * between Android components. writeToParcel and the Parcel constructor move all nine strings in
 * one fixed order, and CREATOR uses that constructor to rebuild instances. toString prints the
 * same nine fields in that order.
 */
package com.mibetro.midrive.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleSeries implements Parcelable {

    public String id;
    /**
     * BrandId
     */
    public String brandId;
    /**
     * 品牌logoSrc
     */
    public String logUri;
    /**
     * 车系名
     */
    public String vehicleSeries;
    /**
     * 品牌大类
     */
    public String brandType;
    /**
     * 车型
     */
    public String carName;
    /**
     * 途虎车型ID
     */
    public String tuhuVehicleId;
    /**
     * 品牌
     */
    public String brand;
    /**
     * 车系
     */
    public String vehicle;


    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getTuhuVehicleId() {
        return tuhuVehicleId;
    }

    public void setTuhuVehicleId(String tuhuVehicleId) {
        this.tuhuVehicleId = tuhuVehicleId;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public String getBrandType() {
        return brandType;
    }

    public void setBrandType(String brandType) {
        this.brandType = brandType;
    }

    public String getLogUri() {
        return logUri;
    }

    public void setLogUri(String logUri) {
        this.logUri = logUri;
    }

    public String getVehicleSeries() {
        return vehicleSeries;
    }

    public void setVehicleSeries(String vehicleSeries) {
        this.vehicleSeries = vehicleSeries;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Must read in the same order writeToParcel writes: id, brandId, logUri, vehicleSeries,
     * brandType, carName, tuhuVehicleId, brand, vehicle. Every string is positional in the parcel,
     * so adding, removing or swapping a field in only one of the two methods shifts every later
     * value into the wrong field.
     */
    public VehicleSeries(Parcel in) {
        this.id = in.readString();
        this.brandId = in.readString();
        this.logUri = in.readString();
        this.vehicleSeries = in.readString();
        this.brandType = in.readString();
        this.carName = in.readString();
        this.tuhuVehicleId = in.readString();
        this.brand = in.readString();
        this.vehicle = in.readString();
    }
    /**
     * Leaves every field null. It is declared explicitly because the Parcel constructor above
     * would otherwise remove the implicit no-argument constructor.
     */
    public VehicleSeries() {
    }

    @Override
    public int describeContents() {
        // Returns zero because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so fields that were never set are read back as null rather
        // than failing.
        dest.writeString(this.id);
        dest.writeString(this.brandId);
        dest.writeString(this.logUri);
        dest.writeString(this.vehicleSeries);
        dest.writeString(this.brandType);
        dest.writeString(this.carName);
        dest.writeString(this.tuhuVehicleId);
        dest.writeString(this.brand);
        dest.writeString(this.vehicle);
    }

    /**
     * Android finds this public static field by name when it unparcels a VehicleSeries. newArray
     * only allocates an array of nulls of the given size.
     */
    public static final Creator<VehicleSeries> CREATOR = new Creator<VehicleSeries>() {
        public VehicleSeries createFromParcel(Parcel source) {
            return new VehicleSeries(source);
        }

        public VehicleSeries[] newArray(int size) {
            return new VehicleSeries[size];
        }
    };

    @Override
    public String toString() {
        // Null fields print as "null", and each field is followed by a comma, including the last
        // one before the closing brace.
        StringBuilder sb = new StringBuilder("VehicleSeries::{");
        sb.append("id=").append(this.id).append(",");
        sb.append("brandId=").append(this.brandId).append(",");
        sb.append("logUri=").append(this.logUri).append(",");
        sb.append("vehicleSeries=").append(this.vehicleSeries).append(",");
        sb.append("brandType=").append(this.brandType).append(",");
        sb.append("carName=").append(this.carName).append(",");
        sb.append("tuhuVehicleId=").append(this.tuhuVehicleId).append(",");
        sb.append("brand=").append(this.brand).append(",");
        sb.append("vehicle=").append(this.vehicle).append(",");
        sb.append("}");
        return sb.toString();
    }
}

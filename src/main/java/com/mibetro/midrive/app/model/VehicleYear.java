/*
 * Holds one model-year entry for a vehicle as six public strings: its id, years, vehicleId,
 * tuhuVehicleId, paiLiangId and paiLiang. The class implements Parcelable so the entry can pass
 * between Android components. writeToParcel and the Parcel constructor move the fields in one
 * shared fixed order, and CREATOR calls that constructor to rebuild instances. toString prints
 * every field.
 */
package com.mibetro.midrive.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleYear implements Parcelable {

    public String id;
    /**
     * 年款
     */
    public String years;
    /**
     * VehicleId
     */
    public String vehicleId;
    /**
     * 途虎车型ID
     */
    public String tuhuVehicleId;
    /**
     * 排量ID
     */
    public String paiLiangId;
    /**
     * 排量
     */
    public String paiLiang;

    public String getPaiLiang() {
        return paiLiang;
    }

    public void setPaiLiang(String paiLiang) {
        this.paiLiang = paiLiang;
    }

    /**
     * Leaves every field null. It is needed explicitly because declaring the Parcel constructor
     * removes the implicit no-argument one.
     */
    public VehicleYear() {
    }

    public String getPaiLiangId() {
        return paiLiangId;
    }

    public void setPaiLiangId(String paiLiangId) {
        this.paiLiangId = paiLiangId;
    }

    public String getTuhuVehicleId() {
        return tuhuVehicleId;
    }

    public void setTuhuVehicleId(String tuhuVehicleId) {
        this.tuhuVehicleId = tuhuVehicleId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    /**
     * Reads id, years, vehicleId, tuhuVehicleId, paiLiangId and paiLiang in the exact order
     * writeToParcel writes them. A field added or moved in only one of the two methods makes later
     * values land in the wrong fields.
     */
    public VehicleYear(Parcel in) {
        this.id = in.readString();
        this.years = in.readString();
        this.vehicleId = in.readString();
        this.tuhuVehicleId = in.readString();
        this.paiLiangId = in.readString();
        this.paiLiang = in.readString();
    }
    @Override
    public int describeContents() {
        // Returns zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so fields that were never set come back null after
        // unparcelling.
        dest.writeString(this.id);
        dest.writeString(this.years);
        dest.writeString(this.vehicleId);
        dest.writeString(this.tuhuVehicleId);
        dest.writeString(this.paiLiangId);
        dest.writeString(this.paiLiang);
    }

    /**
     * Android reads this public static field by name to rebuild VehicleYear objects. newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Creator<VehicleYear> CREATOR = new Creator<VehicleYear>() {
        public VehicleYear createFromParcel(Parcel source) {
            return new VehicleYear(source);
        }

        public VehicleYear[] newArray(int size) {
            return new VehicleYear[size];
        }
    };

    @Override
    public String toString() {
        // Null fields print as "null", and a comma follows every field, including the last one
        // before the closing brace.
        StringBuilder sb = new StringBuilder("VehicleYear::{");
        sb.append("id=").append(this.id).append(",");
        sb.append("years=").append(this.years).append(",");
        sb.append("vehicleId=").append(this.vehicleId).append(",");
        sb.append("tuhuVehicleId=").append(this.tuhuVehicleId).append(",");
        sb.append("paiLiangId=").append(this.paiLiangId).append(",");
        sb.append("paiLiang=").append(this.paiLiang).append(",");
        sb.append("}");
        return sb.toString();
    }
}

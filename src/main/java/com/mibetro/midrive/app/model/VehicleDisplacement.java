/*
 * Holds one displacement entry for a vehicle as four public strings: its own id, vehicleId,
 * tuhuVehicleId and the displacement text. The class implements Parcelable so Android components
 * can pass it to each other. writeToParcel and the Parcel constructor move the four fields in one
 * fixed order, and CREATOR calls that constructor to rebuild single instances. toString prints
 * every field.
 */
package com.mibetro.midrive.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleDisplacement implements Parcelable {

    public String id;
    /**
     * VehicleId
     */
    public String vehicleId;
    /**
     * 途虎车型ID
     */
    public String tuhuVehicleId;
    /**
     * 排量
     */
    public String paiLiangs;


    /**
     * Leaves every field null. It has to be declared explicitly, because declaring the Parcel
     * constructor removes the implicit no-argument one.
     */
    public VehicleDisplacement() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getTuhuVehicleId() {
        return tuhuVehicleId;
    }

    public void setTuhuVehicleId(String tuhuVehicleId) {
        this.tuhuVehicleId = tuhuVehicleId;
    }

    public String getPaiLiangs() {
        return paiLiangs;
    }

    public void setPaiLiangs(String paiLiangs) {
        this.paiLiangs = paiLiangs;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, vehicleId, tuhuVehicleId, paiLiangs. If
     * a field is added or moved in one method without the same change in the other, values load
     * into the wrong fields.
     */
    public VehicleDisplacement(Parcel in) {
        this.id = in.readString();
        this.vehicleId = in.readString();
        this.tuhuVehicleId = in.readString();
        this.paiLiangs = in.readString();
    }
    @Override
    public int describeContents() {
        // Returns zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null as well, so fields that were never set come back
        // null after the round trip.
        dest.writeString(this.id);
        dest.writeString(this.vehicleId);
        dest.writeString(this.tuhuVehicleId);
        dest.writeString(this.paiLiangs);
    }

    /**
     * Android looks up this public static field by name when it rebuilds the object. newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Creator<VehicleDisplacement> CREATOR = new Creator<VehicleDisplacement>() {
        public VehicleDisplacement createFromParcel(Parcel source) {
            return new VehicleDisplacement(source);
        }

        public VehicleDisplacement[] newArray(int size) {
            return new VehicleDisplacement[size];
        }
    };

    @Override
    public String toString() {
        // Unset fields print as "null", and a comma comes before the closing brace, for example
        // VehicleDisplacement::{id=7,vehicleId=null,tuhuVehicleId=null,paiLiangs=null,}.
        StringBuilder sb = new StringBuilder("VehicleDisplacement::{");
        sb.append("id=").append(this.id).append(",");
        sb.append("vehicleId=").append(this.vehicleId).append(",");
        sb.append("tuhuVehicleId=").append(this.tuhuVehicleId).append(",");
        sb.append("paiLiangs=").append(this.paiLiangs).append(",");
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Describes a car series by its id, name and owning brand, and moves between Android components as
 * a Parcelable. writeToParcel writes five fields, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order. toString builds a one-line debug text.
 */
package com.mibetro.midrive.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CarSeries implements Parcelable {

    public long id;

    public String seriesName;

    public long brandId;

    public String brandName;

    public long createTimeStamp;

    /**
     * Leaves every field at its default: 0 for the longs and null for the strings.
     */
    public CarSeries() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public long getBrandId() {
        return brandId;
    }

    public void setBrandId(long brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    /**
     * The reads must follow writeToParcel's order exactly: long, String, long, String, long.
     * Adding a field means changing both methods together, or values shift into the wrong fields.
     */
    public CarSeries(Parcel in) {
        id = in.readLong();
        seriesName = in.readString();
        brandId = in.readLong();
        brandName = in.readString();
        createTimeStamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(seriesName);
        dest.writeLong(brandId);
        dest.writeString(brandName);
        dest.writeLong(createTimeStamp);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework looks up this static field by name to rebuild instances. newArray
     * only allocates the array, so its entries start as null.
     */
    public static final Creator<CarSeries> CREATOR = new Creator<CarSeries>() {
        @Override
        public CarSeries createFromParcel(Parcel in) {
            return new CarSeries(in);
        }

        @Override
        public CarSeries[] newArray(int size) {
            return new CarSeries[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("id=").append(id) .append(",");
        builder.append("seriesName=").append(seriesName) .append(",");
        builder.append("brandId=").append(brandId) .append(",");
        builder.append("brandName=").append(brandName) .append(",");
        builder.append("createTimeStamp=").append(createTimeStamp) .append(",");

        // The text is wrapped as CarBrand::{...}, and every field, the last one included, is
        // followed by a comma, e.g.
        // CarBrand::{id=3,seriesName=null,brandId=1,brandName=null,createTimeStamp=0,}.
        return "CarBrand::{"+builder.toString()+"}";
    }
}

/*
 * Carries a directory string and a camera id between Android components through a Parcel.
 * writeToParcel writes the string and then the int, and the Parcel constructor reads them back in
 * that same order, so adding a field means changing both.
 */
package com.mibetro.dashcam.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MeidaSourcesNode implements Parcelable {
    public String mDirectory;
    public int mCameraId;

    public MeidaSourcesNode(Parcel in) {
        mDirectory = in.readString();
        mCameraId = in.readInt();
    }

    public MeidaSourcesNode(String directory, int cameraId) {
        this.mDirectory = directory;
        mCameraId = cameraId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDirectory);
        dest.writeInt(mCameraId);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android unmarshals a Parcelable through this public static CREATOR field; newArray lets it
     * build typed arrays of nodes.
     */
    public static final Creator<MeidaSourcesNode> CREATOR = new Creator<MeidaSourcesNode>() {
        @Override
        public MeidaSourcesNode createFromParcel(Parcel in) {
            return new MeidaSourcesNode(in);
        }

        @Override
        public MeidaSourcesNode[] newArray(int size) {
            return new MeidaSourcesNode[size];
        }
    };
}

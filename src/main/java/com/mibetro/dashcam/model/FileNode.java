package com.mibetro.dashcam.model;

/**
 * One file of a text-family camera's list: its path on the camera (e.g. "/SD/Normal/A.MP4"), size
 * in bytes, time ("yyyy-MM-dd HH:mm:ss") and format.
 */
public class FileNode {
    public enum Format {
        all, mov, mp4, avi, jpeg
    }

    public String mName;
    public long mSize;
    public String mTime;
    public Format mFormat;
}

/*
 * Holds one video entry as a file name plus directory path and derives its other values from those
 * two. Date and time come from the underscore-separated parts of the name without its extension.
 * MediaHelper builds two URLs: a file URL from path and name, and a thumbnail URL from the name
 * alone. Each derived value is cached in its field after the first call, so later calls ignore the
 * host argument.
 */
package com.mibetro.smartmirror.model;

import android.text.TextUtils;

import com.mibetro.smartmirror.util.MediaHelper;

public class CardvrVideo {
    String date, time, name, path, videoUrl,thumbUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTime() {
        if (time == null && name != null) {
            // For example, "A_20200101_120000.mp4" becomes ["A", "20200101", "120000"], and
            // "120000" is cached as the time.
            String[] strings = name.substring(0, name.lastIndexOf(".")).split("_");
            setTime(strings[strings.length - 1]);
        }
        return time;
    }

    public boolean isAvailable() {
        // Requires exactly three underscore parts, which is what getDate and getTime index into.
        String[] strings = name.substring(0, name.lastIndexOf(".")).split("_");
        return strings.length == 3;
    }

    public String getDate()   {
        if (date == null && name != null) {
            String[] strings = name.substring(0, name.lastIndexOf(".")).split("_");
            setDate(strings[strings.length - 2]);
        }
        return date;
    }

    public String getVideoUrl(String videoUrlHost) {
        // Both path and name must be set. Otherwise nothing is built and the method returns null,
        // or whatever setVideoUrl stored.
        if (videoUrl == null && name != null && path != null) {
            setVideoUrl(MediaHelper.buildFileUrl(path, name, videoUrlHost));
        }
        return videoUrl;
    }
    public String getThumbUrl(String imageUrlHost) {
        if (thumbUrl == null && name != null) {
            // Unlike the video URL, the thumbnail needs only the name, so it can be built while
            // the path is still null.
            setThumbUrl(MediaHelper.buildThumbnailUrl(name, imageUrlHost));
        }
        return thumbUrl;
    }

    public String getFileName() {
        return path + name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    public int getType(){
        // A path containing "protect" returns 2. Any other path, including a null or empty one,
        // returns 1.
        if (!TextUtils.isEmpty(path) && path.contains("protect")) {
            return 2;
        } else {
            return 1;
        }
    }
}

/*
 * Holds one photo entry as a file name plus directory path and derives its other values from those
 * two. Date and time come from the underscore-separated parts of the name without its extension,
 * and the image URL comes from MediaHelper. Each derived value is computed on first request and
 * then cached in its field.
 */
package com.mibetro.smartmirror.model;

import android.text.TextUtils;

import com.mibetro.smartmirror.util.MediaHelper;

public class CardvrPhoto {
    /**
     * Only name and path are set directly; date, time and imageUrl stay null until their getters
     * fill them in or a setter assigns them.
     */
    String date, time, name, path, imageUrl;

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
            // Drops the extension and splits on underscores. For example, "A_20200101_120000.jpg"
            // gives ["A", "20200101", "120000"], and the last part, "120000", is stored as the
            // time.
            String[] strings = name.substring(0, name.lastIndexOf(".")).split("_");
            setTime(strings[strings.length - 1]);
        }
        return time;
    }

    public boolean isAvailable() {
        // True only for exactly three parts, the shape that getDate and getTime assume when they
        // take the second-to-last and last parts.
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

    public String getImageUrl(String imageUrlHost) {
        if (imageUrl == null && name != null) {
            // The host only matters on the first call. After that the cached URL is returned even
            // if a different host is passed.
            setImageUrl(MediaHelper.buildPathUrl(path, name, imageUrlHost));
        }
        return imageUrl;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public int getType() {
        // Any path containing "protect" maps to 2. Every other path maps to 1, including a null or
        // empty one.
        if (!TextUtils.isEmpty(path) && path.contains("protect")) {
            return 2;
        } else {
            return 1;
        }
    }

}

package com.mibetro.midrive.download.options;

import android.net.Uri;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.CommonUtils;

/**
 * How a download is named on disk.
 */
public class DownloadOptions {

    /**
     * The URL's last path segment, or the URL's MD5 when it has none.
     */
    public String toFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? CommonUtils.getStringMd5(url) : name;
    }
}

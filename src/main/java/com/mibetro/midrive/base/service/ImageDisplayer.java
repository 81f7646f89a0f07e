package com.mibetro.midrive.base.service;

import android.widget.ImageView;

import com.mibetro.midrive.base.service.callback.ImageLoadListener;

/**
 * Loads an image from a URL or a local path into a view; the Refresh forms bypass the cache when
 * refresh is true.
 */
public interface ImageDisplayer {
    void displayImage(String url, ImageView imageView);

    void displayImageRefresh(String url, ImageView imageView, boolean refresh);

    void displayThumbnail(String url, ImageView imageView);

    void displayThumbnailRefresh(String url, ImageView imageView, boolean refresh);

    void loadImage(String url, ImageLoadListener listener);
}

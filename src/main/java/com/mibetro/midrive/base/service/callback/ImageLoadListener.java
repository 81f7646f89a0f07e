/*
 * Reports the stages of loading an image for a URI into a view: start, percent progress,
 * completion with the Bitmap, and cancellation, with int status codes 0 to 4.
 */
package com.mibetro.midrive.base.service.callback;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    int STATUS_NONE = 0;
    int STATUS_LOADING = 1;
    int STATUS_COMPLETE = 2;
    int STATUS_FAILED = 3;
    int STATUS_CANCELLED = 4;

    void onLoadingStarted(String imageUri, View view);

    void onLoadingProgress(String imageUri, View view, int percent);

    void onLoadingComplete(String imageUri, View view, Bitmap bitmap);

    void onLoadingCancelled(String imageUri, View view);
}

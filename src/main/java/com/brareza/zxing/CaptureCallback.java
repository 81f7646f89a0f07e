package com.brareza.zxing;

import android.graphics.Bitmap;

/**
 * What a CaptureFragment reports to its host: a decoded code, or a camera that failed to open or
 * to start scanning.
 */
public interface CaptureCallback {
    /**
     * The decoded text and the frame's greyscale thumbnail, which may be null.
     */
    void onDecodeResult(String result, Bitmap barcode);

    /**
     * The camera could not be opened; the fragment finishes its activity after this.
     */
    void onCameraError(Exception e);

    /**
     * The camera opened, but the decode handler could not be started.
     */
    void onCameraCheckError(Exception e);
}

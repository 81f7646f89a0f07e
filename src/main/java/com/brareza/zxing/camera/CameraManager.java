package com.brareza.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.brareza.zxing.util.LogUtils;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Stand-in for the scanner's camera manager: the phone camera is a device that can't be had here.
 * It opens no camera and delivers no preview frames; it keeps the driver and preview state and
 * the framing rectangle, so the scanning screen runs as it would before a code is seen. The
 * preview is taken to be the size of the screen.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    private static CameraManager cameraManager;

    private final Context context;
    private Rect framingRect;
    private SurfaceHolder surfaceHolder;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * The open camera, or null: no camera is ever opened here.
     */
    public static Camera getCamera() {
        return null;
    }

    /**
     * Binds the preview surface. Nothing is opened, so this never fails.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        LogUtils.debug(TAG, "openDriver");
        surfaceHolder = holder;
    }

    public void closeDriver() {
        LogUtils.debug(TAG, "closeDriver");
        stopPreview();
        surfaceHolder = null;
    }

    public void startPreview() {
        if (surfaceHolder != null) {
            previewing = true;
        }
    }

    public void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /**
     * Asks for the next preview frame, to arrive as message on handler with the frame's width,
     * height and bytes. The request stays pending, since no camera produces frames.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (previewing) {
            previewHandler = handler;
            previewMessage = message;
        }
    }

    /**
     * A centred square, five eighths of the screen's shorter side, a third of the way down. On a
     * 1080 x 1920 screen this is 675 px wide, at left 202 and top 415.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int size = Math.min(width, height) * 5 / 8;
            int left = (width - size) / 2;
            int top = (height - size) / 3;
            framingRect = new Rect(left, top, left + size, top + size);
            LogUtils.debug(TAG, "framingRect:" + framingRect);
        }
        return framingRect;
    }

    /**
     * The part of a preview frame inside the framing rectangle, for the decoder.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = new Rect(getFramingRect());
        if (!rect.intersect(0, 0, width, height)) {
            rect.set(0, 0, width, height);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}

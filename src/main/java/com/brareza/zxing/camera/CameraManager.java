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
 * The scanner's camera: opens the back camera onto the preview surface, starts and stops the
 * preview, and hands one preview frame at a time to the decode handler. The framing rectangle is
 * in screen pixels; the decoder reads the same area of the frame, scaled to the preview size.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Camera.Size previewSize;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;

    /**
     * Each frame goes to the handler that asked for it, once; the next frame waits for the next
     * request.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            if (handler != null && previewSize != null) {
                previewHandler = null;
                handler.obtainMessage(previewMessage, previewSize.width, previewSize.height, data).sendToTarget();
            }
        }
    };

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
     * The open camera, or null while the driver is closed.
     */
    public static Camera getCamera() {
        return cameraManager == null ? null : cameraManager.camera;
    }

    /**
     * Opens the back camera onto the surface. A portrait screen shows the preview turned by 90
     * degrees, as the sensor lies along the long side.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        LogUtils.debug(TAG, "openDriver");
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
            camera.setPreviewDisplay(holder);
            previewSize = camera.getParameters().getPreviewSize();
            framingRectInPreview = null;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            camera.setDisplayOrientation(dm.widthPixels < dm.heightPixels ? 90 : 0);
        }
    }

    public void closeDriver() {
        LogUtils.debug(TAG, "closeDriver");
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        previewHandler = null;
    }

    /**
     * Asks for the next preview frame, to arrive as message on handler with the frame's width,
     * height and bytes.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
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
     * The framing rectangle in preview pixels. When the screen is portrait and the frame
     * landscape, the screen's vertical runs along the frame's horizontal.
     */
    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && previewSize != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Rect r = getFramingRect();
            int w = dm.widthPixels, h = dm.heightPixels, pw = previewSize.width, ph = previewSize.height;
            if ((w < h) != (pw < ph)) {
                framingRectInPreview = new Rect(r.top * pw / h, r.left * ph / w, r.bottom * pw / h, r.right * ph / w);
            } else {
                framingRectInPreview = new Rect(r.left * pw / w, r.top * ph / h, r.right * pw / w, r.bottom * ph / h);
            }
        }
        return framingRectInPreview;
    }

    /**
     * The part of a preview frame inside the framing rectangle, for the decoder.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = new Rect(getFramingRectInPreview());
        if (!rect.intersect(0, 0, width, height)) {
            rect.set(0, 0, width, height);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}

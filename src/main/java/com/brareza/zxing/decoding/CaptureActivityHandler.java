package com.brareza.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brareza.zxing.CaptureFragment;
import com.brareza.zxing.R;
import com.brareza.zxing.camera.CameraManager;
import com.brareza.zxing.util.LogUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan loop on the main thread: asks the camera for a preview frame, has it decoded on a
 * background thread, and either hands the result to the fragment or asks for the next frame.
 * After a result it waits for restart_preview.
 */
public final class CaptureActivityHandler extends Handler {

    private static final String TAG = "CaptureActivityHandler";
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private final CaptureFragment fragment;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    /**
     * With no formats given, QR codes, Data Matrix and the common 1D codes are read. A null
     * character set lets the reader guess.
     */
    public CaptureActivityHandler(CaptureFragment fragment, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.fragment = fragment;
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
            decodeFormats.add(BarcodeFormat.DATA_MATRIX);
            decodeFormats.add(BarcodeFormat.EAN_13);
            decodeFormats.add(BarcodeFormat.EAN_8);
            decodeFormats.add(BarcodeFormat.UPC_A);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeFormats.add(BarcodeFormat.CODE_39);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    getLooper().quit();
                }
            }
        };

        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            LogUtils.debug(TAG, "Got restart preview message");
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            LogUtils.debug(TAG, "Got decode succeeded message");
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(BARCODE_BITMAP);
            fragment.handleDecode((Result) message.obj, barcode);
        } else if (message.what == R.id.decode_failed) {
            // Nothing was found in that frame, so the next one is asked for.
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    /**
     * Stops the preview and the decode thread, waiting up to half a second for it, and drops any
     * result still queued.
     */
    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(decodeHandler, R.id.quit).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
            fragment.drawViewfinder();
        }
    }

    /**
     * Runs on the decode thread and answers with decode_succeeded, carrying the result and a
     * greyscale thumbnail of the frame, or decode_failed.
     */
    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = reader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // nothing found in this frame
        } finally {
            reader.reset();
        }

        if (rawResult != null) {
            Message message = Message.obtain(this, R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            int[] pixels = source.renderThumbnail();
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(this, R.id.decode_failed).sendToTarget();
        }
    }
}

/*
 * Stand-in for the Umeng share SDK's image (Umeng share is not served): a bitmap or encoded
 * bytes, written out in compressFormat when a platform needs bytes.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UMImage extends BaseMediaObject {
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private byte[] bytes;
    private Bitmap bitmap;

    public UMImage(Context context, byte[] bytes) {
        this.bytes = bytes;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public byte[] toByte() {
        if (bytes == null && bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(compressFormat, 100, out);
            bytes = out.toByteArray();
        }
        return bytes;
    }
}

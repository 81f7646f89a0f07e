/*
 * All five public methods funnel into load, which differs only in target size (0 for full size,
 * 320 for thumbnails), cache use, and whether a view, a listener or both receive the result. load
 * tags the view with its URL and then either decodes a local file on the calling thread or queues
 * a Volley ImageRequest through the shared HttpApi. Every path ends in deliver, which sets the
 * bitmap and notifies the listener.
 */
package com.mibetro.midrive.base.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;

/**
 * ImageDisplayer on Volley's ImageRequest; local paths are decoded directly (a video file gives a
 * frame).
 */
class VolleyImageDisplayer implements ImageDisplayer {
    /**
     * Pixel bound for both width and height of thumbnails. Passing 0 for both to ImageRequest
     * keeps the decoded image at full size.
     */
    private static final int THUMBNAIL_SIZE = 320;
    private final HttpApi httpApi;

    VolleyImageDisplayer(HttpApi httpApi) {
        this.httpApi = httpApi;
    }

    @Override
    public void displayImage(String url, ImageView imageView) {
        displayImageRefresh(url, imageView, false);
    }

    @Override
    public void displayImageRefresh(String url, ImageView imageView, boolean refresh) {
        load(url, imageView, 0, refresh, null);
    }

    @Override
    public void displayThumbnail(String url, ImageView imageView) {
        displayThumbnailRefresh(url, imageView, false);
    }

    @Override
    public void displayThumbnailRefresh(String url, ImageView imageView, boolean refresh) {
        load(url, imageView, THUMBNAIL_SIZE, refresh, null);
    }

    @Override
    public void loadImage(String url, ImageLoadListener listener) {
        load(url, null, 0, false, listener);
    }

    private void load(final String url, final ImageView view, int maxSize, boolean refresh, final ImageLoadListener listener) {
        // A null URL returns silently, so neither the view nor the listener hears anything.
        if (url == null) {
            return;
        }
        if (view != null) {
            // The tag records the latest URL asked for on this view, and deliver compares the
            // arriving URL against it.
            view.setTag(url);
        }
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }
        if (!url.startsWith("http")) {
            // A local video file shows a frame of it.
            String path = url.replaceFirst("^file://", "");
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            deliver(url, view, bitmap != null ? bitmap : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND), listener);
            return;
        }
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                deliver(url, view, bitmap, listener);
            }
        }, maxSize, maxSize, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error reaches deliver with a null bitmap, so the view keeps whatever
                // it showed.
                deliver(url, view, null, listener);
            }
        });
        // With refresh set, the request neither reads nor writes Volley's cache and always goes to
        // the network.
        request.setShouldCache(!refresh);
        httpApi.addRequest(request);
    }

    /**
     * A view that was given another URL meanwhile keeps its image; a failed load reaches the
     * listener as cancelled.
     */
    private void deliver(String url, ImageView view, Bitmap bitmap, ImageLoadListener listener) {
        if (view != null && bitmap != null && url.equals(view.getTag())) {
            view.setImageBitmap(bitmap);
        }
        if (listener != null) {
            if (bitmap != null) {
                listener.onLoadingComplete(url, view, bitmap);
            } else {
                listener.onLoadingCancelled(url, view);
            }
        }
    }
}

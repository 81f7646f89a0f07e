/*
 * Pages through a list of image URLs in a ViewPager, one zoomable photo per page. instantiateItem
 * inflates a page, adds it to the container, starts a load through the image displayer and returns
 * the page view itself as the page key. isViewFromObject compares by identity, and destroyItem
 * removes that same view. Taps on a photo go to the listener set through setTapListener.
 */
package com.mibetro.smartmirror.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.smartmirror.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;

    private List<String> urls;

    private View.OnClickListener tapListener;

    private ImageDisplayer imageLoader;

    /**
     * The field is read at tap time, so setting it after pages exist still takes effect; null
     * turns tap forwarding off.
     */
    public void setTapListener(View.OnClickListener tapListener) {
        this.tapListener = tapListener;
    }

    public PhotoPagerAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
        imageLoader = ServiceProvider.getImageDisplayer(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View photoView = View.inflate(context, R.layout.item_photo_view, null);
        // The position tag lets other code find the page view for a given index.
        photoView.setTag(position);
        container.addView(photoView);
        final PhotoView mPhotoView = (PhotoView) photoView.findViewById(R.id.photo_view);
        mPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View v, float x, float y) {
                if (tapListener != null) {
                    // The PhotoView is passed as the clicked view, not the page root.
                    tapListener.onClick(mPhotoView);
                }
            }

            // PhotoView 1.2.4 reports no taps outside the photo.
            public void onOutsidePhotoTap() {
                if (tapListener != null) {
                    tapListener.onClick(mPhotoView);
                }
            }
        });
        imageLoader.loadImage(urls.get(position), new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingProgress(String imageUri, View view, int progress) {
                // Zoom stays off while loading, so the placeholder cannot be zoomed. On completion
                // the bitmap is set first and zoom is turned back on.
                mPhotoView.setZoomable(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                mPhotoView.setImageBitmap(bitmap);
                mPhotoView.setZoomable(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                mPhotoView.setZoomable(false);
            }
        });
        return photoView;
    }

    @Override
    public int getCount() {
        // There is one page per URL; the list is held by reference, so the caller's list decides
        // the count.
        return urls.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

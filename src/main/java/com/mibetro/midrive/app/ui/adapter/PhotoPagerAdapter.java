/*
 * Supplies ViewPager pages that each show one image from a URL list in a zoomable PhotoView,
 * loaded from the local media cache through the image displayer. instantiateItem inflates a page,
 * adds it to the container and hands its PhotoView to loadImage, which wires the tap listener and
 * starts the load. The page view itself is the key that isViewFromObject and destroyItem use.
 * getItemPosition returns POSITION_NONE, so after notifyDataSetChanged the pager recreates every
 * page.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {

    private static final String TAG = "g";
    /**
     * The constructor keeps the caller's list itself rather than a copy, so getCount reflects
     * later changes to that list.
     */
    private ArrayList<String> imageUrls;
    private Context context;
    private ImageDisplayer imageLoader;

    private LocalMediaCache fileCache;

    private View.OnClickListener itemClickListener;

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PhotoPagerAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.imageUrls = list;
        imageLoader = ServiceProvider.getImageDisplayer(context);
        fileCache = LocalMediaCache.getInstance(context);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added by hand, so the same view can be returned as the
        // page key and removed in destroyItem.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo_view, null);
        container.addView(view);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.photo_view);

        loadImage(imageUrls.get(position), photoView);
        Logger.debug(TAG, "instantiateItem  " + position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void loadImage(String url, Object target) {

        final PhotoView photoView = (PhotoView) target;
        // A tap on the photo reports a click with the PhotoView.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(photoView);
                }
            }
        });

        String imageUrl = "file://" + fileCache.getLocalMediaItem(url).getPath();

        imageLoader.loadImage(imageUrl, new ImageLoadListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingProgress(String imageUri, View view, int failType) {
                photoView.setImageResource(R.mipmap.ic_device_image_err);
                photoView.setZoomable(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoView.setImageBitmap(loadedImage);
                // Zoom is turned on only once a real bitmap is shown; the error image is set with
                // zoom off.
                photoView.setZoomable(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // The image displayer reports a failed load as cancelled.
                photoView.setImageResource(R.mipmap.ic_device_image_err);
                photoView.setZoomable(false);
            }

        });
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

/*
 * Pages through photos in a ViewPager, loading each page's image from the item's download URL into
 * a zoomable PhotoView. Taps on a photo go to one optional click listener. instantiateItem
 * inflates and attaches a page and starts loadPhoto, whose image callbacks switch the view between
 * the loaded bitmap with zoom on and an error image with zoom off. Each page is keyed by its own
 * root view, which destroyItem removes and isViewFromObject matches.
 */
package com.mibetro.dashcam.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {

    private static final String TAG = "f";

    private Context context;
    /**
     * Held by reference; getCount reads its size on each call, so the list must not be null.
     */
    private ArrayList<MediaFileItem> items;
    private ImageDisplayer imageLoader;
    private View.OnClickListener clickListener;

    public void setOnPhotoClickListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    public PhotoPagerAdapter(Context context, ArrayList<MediaFileItem> items){
        this.context = context;
        this.items = items;
        imageLoader = ServiceProvider.getImageDisplayer(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added by hand, since ViewPager expects the page to be in
        // the container when instantiateItem returns.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.dc_item_photo_view, null);
        container.addView(view);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.photo_view);
        loadPhoto(items.get(position), photoView);
        Logger.debug(TAG, "instantiateItem  " + position);
        // The page view itself is the key object that ViewPager passes back to destroyItem and
        // isViewFromObject.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The container argument is cast to PhotoView, so callers must pass the page's PhotoView.
     */
    private void loadPhoto(MediaFileItem item, Object container) {
        String imgUrl = item.getDownloadUrl();

        final PhotoView photoView = (PhotoView)container;
        // The listener is read at tap time and receives the PhotoView as its view argument.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (clickListener != null) {
                    clickListener.onClick(photoView);
                }
            }

            // PhotoView 1.2.4 reports no outside taps, so nothing calls this one.
            public void onOutsidePhotoTap() {
                if (clickListener != null) {
                    clickListener.onClick(photoView);
                }
            }
        });

        imageLoader.loadImage(imgUrl, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingProgress(String imageUri, View view, int progress) {
                photoView.setImageResource(R.mipmap.dc_ic_device_image_err);
                photoView.setZoomable(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Zoom is enabled only once a real bitmap is shown, so the error image can't be
                // zoomed.
                photoView.setImageBitmap(loadedImage);
                photoView.setZoomable(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // The image displayer reports a failed load as cancelled.
                photoView.setImageResource(R.mipmap.dc_ic_device_image_err);
                photoView.setZoomable(false);
            }
        });
    }

    /**
     * Returning POSITION_NONE makes ViewPager destroy and rebuild every page on
     * notifyDataSetChanged, which reloads each visible image.
     */
    @Override
    public int getItemPosition(Object object) {
        // refresh all items
        return POSITION_NONE;
    }
}

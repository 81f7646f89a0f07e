/*
 * Shows how many recordings and photos the device holds in each media category, and opens a
 * browser screen for a category when its row is tapped. Each resume schedules loadMediaData half a
 * second later. It requests the counts for the current user, writes them into six reused
 * MediaCategory objects built in initViews, rebuilds the items list in a fixed order, drops
 * categories with a negative count and refreshes the adapter. The adapter and its view holders
 * read the shared items list directly. Pressing back asks for confirmation before leaving.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.cardvr.PhotoCountRequest;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmartMirrorGalleryActivity extends BaseDeviceActivity {


    private static final String TAG = "SmartMirrorGalleryActivity";

    /**
     * Shared list the adapter reads. It is rebuilt on each successful load, so it holds at most
     * six entries, each one of the category fields below.
     */
    private List<MediaCategory> items = new ArrayList<>();
    private RecyclerView mediaList;
    private GalleryAdapter adapter;
    /**
     * These objects are reused across loads: only count changes, while typeName stays fixed and
     * serves as the key in bind and onClick.
     */
    private MediaCategory normalItem;
    private MediaCategory eventItem;
    private MediaCategory crashItem;
    private MediaCategory backNormalItem;
    private MediaCategory pictureItem;

    private MediaCategory parkMonitorItem;

    /**
     * Pairs a count with a type key. The typeName must match one of the case labels in bind, or
     * the row keeps whatever the recycled holder showed before.
     */
    public class MediaCategory {
        int count;
        String typeName;

        public MediaCategory(int count, String type) {
            this.count = count;
            this.typeName = type;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_device_gallery);
        setTitle(R.string.gallery);

        initViews();
    }

    private void initViews() {
        // Counts start at zero, but items stays empty until the first load succeeds, so no rows
        // appear before then.
        normalItem = new MediaCategory(0, "Normal");
        eventItem = new MediaCategory(0, "Event");
        backNormalItem = new MediaCategory(0, "BackNormal");
        crashItem = new MediaCategory(0, "Crash");
        pictureItem = new MediaCategory(0, "Picture");
        parkMonitorItem = new MediaCategory(0, "ParkMonitor");

        mediaList = (RecyclerView) findViewById(R.id.media_list);
        mediaList.setLayoutManager(new LinearLayoutManager(this));
        mediaList.setItemAnimator(new DefaultItemAnimator());
        // Changes in the number of rows don't resize the RecyclerView itself.
        mediaList.setHasFixedSize(true);
        adapter = new GalleryAdapter();
        mediaList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load runs 500 ms after resume, and every resume triggers a fresh request.
        // loadMediaData rechecks the lifecycle because the activity may have paused during the
        // delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMediaData();
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. Cancel has no listener and only dismisses the
        // dialog; confirm calls exitGallery.
        MessageDialog exitDialog = new MessageDialog(this);
        exitDialog.setMessage(getString(R.string.sm_device_exit_toast, MediaHelper.getProductForm(getPlugin(), this)));
        exitDialog.setLeftButton(getString(R.string.cancel), null);
        exitDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitGallery();
            }
        });
        exitDialog.show();
    }

    private void loadMediaData() {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        // The user name is read before the request starts and passed to requestPhotoCount below.
        final String userId = BaseApplication.fromContext(this).getUserToken().getUserName();
        showLoading();
        new PhotoCountRequest(this, new ResultCallback<PhotoCountRequest.VideoCounts>() {
            @Override
            public void onSuccess(PhotoCountRequest.VideoCounts requestResult) {
                hideLoadingDialog();
                // The loading dialog is hidden before this check, so it is dismissed even when a
                // late result is discarded.
                if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }

                // Clearing before re-adding keeps repeated loads from duplicating rows. The add
                // order below sets the on-screen order: Normal, Event, BackNormal, Crash,
                // ParkMonitor, Picture.
                if (items.size() > 0) {
                    items.clear();
                }
                // Result fields map to categories as keypoint to Event, protect to Crash, back to
                // BackNormal, monitor to ParkMonitor and normalPhotos to Picture.
                normalItem.count = requestResult.normalVideos;
                eventItem.count = requestResult.keypointVideos;
                crashItem.count = requestResult.protectVideos;
                backNormalItem.count = requestResult.backVideos;
                parkMonitorItem.count = requestResult.monitorVideos;
                pictureItem.count = requestResult.normalPhotos;
                items.add(normalItem);
                items.add(eventItem);
                items.add(backNormalItem);
                items.add(crashItem);
                items.add(parkMonitorItem);
                items.add(pictureItem);
                // Categories with a negative count are not supported by the device
                Iterator<SmartMirrorGalleryActivity.MediaCategory> iterator = items.iterator();
                // Iterator.remove is used so the list can shrink while it is being walked.
                // Example: if monitorVideos is -1 and every other count is 0 or more, five rows
                // remain and ParkMonitor is gone. A count of 0 is kept and shown as "0".
                while (iterator.hasNext()) {
                    SmartMirrorGalleryActivity.MediaCategory element = iterator.next();
                    if (element.count < 0) {
                        iterator.remove();
                    }
                }
                // A full refresh is used because both the size and the contents of items may have
                // changed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, final String errorString) {
                hideLoadingDialog();
                if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                showToast(errorString);
            }
        }).requestPhotoCount(userId);
    }


    /**
     * The adapter uses the raw RecyclerView.Adapter type. The cast in onBindViewHolder holds
     * because createItemHolder only ever returns GalleryViewHolder.
     */
    private class GalleryAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((GalleryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public GalleryViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_gallery_item, parent, false));
        }

        public void bindItem(GalleryViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row shares one layout, so the default single view type is kept.
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps the category of the row it last showed, so a click acts on the row's current data
         * after recycling.
         */
        public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            MediaCategory category;
            ImageView thumbnailView;
            TextView typeNameView;
            TextView countView;
            View dividerView;

            public GalleryViewHolder(View itemView) {
                super(itemView);

                thumbnailView = (ImageView) itemView.findViewById(R.id.iv_video);
                typeNameView = (TextView) itemView.findViewById(R.id.tv_media_type_name);
                countView = (TextView) itemView.findViewById(R.id.tv_media_type_count);
                dividerView = itemView.findViewById(R.id.gallery_line);
            }

            /**
             * Each case sets the icon, name and count, since holders are recycled. The divider is
             * visible for the four camera-video categories and hidden for ParkMonitor and Picture.
             * A typeName with no matching case leaves the previous row's views in place.
             */
            public void bind(int position) {
                category = items.get(position);
                switch (category.typeName) {
                    case "Normal":
                        dividerView.setVisibility(View.VISIBLE);
                        thumbnailView.setImageResource(R.mipmap.ic_ms_video_normal);
                        typeNameView.setText(getString(R.string.ms_device_gallery_normal_video));
                        countView.setText(String.valueOf(category.count));
                        break;
                    case "Crash":
                        dividerView.setVisibility(View.VISIBLE);
                        thumbnailView.setImageResource(R.mipmap.ic_ms_video_crash);
                        typeNameView.setText(getString(R.string.ms_device_gallery_crash_video));
                        countView.setText(String.valueOf(category.count));
                        break;
                    case "Event":
                        dividerView.setVisibility(View.VISIBLE);
                        thumbnailView.setImageResource(R.mipmap.ic_ms_video_event);
                        typeNameView.setText(getString(R.string.ms_device_gallery_event_video));
                        countView.setText(String.valueOf(category.count));
                        break;
                    case "BackNormal":
                        dividerView.setVisibility(View.VISIBLE);
                        thumbnailView.setImageResource(R.mipmap.ic_ms_backvideo_normal);
                        typeNameView.setText(getString(R.string.ms_device_gallery_normal_backvideo));
                        countView.setText(String.valueOf(category.count));
                        break;
                    case "ParkMonitor":
                        dividerView.setVisibility(View.INVISIBLE);
                        thumbnailView.setImageResource(R.mipmap.ic_ms_video_park);
                        typeNameView.setText(getString(R.string.ms_device_gallery_parkmonitor));
                        countView.setText(String.valueOf(category.count));
                        break;
                    case "Picture":
                        dividerView.setVisibility(View.INVISIBLE);
                        thumbnailView.setImageResource(R.mipmap.ic_ms_photo);
                        typeNameView.setText(getString(R.string.ms_device_gallery_photo));
                        countView.setText(String.valueOf(category.count));
                        break;
                }

                // The holder itself is the click listener; setting it again on each bind just
                // replaces the same listener.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Intent intent;
                // Picture rows open the photo browser, and every other category opens the video
                // browser.
                if (category.typeName == "Picture") {
                    intent = createIntent(SmartMirrorPhotoBrowserActivity.class);
                } else {
                    intent = createIntent(SmartMirrorVideoBrowserActivity.class);
                }
                // The category's type name travels with the intent so the browser receives which
                // category was chosen.
                intent.putExtra("", category.typeName);
                startActivity(intent);
            }
        }
    }
}

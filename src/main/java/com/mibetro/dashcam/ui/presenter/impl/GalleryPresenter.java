/*
 * Drives the device gallery screen. It probes the device, fetches file counts per media type,
 * builds one MediaTypeItem per type for the GalleryAdapter, and then fetches the first file of
 * each item in turn to set its thumbnail URL. Control runs through the activity's handler:
 * startPlayback posts countLoadTask after 200 ms, a usable count result posts itemLoadTask after
 * 400 ms, and pausePlayback removes both tasks if they are still pending. The items list is shared
 * with the adapter and rebuilt in place. A click opens BrowserActivity with the source categories
 * for that type.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.FileBrowserResult;
import com.mibetro.dashcam.model.FileNode;
import com.mibetro.dashcam.model.FileNumModel;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.network.api.FileBrowserRequest;
import com.mibetro.dashcam.network.api.FileNumDetailRequest;
import com.mibetro.dashcam.network.api.FileNumRequest;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.activity.DeviceGalleryActivity;
import com.mibetro.dashcam.ui.adapter.GalleryAdapter;
import com.mibetro.dashcam.ui.adapter.GalleryAdapter.MediaTypeItem;
import com.mibetro.dashcam.ui.presenter.PlaybackPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GalleryPresenter implements GalleryAdapter.OnItemClickListener, PlaybackPresenter {
    private static final String TAG = "c";
    private DeviceGalleryActivity activity;
    private GalleryAdapter view;

    /**
     * Type codes stored in MediaTypeItem.data. They choose the label, the category name sent to
     * the device and the sources passed to the browser.
     */
    private final static int TYPE_NORMAL = 0;
    private final static int TYPE_EVENT = 1;
    private final static int TYPE_PARK = 2;
    private final static int TYPE_TIME_LAPSE = 3;
    private final static int TYPE_PHOTO = 4;

    /**
     * Handed to the adapter by setItems and then changed in place, so every change must be
     * followed by an adapter notification. updateThumbnail finds rows by their position in this
     * list.
     */
    private List<MediaTypeItem> items = new ArrayList<MediaTypeItem>();

    /**
     * Starts the sequential thumbnail chain at the first item. showCounts posts it 400 ms after
     * the adapter is refreshed.
     */
    private Runnable itemLoadTask = new Runnable() {
        @Override
        public void run() {
            loadFilesForItem(0);
        }
    };

    public GalleryPresenter(DeviceGalleryActivity activity, GalleryAdapter view) {
        this.activity = activity;
        this.view = view;
        this.view.setOnItemClickListener(this);
    }

    /**
     * Stays true until the first non-null count result arrives. Later refreshes run without the
     * loading dialog, both showing and hiding it.
     */
    private boolean showLoading = true;


    /**
     * Counts are fetched only when the probe reports the device reachable. When it is not, the
     * dialog shown here is hidden again. The probe's second argument depends on whether the
     * platform is a low-cost model.
     */
    private Runnable countLoadTask = new Runnable() {

        @Override
        public void run() {
            if (showLoading) {
                activity.showLoading();
            }
            DeviceConnectionMonitor.getInstance(activity).probeDeviceWithListener(new ThrowingConsumer<Boolean>() {

                @Override
                public void accept(Boolean isAvailable) throws Exception {
                    if (isAvailable) {
                        loadCounts();
                    } else {
                        if (showLoading) {
                            activity.hideLoadingDialog();
                        }
                    }
                }
            }, DashCamUtils.isLowCostDownModel(activity.getPlatform()));
        }
    };

    /**
     * The four listed platforms use the detailed count request and all others use the plain one.
     * Both deliver to the same callback.
     */
    private void loadCounts() {
        ResultCallback<FileNumModel> callback = new ResultCallback<FileNumModel>() {

            @Override
            public void onSuccess(FileNumModel result) {
                // The dialog is hidden before the null check, so a null result still dismisses it
                // but leaves showLoading true and the items unchanged.
                if (showLoading) {
                    activity.hideLoadingDialog();
                }
                if (result != null) {
                    showLoading = false;
                    showCounts(result);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (showLoading) {
                    activity.hideLoadingDialog();
                }
            }
        };

        if ("MJMirrorDashCam".equals(activity.getPlatform()) || "MJDashCam1s".equals(activity.getPlatform()) || "MAIDashCam1s".equals(activity.getPlatform()) || "MaiDashCamLowCostDown".equals(activity.getPlatform())) {
            new FileNumDetailRequest(activity, callback).execute();
        } else {
            new FileNumRequest(activity, callback).execute();
        }
    }

    @Override
    public void startPlayback() {
        // Runs the count task 200 ms later. pausePlayback removes it if it has not fired yet.
        activity.handler.postDelayed(countLoadTask, 200);
    }

    @Override
    public void resumePlayback() {

    }

    @Override
    public void pausePlayback() {
        // Removes only pending tasks. A thumbnail chain already waiting on a request continues
        // from that request's callback.
        activity.handler.removeCallbacks(countLoadTask);
        activity.handler.removeCallbacks(itemLoadTask);
    }

    @Override
    public void stopPlayback() {

    }

    /**
     * Count data comes in two layouts. The four detailed platforms fill separate front and rear
     * fields per type, and the other platforms fill one "+"-joined numCount string.
     */
    public void showCounts(FileNumModel aData) {

        if ("MJMirrorDashCam".equals(activity.getPlatform()) || "MJDashCam1s".equals(activity.getPlatform()) || "MAIDashCam1s".equals(activity.getPlatform()) || "MaiDashCamLowCostDown".equals(activity.getPlatform())) {
            // On these platforms the per-type fields are used only while numCount is empty.
            // Otherwise the items, the adapter and the thumbnails stay as they were.
            if (TextUtils.isEmpty(aData.numCount)) {
                buildDefaultItems(aData);
                view.setItems(items);
                view.notifyDataSetChanged();
                activity.handler.postDelayed(itemLoadTask, 400);
                return;
            } else {
                return;
            }
        }

        if (items.size() > 0) {
            items.clear();
        }
        // Counts come as "normal+event+photo".
        String[] counts;
        // The "+" is escaped because split takes a regex. For example, "12+3+40" gives 12 normal,
        // 3 event and 40 photo; any part after the third is ignored.
        if ((counts = aData.numCount.split("\\+")).length <= 2) {
            return;
        }

        MediaTypeItem item = new CountItem();
        item.data = TYPE_NORMAL;
        // parseCount turns a blank or non-numeric part into 0 instead of failing.
        item.count = parseCount(counts[0]);
        item.name = activity.getString(R.string.dc_normal_video);
        item.video = true;
        items.add(item);

        item = new CountItem();
        item.data = TYPE_EVENT;
        item.count = parseCount(counts[1]);
        item.name = activity.getString(R.string.dc_event_video);
        item.video = true;
        items.add(item);

        item = new CountItem();
        item.data = TYPE_PHOTO;
        item.count = parseCount(counts[2]);
        item.name = activity.getString(R.string.photo);
        item.video = false;
        items.add(item);
        view.setItems(items);
        view.notifyDataSetChanged();
        activity.handler.postDelayed(itemLoadTask, 400);
    }

    /**
     * Starts with all five types at count 0 in a fixed order, then removes the types with no data.
     * The list returned is the shared items field, which is what showCounts passes to the adapter.
     */
    private List<MediaTypeItem> buildDefaultItems(FileNumModel aData) {
        if (items.size() > 0) {
            items.clear();
        }
        MediaTypeItem item = new CountItem();
        item.data = TYPE_NORMAL;
        item.count = 0;
        item.name = activity.getString(R.string.dc_normal_video);
        item.video = true;
        items.add(item);

        item = new CountItem();
        item.data = TYPE_EVENT;
        item.count = 0;
        item.name = activity.getString(R.string.dc_event_video);
        item.video = true;
        items.add(item);

        item = new CountItem();
        item.data = TYPE_PARK;
        item.count = 0;
        item.name = activity.getString(R.string.dc_park_video);
        item.video = true;
        items.add(item);

        item = new CountItem();
        item.data = TYPE_TIME_LAPSE;
        item.count = 0;
        item.name = activity.getString(R.string.dc_time_lapse_video);
        item.video = true;
        items.add(item);

        item = new CountItem();
        item.data = TYPE_PHOTO;
        item.count = 0;
        item.name = activity.getString(R.string.photo);
        item.video = false;
        items.add(item);


        // Drops the types the device reports nothing for and fills in the counts of the rest.
        Iterator<MediaTypeItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            if ((Integer) item.data == TYPE_NORMAL) {
                // A video type is dropped only when both its front and rear strings are empty; one
                // non-empty side keeps it even if that side parses to 0. For example, front "5"
                // and rear "" give frontCount 5, rearCount 0 and count 5.
                if (TextUtils.isEmpty(aData.normalFront) && TextUtils.isEmpty(aData.normalRear)) {
                    iterator.remove();
                } else {
                    int front = parseCount(aData.normalFront);
                    int rear = parseCount(aData.normalRear);
                    ((CountItem) item).frontCount = front;
                    ((CountItem) item).rearCount = rear;
                    item.count = front + rear;
                }
            } else if (TYPE_EVENT == (Integer) item.data) {
                if (TextUtils.isEmpty(aData.eventFront) && TextUtils.isEmpty(aData.eventRear)) {
                    iterator.remove();
                } else {
                    int front = parseCount(aData.eventFront);
                    int rear = parseCount(aData.eventRear);
                    ((CountItem) item).frontCount = front;
                    ((CountItem) item).rearCount = rear;
                    item.count = front + rear;


                }
            } else if (TYPE_PARK == (Integer) item.data) {
                if (TextUtils.isEmpty(aData.parkFront) && TextUtils.isEmpty(aData.parkRear)) {
                    iterator.remove();
                } else {
                    int front = parseCount(aData.parkFront);
                    int rear = parseCount(aData.parkRear);
                    ((CountItem) item).frontCount = front;
                    ((CountItem) item).rearCount = rear;
                    item.count = front + rear;
                }
            } else if (TYPE_TIME_LAPSE == (Integer) item.data) {
                if (TextUtils.isEmpty(aData.timeLaspeFront) && TextUtils.isEmpty(aData.timeLaspeRear)) {
                    iterator.remove();
                } else {
                    int front = parseCount(aData.timeLaspeFront);
                    int rear = parseCount(aData.timeLaspeRear);
                    ((CountItem) item).frontCount = front;
                    ((CountItem) item).rearCount = rear;
                    item.count = front + rear;
                }
            } else if (TYPE_PHOTO == (Integer) item.data) {
                // Photos have one count with no front/rear split, so their front and rear counts
                // stay 0.
                if (TextUtils.isEmpty(aData.photo)) {
                    iterator.remove();
                } else {
                    item.count = parseCount(aData.photo);
                }
            }
        }

        return items;

    }

    /**
     * Returns 0 for null, empty or unparseable input, and trims whitespace first. For example, " 7
     * " gives 7, and "7a" or a value too large for an int gives 0.
     */
    private int parseCount(String count) {
        int i = 0;
        try {
            if (!TextUtils.isEmpty(count)) {
                i = Integer.valueOf(count.trim());
            }
        } catch (Exception e) {
        }
        return i;
    }

    // Loads the first file of each item in turn to show it as the item's thumbnail.
    public void loadFilesForItem(final int position) {
        Logger.log(TAG, "  " + position);
        // Ends the chain after the last item; a negative position stops at once as well.
        if (position >= items.size() || position < 0) {
            return;
        }
        final MediaTypeItem item = items.get(position);

        // An item with no files gets an empty thumbnail, and the chain moves on directly by
        // recursion without sending a request.
        if (item == null || item.count <= 0) {
            updateThumbnail(null, item);
            loadFilesForItem(position + 1);
            return;
        }
        boolean checkFrontCar = false;
        // Category names as the device expects them. A type outside the switch keeps "Normal".
        String category = "Normal";
        switch ((Integer) item.data) {
            case TYPE_NORMAL:
                // Set when a video type has only rear files, so the request asks with 1 instead of
                // 0. For example, frontCount 0 and rearCount 4 select 1.
                checkFrontCar = ((CountItem) item).frontCount == 0 && ((CountItem) item).rearCount != 0;
                category = "Normal";
                break;
            case TYPE_EVENT:
                checkFrontCar = ((CountItem) item).frontCount == 0 && ((CountItem) item).rearCount != 0;
                category = "Event";
                break;
            case TYPE_PARK:
                checkFrontCar = ((CountItem) item).frontCount == 0 && ((CountItem) item).rearCount != 0;
                category = "Monitor";
                break;
            case TYPE_TIME_LAPSE:
                checkFrontCar = ((CountItem) item).frontCount == 0 && ((CountItem) item).rearCount != 0;
                category = "TimeLaspe";
                break;
            case TYPE_PHOTO:
                checkFrontCar = false;
                category = "Picture";
                break;
        }

        // Both callbacks update this item and then start the next one, so requests run strictly
        // one at a time in list order.
        FileBrowserRequest loader = new FileBrowserRequest(activity, new ResultCallback<FileBrowserResult>() {

            @Override
            public void onSuccess(FileBrowserResult root) {
                updateThumbnail(root, item);
                loadFilesForItem(position + 1);
            }

            @Override
            public void onError(int code, String msg) {
                updateThumbnail(null, item);
                loadFilesForItem(position + 1);
            }
        });
        loader.fetchFiles(checkFrontCar ? 1 : 0, category, FileNode.Format.all, 1, 0);
    }

    private void updateThumbnail(FileBrowserResult root, MediaTypeItem item) {
        if (item == null) return;
        if (root != null) {
            List<FileNode> list = root.getFileList();
            if (list != null && list.size() > 0) {
                FileNode file = list.get(0);
                // A name that contains "SD/" is cut after its last "SD", so "/mnt/SD/Normal/a.mp4"
                // gives the thumbnail path "/thumb/Normal/a.mp4". Other names are appended whole
                // after "/thumb".
                if (file.mName.indexOf("SD/") < 0) {
                    item.thumbnail = "http://" + ApiUrls.getHost(activity) + "/thumb" + file.mName;
                } else {
                    item.thumbnail = "http://" + ApiUrls.getHost(activity) + "/thumb" + file.mName.substring(file.mName.lastIndexOf("SD") + 2);
                }
            } else {
                // An empty string stands for no thumbnail. It is set both for an empty file list
                // and for a failed request.
                item.thumbnail = "";
            }
        } else {
            item.thumbnail = "";
        }
        // Refreshes only this item's row, found by the item's current position in items.
        view.notifyItemChanged(items.indexOf(item));
    }

    @Override
    public void onItemClick(MediaTypeItem item) {
        // On the mirror platform each video type opens two sources, with indexes 0 and 1. Other
        // platforms get index 0 only, and photos always get a single source.
        ArrayList<MeidaSourcesNode> sources = new ArrayList<>();
        switch ((Integer) item.data) {
            case TYPE_NORMAL:
                if ("MJMirrorDashCam".equals(activity.getPlatform())) {
                    sources.add(new MeidaSourcesNode("Normal", 0));
                    sources.add(new MeidaSourcesNode("Normal", 1));
                } else {
                    sources.add(new MeidaSourcesNode("Normal", 0));
                }
                break;
            case TYPE_EVENT:
                if ("MJMirrorDashCam".equals(activity.getPlatform())) {
                    sources.add(new MeidaSourcesNode("Event", 0));
                    sources.add(new MeidaSourcesNode("Event", 1));
                } else {
                    sources.add(new MeidaSourcesNode("Event", 0));
                }
                break;
            case TYPE_PARK:
                if ("MJMirrorDashCam".equals(activity.getPlatform())) {
                    sources.add(new MeidaSourcesNode("Monitor", 0));
                    sources.add(new MeidaSourcesNode("Monitor", 1));
                } else {
                    sources.add(new MeidaSourcesNode("Monitor", 0));
                }
                break;
            case TYPE_TIME_LAPSE:
                if ("MJMirrorDashCam".equals(activity.getPlatform())) {
                    sources.add(new MeidaSourcesNode("TimeLaspe", 0));
                    sources.add(new MeidaSourcesNode("TimeLaspe", 1));
                } else {
                    sources.add(new MeidaSourcesNode("TimeLaspe", 0));
                }
                break;
            case TYPE_PHOTO:
                sources.add(new MeidaSourcesNode("Picture", 0));
                break;
        }

        // The source list is passed under the extra key "meidia_sources" on the intent built by
        // createDeviceIntent.
        Intent intent = activity.createDeviceIntent(BrowserActivity.class);
        intent.putParcelableArrayListExtra("meidia_sources", sources);
        activity.startActivity(intent);
    }


    /**
     * Adds separate front and rear counts. loadFilesForItem casts every video item to this type,
     * so the items list is only ever filled with CountItem instances.
     */
    public class CountItem extends MediaTypeItem {
        public int frontCount;
        public int rearCount;
    }
}

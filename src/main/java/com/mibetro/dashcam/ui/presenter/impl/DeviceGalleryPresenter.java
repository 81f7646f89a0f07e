/*
 * Drives the gallery overview: one tab item per media category the connected platform offers,
 * filled with per-type file counts and a first-file thumbnail. Once started, the work runs as a
 * timed chain on the activity's handler. startPlayback posts refreshRunnable, and a successful
 * ping leads to loadFileCounts. applyFileCounts then posts browseNextRunnable, and browseFrom
 * recurses through the items until it passes the end. Each step checks that the activity is still
 * resumed. Clicking an item opens BrowserActivity with that category's media sources.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DashCamSessionManager;
import com.mibetro.dashcam.command.FileBrowserRequest;
import com.mibetro.dashcam.command.FileCountRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.model.hisi.HisiFileBrowserResult;
import com.mibetro.dashcam.model.hisi.HisiFileCount;
import com.mibetro.dashcam.model.hisi.HisiFileNode;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.activity.DeviceGalleryActivity;
import com.mibetro.dashcam.ui.adapter.GalleryAdapter;
import com.mibetro.dashcam.ui.presenter.PlaybackPresenter;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DeviceGalleryPresenter implements GalleryAdapter.OnItemClickListener, PlaybackPresenter {

    /**
     * Video item that also holds front and rear camera counts; applyFileCounts fills them only on
     * the split platforms, so elsewhere both stay 0 and browseFrom then picks the front browse
     * type.
     */
    public class SplitGalleryItem extends GalleryAdapter.MediaTypeItem {
        public int frontCount;
        public int rearCount;
    }

    private static final String TAG = "j";

    //item type
    private final static int TYPE_NORMAL = 0;
    private final static int TYPE_EVENT = 1;
    private final static int TYPE_PARK = 2;
    private final static int TYPE_TIME_LAPSE = 3;
    private final static int TYPE_PHOTO = 4;
    //item size
    private final static int TAB_COUNT = 5;

    private DeviceGalleryActivity activity;
    private GalleryAdapter view;

    /**
     * Items in display order; browseFrom walks them by position and updateThumbnail finds an
     * item's position with indexOf, while applyFileCounts and onItemClick go by each item's data
     * value.
     */
    private List<GalleryAdapter.MediaTypeItem> items = new ArrayList<>();

    /**
     * True until the first non-null count list arrives; while true, a refresh shows and hides the
     * loading dialog, afterwards later refreshes run without it.
     */
    private boolean uiActive = true;

    /**
     * Registers itself for item clicks and builds the items at once, so the activity's platform,
     * channel and strings must already be available when this presenter is created.
     */
    public DeviceGalleryPresenter(DeviceGalleryActivity context, GalleryAdapter view) {
        this.activity = context;
        this.view = view;
        this.view.setOnItemClickListener(this);
        buildItems();
    }

    @Override
    public void resumePlayback() {

    }

    @Override
    public void startPlayback() {
        // The 200 ms delay starts the refresh chain; each call posts another refresh.
        activity.handler.postDelayed(refreshRunnable, 200);
    }

    @Override
    public void pausePlayback() {
        // Only these two posted runnables are removed; the 300 ms post made after a ping and
        // requests already sent are not, which is why loadFileCounts and browseFrom check the
        // resumed state themselves.
        activity.handler.removeCallbacks(refreshRunnable);
        activity.handler.removeCallbacks(browseNextRunnable);
    }

    @Override
    public void stopPlayback() {
        DashCamSessionManager.getInstance(activity).connectDevice(null);
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A refresh that fires after the activity left the resumed state does nothing, not
            // even showing the dialog.
            if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            if (uiActive) {
                activity.showLoading();
            }
            // A true ping leads, 300 ms later, to loadFileCounts; a false ping only hides the
            // dialog, and no retry is scheduled here.
            DashCamSessionManager.getInstance(activity).pingDevice(new ThrowingConsumer<Boolean>() {
                @Override
                public void accept(Boolean res) throws Exception {
                    if (res) {
                        activity.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadFileCounts();
                            }
                        }, 300);
                    } else {
                        if (uiActive) {
                            activity.hideLoadingDialog();
                        }
                    }
                }
            });
        }
    };

    private void loadFileCounts() {
        // Checked again because 300 ms have passed since the ping; the dialog is hidden here since
        // refreshRunnable showed it.
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            if (uiActive) {
                activity.hideLoadingDialog();
            }
            return;
        }
        new FileCountRequest(activity, new ResultCallback<List<HisiFileCount>>() {
            @Override
            public void onSuccess(List<HisiFileCount> fileCounts) {
                if (uiActive) {
                    activity.hideLoadingDialog();
                }
                // A null list leaves the counts and uiActive unchanged, so the next refresh still
                // shows the loading dialog and no thumbnail walk starts.
                if (fileCounts != null) {
                    uiActive = false;
                    applyFileCounts(fileCounts);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (uiActive) {
                    activity.hideLoadingDialog();
                }
            }
        }).fetchFileCount();
    }

    /**
     * Builds items in TYPE order and skips types a platform does not offer, so a position in items
     * does not always equal the type constant. That is why later code switches on item.data rather
     * than on the index.
     */
    private void buildItems() {
        GalleryAdapter.MediaTypeItem item;
        for (int i = 0; i < TAB_COUNT; i++) {
            switch (i) {
                case TYPE_NORMAL:
                    item = new SplitGalleryItem();
                    item.data = TYPE_NORMAL;
                    item.count = 0;
                    item.name = activity.getString(R.string.dc_normal_video);
                    item.video = true;
                    items.add(item);
                    break;
                case TYPE_EVENT:
                    item = new SplitGalleryItem();
                    item.data = TYPE_EVENT;
                    item.count = 0;
                    item.name = activity.getString(R.string.dc_event_video);
                    item.video = true;
                    items.add(item);
                    break;
                case TYPE_PARK:
                    item = new SplitGalleryItem();
                    item.data = TYPE_PARK;
                    item.count = 0;
                    item.name = activity.getString(R.string.dc_park_video);
                    item.video = true;
                if(activity.getPlatform().equals("MAIHisiDashCam2") &&
                        activity.getChannel().equals(26001001)) {
                    items.add(item);
                }
                    items.add(item);
                    break;
                case TYPE_TIME_LAPSE:
                    item = new SplitGalleryItem();
                    item.data = TYPE_TIME_LAPSE;
                    item.count = 0;
                    item.name = activity.getString(R.string.dc_time_lapse_video);
                    item.video = true;
                    // The time-lapse tab is added only for the listed channel values on the three
                    // Hisi platforms and for every channel on the stream media platform; any other
                    // platform gets no such item.
                    if(activity.getPlatform().equals("MAIHisiDashCam")){
                        if(activity.getChannel().equals(16001001L) ||
                                activity.getChannel().equals(16001002L)) {
                            items.add(item);
                        }
                    } else if(activity.getPlatform().equals("MAIHisiMirrorDashCam")){
                        if(activity.getChannel().equals(18001001L) ||
                                activity.getChannel().equals(18001002L)) {
                            items.add(item);
                        }
                    } else if(activity.getPlatform().equals("MAIHisiDashCam2")){
                        if(activity.getChannel().equals(26001001L)) {
                            items.add(item);
                        }
                    } else if(activity.getPlatform().equals("MAIStreamMediaDashCam")){
                        items.add(item);
                    }
                    break;
                case TYPE_PHOTO:
                    // Photo is the only plain MediaTypeItem; neither applyFileCounts nor
                    // browseFrom casts the photo item to SplitGalleryItem.
                    item = new GalleryAdapter.MediaTypeItem();
                    item.data = TYPE_PHOTO;
                    item.count = 0;
                    item.name = activity.getString(R.string.photo);
                    item.video = false;
                    items.add(item);
                    break;
            }
        }
        view.setItems(items);
        view.notifyDataSetChanged();
    }

    /**
     * Sets each item's count from the device's per-type list, choosing the type code by the item's
     * data rather than its position, then refreshes the adapter and posts the thumbnail walk 400
     * ms later.
     */
    public void applyFileCounts(List<HisiFileCount> fileCounts) {
        Object type;
        for (GalleryAdapter.MediaTypeItem item : items) {
            type = item.data;

            // On these three platforms front and rear recordings have separate type codes and the
            // tab shows their sum; e.g. count "3" for type "4" and "2" for type "8" give
            // frontCount 3, rearCount 2 and count 5. The casts hold because every video item is
            // built as a SplitGalleryItem.
            if("MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIHisiDashCam2".equals(activity.getPlatform()) ||
                    "MAIStreamMediaDashCam".equals(activity.getPlatform())){
                switch ((int) type) {
                    case TYPE_NORMAL:
                        int front = parseCount(findCountByType(fileCounts, "4"));
                        int rear = parseCount(findCountByType(fileCounts, "8"));
                        ((SplitGalleryItem)item).frontCount = front;
                        ((SplitGalleryItem)item).rearCount = rear;
                        item.count = front + rear;
                        break;
                    case TYPE_EVENT:
                        front = parseCount(findCountByType(fileCounts, "1"));
                        rear = parseCount(findCountByType(fileCounts, "6"));
                        ((SplitGalleryItem)item).frontCount = front;
                        ((SplitGalleryItem)item).rearCount = rear;
                        item.count = front+rear;
                        break;
                    case TYPE_PARK:
                        front = parseCount(findCountByType(fileCounts, "2"));
                        rear = parseCount(findCountByType(fileCounts, "7"));
                        ((SplitGalleryItem)item).frontCount = front;
                        ((SplitGalleryItem)item).rearCount = rear;
                        item.count = front + rear;
                        break;
                    case TYPE_TIME_LAPSE:
                        front = parseCount(findCountByType(fileCounts, "5"));
                        rear = parseCount(findCountByType(fileCounts, "9"));
                        ((SplitGalleryItem)item).frontCount = front;
                        ((SplitGalleryItem)item).rearCount = rear;
                        item.count = front+rear;
                        break;
                    case TYPE_PHOTO:
                        item.count = parseCount(findCountByType(fileCounts, "3"));
                        break;
                }
            } else{
                // Other platforms report one code per category, so frontCount and rearCount stay 0
                // here.
                switch ((int) type) {
                    case TYPE_NORMAL:
                        item.count = parseCount(findCountByType(fileCounts, "0"));
                        break;
                    case TYPE_EVENT:
                        item.count = parseCount(findCountByType(fileCounts, "1"));
                        break;
                    case TYPE_PARK:
                        item.count = parseCount(findCountByType(fileCounts, "2"));
                        break;
                    case TYPE_TIME_LAPSE:
                        item.count = parseCount(findCountByType(fileCounts, "5"));
                        break;
                    case TYPE_PHOTO:
                        item.count = parseCount(findCountByType(fileCounts, "3"));
                        break;
                }
            }
        }
        view.notifyDataSetChanged();
        activity.handler.postDelayed(browseNextRunnable, 400);
    }

    /**
     * Returns the first entry whose type equals the code, or null for a null or empty list or no
     * match; parseCount turns that null into 0.
     */
    private HisiFileCount findCountByType(List<HisiFileCount> fileCounts, String type) {
        if (fileCounts != null && fileCounts.size() > 0) {
            for (HisiFileCount fileCount : fileCounts) {
                if (type.equals(fileCount.getType())) {
                    return fileCount;
                }
            }
        }
        return null;
    }

    /**
     * A count string of " 12 " gives 12; a null entry gives 0, and a null or non-numeric count
     * string throws inside the try and also ends as 0.
     */
    private int parseCount(HisiFileCount fileCount) {
        int count = 0;
        if (fileCount != null) {
            try{
                count = Integer.valueOf(fileCount.getCount().trim());
            }catch (Exception e){
                // an unparsable count is treated as zero
            }
        }
        return count;
    }

    private Runnable browseNextRunnable = new Runnable() {
        @Override
        public void run() {
            browseFrom(0);
        }
    };

    /**
     * Fetches the first page for the item at position and only from its callback moves on to
     * position + 1, so requests run one at a time in item order. The walk ends when position
     * passes the last item or the activity is no longer resumed.
     */
    public void browseFrom(final int position) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        Logger.debug(TAG, "  " + position);
        if (position >= items.size() || position < 0) {
            return;
        }
        final GalleryAdapter.MediaTypeItem item = items.get(position);
        // Empty categories get an empty thumbnail and are skipped without a request by recursing
        // straight to the next position.
        if (item == null || item.count <= 0) {
            updateThumbnail(null, item, true);
            browseFrom(position + 1);
            return;
        }
        String browseType = "0";
        // The rear code is chosen only when the front has no files and the rear has some; e.g.
        // frontCount 0 and rearCount 4 on a normal item browse "8", while frontCount 2 and
        // rearCount 4 browse "4". Where split counts are never set both are 0, so the front code
        // is used.
        switch ((int) item.data) {
            case TYPE_NORMAL:
                if("MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIHisiDashCam2".equals(activity.getPlatform()) ||
                        "MAIStreamMediaDashCam".equals(activity.getPlatform())) {
                    SplitGalleryItem splitGalleryItem = (SplitGalleryItem)item;
                    if(splitGalleryItem.frontCount == 0 && splitGalleryItem.rearCount !=0){
                        browseType = "8";
                    } else{
                        browseType = "4";
                    }
                } else{
                    browseType = "0";
                }
                break;
            case TYPE_EVENT:
                SplitGalleryItem splitGalleryItem = (SplitGalleryItem)item;
                if(splitGalleryItem.frontCount == 0 && splitGalleryItem.rearCount !=0){
                    browseType = "6";
                } else{
                    browseType = "1";
                }
                break;
            case TYPE_PARK:
                splitGalleryItem = (SplitGalleryItem)item;
                if(splitGalleryItem.frontCount == 0 && splitGalleryItem.rearCount !=0){
                    browseType = "7";
                } else{
                    browseType = "2";
                }
                break;
            case TYPE_TIME_LAPSE:
                splitGalleryItem = (SplitGalleryItem)item;
                if(splitGalleryItem.frontCount == 0 && splitGalleryItem.rearCount !=0){
                    browseType = "9";
                } else{
                    browseType = "5";
                }
                break;
            case TYPE_PHOTO:
                browseType = "3";
                break;
        }
        final String finalBrowseType = browseType;
        // Success and error both advance to the next position, so one failed category does not
        // stop the walk.
        new FileBrowserRequest(activity, new ResultCallback<HisiFileBrowserResult>() {
            @Override
            public void onSuccess(HisiFileBrowserResult result) {
                updateThumbnail(result, item, finalBrowseType != "3");
                browseFrom(position + 1);
            }

            @Override
            public void onError(int errorCode, String msg) {
                updateThumbnail(null, item, true);
                browseFrom(position + 1);
            }
        }).fetchFirstPage(browseType);
    }

    /**
     * Uses only the first node of the first page: a file with size above 0 gets a video or photo
     * thumbnail URL, while a missing result, an empty list or a zero-size file clears the
     * thumbnail to an empty string. A null item returns without notifying the adapter.
     */
    private void updateThumbnail(HisiFileBrowserResult result, GalleryAdapter.MediaTypeItem item, boolean isVideo) {
        if (item == null) {
            return;
        }
        if (result != null) {
            List<HisiFileNode> fileNodes = result.getFileNodeList();
            if (fileNodes != null && fileNodes.size() > 0) {
                HisiFileNode fileNode = fileNodes.get(0);
                if (fileNode.getFileSize() > 0) {
                    if(isVideo) {
                        item.thumbnail = ApiUrls2.getVideoThumbnailUrl(activity.getPlatform(), fileNode);
                    } else{
                        item.thumbnail = ApiUrls2.getPhotoThumbnailUrl(fileNode);
                    }
                } else {
                    item.thumbnail = "";
                }
            } else {
                item.thumbnail = "";
            }
        } else {
            item.thumbnail = "";
        }
        // indexOf gives the first position holding this item.
        view.notifyItemChanged(items.indexOf(item));
    }

    /**
     * On the mirror and stream media platforms each video category gets two source nodes with
     * indices 0 and 1; other platforms get one node with index 0. Photos always get one node.
     */
    @Override
    public void onItemClick(GalleryAdapter.MediaTypeItem item) {
        ArrayList<MeidaSourcesNode> arrayList = new ArrayList<>();
        switch ((int) item.data) {
            case TYPE_NORMAL:
                if("MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIStreamMediaDashCam".equals(activity.getPlatform())) {
                    arrayList.add(new MeidaSourcesNode("Normal", 0));
                    arrayList.add(new MeidaSourcesNode("Normal", 1));
                }else {
                    arrayList.add(new MeidaSourcesNode("Normal", 0));
                }
                break;
            case TYPE_EVENT:
                if("MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIStreamMediaDashCam".equals(activity.getPlatform())){
                    arrayList.add(new MeidaSourcesNode("Event", 0));
                    arrayList.add(new MeidaSourcesNode("Event", 1));
                } else{
                    arrayList.add(new MeidaSourcesNode("Event", 0));
                }
                break;
            case TYPE_PARK:
                if("MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIStreamMediaDashCam".equals(activity.getPlatform())){
                    arrayList.add(new MeidaSourcesNode("Monitor", 0));
                    arrayList.add(new MeidaSourcesNode("Monitor", 1));
                } else{
                    arrayList.add(new MeidaSourcesNode("Monitor", 0));
                }
                break;
            case TYPE_TIME_LAPSE:
                if("MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIStreamMediaDashCam".equals(activity.getPlatform())){
                    arrayList.add(new MeidaSourcesNode("TimeLaspe", 0));
                    arrayList.add(new MeidaSourcesNode("TimeLaspe", 1));
                } else{
                    arrayList.add(new MeidaSourcesNode("TimeLaspe", 0));
                }
                break;
            case TYPE_PHOTO:
                arrayList.add(new MeidaSourcesNode("Picture", 0));
                break;
        }
        Intent intent = activity.createDeviceIntent(BrowserActivity.class);
        intent.putParcelableArrayListExtra("meidia_sources", arrayList);
        activity.startActivity(intent);
    }
}

/*
 * Shows one dashcam directory and camera as a date-grouped file list in a browser fragment, and
 * handles selection, batch download and batch delete for it. A first result comes in through
 * setData and is drawn only after reload has marked the presenter resumed. clearSelection fetches
 * page one again, and onDataChanged fetches the next page by offset. Every path ends in addNodes,
 * which turns device nodes into media rows and adds a date header wherever the grouping key
 * changes. State shared across calls is the items list, the running totalAmount (also the next
 * page offset) and the completed flag that controls load-more.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.content.Context;
import android.view.View;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.command.FileBrowserRequest;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.model.hisi.HisiFileBrowserResult;
import com.mibetro.dashcam.model.hisi.HisiFileNode;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.filter.BatchFileController;
import com.mibetro.dashcam.ui.filter.FileOperation;
import com.mibetro.dashcam.ui.fragment.BrowserFragment;
import com.mibetro.dashcam.ui.presenter.MediaListPresenter;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HisiFileBrowserPresenter implements MediaListPresenter {

    private BrowserFragment fragment;
    private BrowserFragment.FileAdapter adapter;
    /**
     * Flat adapter list that mixes DateGroup headers and FileItem rows, with each header placed
     * before the rows of its group; adapter positions are indexes into this list.
     */
    private List<BrowserFragment.ListItem> items = new ArrayList<>();
    /**
     * Set by reload and cleared by showEmpty; while false, setData only stores the result and
     * hasSelection reports false.
     */
    private boolean resumed;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    /**
     * Holds a result until the view is resumed; refreshView consumes it and sets it back to null
     * so it is drawn only once.
     */
    private HisiFileBrowserResult lastResult;
    private MeidaSourcesNode sourceNode;
    private BatchFileController operationDialog;
    /**
     * Number of files the list is taken to hold; the next page request starts at totalAmount + 1.
     */
    private int totalAmount;
    /**
     * Current state for the selectAll toggle; setSelectionMode and deleteSelected overwrite it.
     */
    private boolean selectAll;
    /**
     * True once the device reports that no more pages remain; deleteSelected turns load-more back
     * on only while this is false.
     */
    private boolean completed;

    public HisiFileBrowserPresenter(BrowserFragment baseActivity, BrowserFragment.FileAdapter adapter, MeidaSourcesNode sourceNode) {
        this.fragment = baseActivity;
        this.adapter = adapter;
        this.sourceNode = sourceNode;
    }

    @Override
    public void reload() {
        // If a result arrived through setData before resuming, it is drawn now.
        resumed = true;
        if (lastResult != null) {
            refreshView();
        }
    }

    @Override
    public void hideLoading() {
        // The batch controller exists only after a download or delete has created it, so there may
        // be nothing to cancel.
        if (operationDialog != null) {
            operationDialog.cancel();
        }
    }

    @Override
    public void showEmpty() {
        resumed = false;
    }

    @Override
    public void setData(Object result) {
        // A null result is ignored and any pending result stays; otherwise the newest result
        // replaces the pending one.
        if (result == null) {
            return;
        }
        lastResult = (HisiFileBrowserResult) result;
        if (resumed) {
            refreshView();
        }
    }

    /**
     * Both callers check that lastResult is non-null before calling. Load-more is enabled exactly
     * when the result says more pages remain.
     */
    private void refreshView() {
        if (!lastResult.isCompleted()) {
            completed = false;
            fragment.setLoadMoreEnabled(true);
        } else {
            completed = true;
            fragment.setLoadMoreEnabled(false);
        }
        // A result with no node list shows the empty state; otherwise totalAmount is reset to the
        // result's amount and the list is rebuilt from scratch.
        if (lastResult.getFileNodeList() == null) {
            fragment.showEmptyState();
        } else {
            totalAmount = lastResult.getAmount();
            addNodes(lastResult.getFileNodeList(), false);
        }
        lastResult = null;
    }

    private void addNodes(List<HisiFileNode> nodeList, boolean append) {
        BrowserFragment.DateGroup currentGroup = null;
        // When appending, grouping continues from the group of the last row, so a page whose first
        // file has the previous key adds no duplicate header. Otherwise the list is cleared first.
        if (append) {
            if (items.size() > 0) {
                currentGroup = ((BrowserFragment.FileItem)items.get(items.size() - 1)).group;
            }
        } else {
            items.clear();
        }
        for (HisiFileNode node : nodeList) {
            BrowserFragment.DateGroup group = new BrowserFragment.DateGroup(parseFileTime(node));
            // In the "Normal" directory the key is the date plus the AM/PM part, so a morning file
            // and an afternoon file from the same day get two headers there but share one header
            // in other directories.
            String date = "Normal".equals(sourceNode.mDirectory) ?
                    group.formatDate(fragment.getContext()) + group.formatAmPm(fragment.getContext()) :
                    group.formatDate(fragment.getContext());
            String currentDate = currentGroup != null ? "Normal".equals(sourceNode.mDirectory) ?
                    currentGroup.formatDate(fragment.getContext()) + currentGroup.formatAmPm(fragment.getContext()) :
                    currentGroup.formatDate(fragment.getContext()) : null;

            // A header is added only when the key differs from the current group's. The row is
            // then tied to the current group, so consecutive files with equal keys share the first
            // header.
            if (currentGroup == null || !date.equals(currentDate)) {
                items.add(group);
                currentGroup = group;
            }
            BrowserFragment.FileItem item = new BrowserFragment.FileItem(currentGroup, toMediaItem(node));
            items.add(item);
        }
        if (items == null || items.size() <= 0) {
            fragment.showEmptyState();
        } else {
            fragment.hideFullScreenError();
            fragment.setVisibility(View.VISIBLE);
            // An append passes only the new count to the fragment, while a rebuild hands over the
            // whole list with the count.
            if (append) {
                fragment.setFileCount(totalAmount);
            } else {
                fragment.setItems(items, totalAmount);
            }
        }
    }

    private MediaFileItem toMediaItem(HisiFileNode node) {
        MediaFileItem item = new MediaFileItem();
        item.setFilePath(node.getPath());
        item.setFileName(node.getName());
        item.setFileSize(ApiUrls2.getFileSize(node));
        // Files of size zero or less get no thumbnail; video thumbnails also depend on the
        // activity's platform.
        if (node.getFileSize() > 0) {
            if (ApiUrls2.isVideo(node)) {
                item.setThumUrl(ApiUrls2.videoThumbUrl(fragment.getBrowserActivity().getPlatform(), node));
            } else {
                item.setThumUrl(ApiUrls2.photoThumbUrl(node));
            }
        }
        if (ApiUrls2.isVideo(node)) {
            item.setDownloadUrl(ApiUrls2.videoDownloadUrl(node));
        } else {
            item.setDownloadUrl(ApiUrls2.photoDownloadUrl(node));
        }
        // Media type is 0 for video and 1 for anything else.
        item.setMediaType(!ApiUrls2.isVideo(node) ? (short) 1 : (short) 0);
        // The file time is set only when the time string parses; otherwise the item keeps its
        // default time.
        if (parseFileTime(node) != null) {
            item.setFileTime(parseFileTime(node).getTime());
        }
        // Each subscript icon covers a pair of type codes, which match the per-camera pairs
        // requested in clearSelection; any other code leaves no subscript.
        if ("1".equals(node.getType()) || "6".equals(node.getType())) {
            item.setSubscript(R.mipmap.dc_ic_video_subscript_event);
        } else if ("2".equals(node.getType()) || "7".equals(node.getType())) {
            item.setSubscript(R.mipmap.dc_ic_video_subscript_park);
        } else if ("5".equals(node.getType()) || "9".equals(node.getType())) {
            item.setSubscript(R.mipmap.dc_ic_video_subscript_time_lapse);
        }
        return item;
    }

    private Date parseFileTime(HisiFileNode node) {
        try {
            // If parsing fails, the stack trace is printed and null is returned, so callers must
            // handle a null date.
            return dateFormat.parse(ApiUrls2.getTimeString(node));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Despite its name, this reloads the list from page one for the directory and camera of
     * sourceNode, and ends editing mode when the request finishes.
     */
    @Override
    public void clearSelection() {
        // File type code requested from the device, by directory and camera
        String type = "0";
        // An unknown directory keeps "0". In "Normal", only the two listed platforms get a
        // per-camera code (camera 0 against any other id) and the rest get "0". "Picture" ignores
        // the camera.
        switch (sourceNode.mDirectory){
        case "Normal":
            type = ("MAIHisiMirrorDashCam".equals(fragment.getBrowserActivity().getPlatform()) || "MAIStreamMediaDashCam".equals(fragment.getBrowserActivity().getPlatform())) ?
                    (sourceNode.mCameraId == 0 ? "4" : "8") : "0";
            break;
        case "Event":
            type = sourceNode.mCameraId == 0 ? "1" : "6";
            break;
        case "Monitor":
            type = sourceNode.mCameraId == 0 ? "2" : "7";
            break;
        case "TimeLaspe":
            type = sourceNode.mCameraId == 0 ? "5" : "9";
            break;
        case "Picture":
            type = "3";
            break;
        }
        new FileBrowserRequest(fragment.getContext(), new ResultCallback<HisiFileBrowserResult>() {

            @Override
            public void onSuccess(HisiFileBrowserResult result) {
                fragment.setRefreshing(false);
                ((BrowserActivity)fragment.getActivity()).setEditing(false);
                if (result.isCompleted()) {
                    completed = true;
                    fragment.setLoadMoreEnabled(false);
                } else {
                    completed = false;
                    fragment.setLoadMoreEnabled(true);
                }
                // Unlike refreshView, a missing node list here shows the network error, not the
                // empty state.
                if (result.getFileNodeList() == null) {
                    fragment.showNetError();
                } else {
                    totalAmount = result.getAmount();
                    addNodes(result.getFileNodeList(), false);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                fragment.setRefreshing(false);
                ((BrowserActivity)fragment.getActivity()).setEditing(false);
                fragment.showNetError();
            }

        }).fetchPage(type, 1);
    }

    /**
     * Fetches the next page with the same type mapping as clearSelection; the offset is
     * totalAmount + 1, so after 20 files the request starts at 21.
     */
    @Override
    public void onDataChanged() {
        String type = "0";
        switch (sourceNode.mDirectory){
            case "Normal":
                type = ("MAIHisiMirrorDashCam".equals(fragment.getBrowserActivity().getPlatform()) || "MAIStreamMediaDashCam".equals(fragment.getBrowserActivity().getPlatform())) ?
                        (sourceNode.mCameraId == 0 ? "4" : "8") : "0";
                break;
            case "Event":
                type = sourceNode.mCameraId == 0 ? "1" : "6";
                break;
            case "Monitor":
                type = sourceNode.mCameraId == 0 ? "2" : "7";
                break;
            case "TimeLaspe":
                type = sourceNode.mCameraId == 0 ? "5" : "9";
                break;
            case "Picture":
                type = "3";
                break;
        }
        new FileBrowserRequest(fragment.getContext(), new ResultCallback<HisiFileBrowserResult>() {

            @Override
            public void onSuccess(HisiFileBrowserResult result) {
                ((BrowserActivity)fragment.getActivity()).setEditing(false);
                fragment.notifyLoadFinished();
                // This only sets completed to true; a page that reports more data leaves the flag
                // and load-more as they were.
                if (result.isCompleted()) {
                    completed = true;
                    fragment.setLoadMoreEnabled(false);
                }
                if (result.getFileNodeList() != null) {
                    // The page's amount is added to totalAmount, which moves the next request's
                    // start forward by that much, and the rows are appended under the current
                    // grouping.
                    totalAmount += result.getAmount();
                    addNodes(result.getFileNodeList(), true);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // A failed page goes to the fragment's load-more error, and the list is left as it
                // was.
                fragment.notifyLoadError(msg);
                ((BrowserActivity)fragment.getActivity()).setEditing(false);
            }

        }).fetchPage(type, totalAmount + 1);
    }

    @Override
    public boolean hasSelection() {
        if (!resumed) {
            return false;
        }
        return items.size() > 0;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        // Stores the mode in selectAll, so the next selectAll call toggles from this value.
        selectAll = selectionMode;
    }

    @Override
    public void selectAll() {
        // Flips the toggle and applies it to every file row, skipping headers; each row's adapter
        // position is found with indexOf.
        selectAll = !selectAll;
        for (BrowserFragment.ListItem item : items) {
            if (item instanceof BrowserFragment.FileItem) {
                ((BrowserFragment.FileItem) item).setSelected(selectAll);
                adapter.notifyItemChanged(items.indexOf(item));
            }
        }
        fragment.updateSelectionState();
    }

    @Override
    public void deleteSelected() {
        // Despite its name, this only turns load-more back on when pages remain and clears the
        // selection of every file row.
        if (!completed)
            fragment.setLoadMoreEnabled(true);
        selectAll = false;
        for (BrowserFragment.ListItem item : items) {
            if (item instanceof BrowserFragment.FileItem) {
                ((BrowserFragment.FileItem) item).setSelected(selectAll);
                adapter.notifyItemChanged(items.indexOf(item));
            }
        }
    }

    @Override
    public void attachView(final View view) {
        // The controller is created on first use and then reused. If detachView created it first,
        // its empty listener stays in place and this screen-keep-on listener is never set.
        if (operationDialog == null) {
            operationDialog = new BatchFileController(fragment.getBrowserActivity(), new BatchFileController.LoadingListener() {
                @Override
                public void setLoading(boolean loading) {
                    view.setKeepScreenOn(loading);
                }
            });
        }
        // Collects the media of the selected file rows in list order.
        List<MediaFileItem> selectedList = new ArrayList<>();
        for (BrowserFragment.ListItem item : items) {
            if (item instanceof BrowserFragment.FileItem && item.selected) {
                selectedList.add(((BrowserFragment.FileItem) item).mediaFile);
            }
        }
        operationDialog.setFiles(selectedList);
        // Download type is 1 for the "Picture" directory and 0 for every other directory.
        operationDialog.setDownloadType("Picture".equals(sourceNode.mDirectory) ? 1 : 0);
        operationDialog.startDownload();
    }

    @Override
    public void detachView(View view) {
        // Starts a batch delete of the selected files, with a MediaDownloadTask as the per-file
        // operation reporting to the controller's callback.
        if (operationDialog == null) {
            operationDialog = new BatchFileController(fragment.getBrowserActivity(), new BatchFileController.LoadingListener() {
                @Override
                public void setLoading(boolean loading) {
                }
            });
        }
        List<MediaFileItem> selectedList = new ArrayList<>();
        for (BrowserFragment.ListItem item : items) {
            if (item instanceof BrowserFragment.FileItem && item.selected) {
                selectedList.add(((BrowserFragment.FileItem) item).mediaFile);
            }
        }
        operationDialog.setFiles(selectedList);
        operationDialog.setDownloadType("Picture".equals(sourceNode.mDirectory) ? 1 : 0);
        operationDialog.startDelete(new MediaDownloadTask(fragment.getContext(), operationDialog.getCallback()));
    }

    @Override
    public void onItemSelected(MediaFileItem mediaFileItem) {
        // Finds the first file row whose path and name both match and clears its selection. file
        // is reset to null on each mismatch, so null after the loop means no row matched.
        BrowserFragment.FileItem file = null;
        for (BrowserFragment.ListItem item : items) {
            if (item.viewType != BrowserFragment.TYPE_FILE) {
                continue;
            }
            file = (BrowserFragment.FileItem) item;
            if (file.mediaFile.getFilePath().equals(mediaFileItem.getFilePath())
                    && file.mediaFile.getFileName().equals(mediaFileItem.getFileName())) {
                break;
            } else {
                file = null;
            }
        }
        if (file != null) {
            file.setSelected(false);
            adapter.notifyItemChanged(items.indexOf(file));
            fragment.updateSelectionState();
        }
    }

    @Override
    public void onItemLongPressed(MediaFileItem mediaFileItem) {
        // Removes the matching row. index counts every row visited, headers included, so at the
        // break it equals the removed row's adapter position.
        BrowserFragment.FileItem file = null;
        int index = -1;
        int headerIndex = -1;
        for (BrowserFragment.ListItem item : items) {
            index++;
            if (item.viewType != BrowserFragment.TYPE_FILE) {
                continue;
            }
            file = (BrowserFragment.FileItem) item;
            if (file.mediaFile.getFilePath().equals(mediaFileItem.getFilePath())
                    && file.mediaFile.getFileName().equals(mediaFileItem.getFileName())) {
                break;
            } else {
                file = null;
            }
        }
        if (file != null) {
            items.remove(file);
            // Decremented but never below zero, which keeps the next page offset in line with the
            // rows that remain.
            totalAmount = totalAmount > 0 ? totalAmount - 1 : 0;
            // When the row was the only file of its group, the header is removed too; its position
            // is taken as the one just above the row.
            if (file.group.getFileCount() == 1) {
                headerIndex = index - 1;
                items.remove(file.group);
            } else {
                file.group.removeFile(file);
            }
            // With no rows left, load-more is switched off along with showing the empty state.
            if (items.size() <= 0) {
                //no item left
                fragment.setLoadMoreEnabled(false);
                fragment.showEmptyState();
            }
            // The row is notified before the header at the lower position, so the header's index
            // is still valid when it is notified.
            adapter.notifyItemRemoved(index);
            if (headerIndex >= 0) {
                adapter.notifyItemRemoved(headerIndex);
            }
        }
    }

    /**
     * Per-file delete request used by the batch controller, which can read its state through
     * isDone and isSuccess.
     */
    public class MediaDownloadTask extends BaseRequest implements FileOperation {

        private boolean finished;
        private boolean succeeded;

        public MediaDownloadTask(Context context, ResultCallback<Boolean> callback) {
            super(context, callback);
        }

        @Override
        public void onSuccess(Object result) {
            // The raw result is cast to String and sent through handleResponse, which marks the
            // task finished.
            handleResponse((String) result);
        }

        @Override
        public Object parseResponse(String response) {
            // Any response body counts as success; the content is never checked.
            return markSucceeded(response);
        }

        public Boolean markSucceeded(String response) {
            succeeded = true;
            return succeeded;
        }

        @Override
        public boolean isDone() {
            return finished;
        }

        @Override
        public boolean isSuccess() {
            return succeeded;
        }

        @Override
        public void handleResponse(String response) {
            // finished is set before the base class handles the response, so the status reads as
            // done by the time that handling runs.
            finished = true;
            super.handleResponse(response);
        }

        @Override
        public void onError(int errorCode, String message) {
            // On failure the task is marked finished and not successful before the base error
            // handling runs.
            finished = true;
            succeeded = false;
            super.onError(errorCode, message);
        }

        @Override
        public void deleteFile(MediaFileItem mediaFile) {
            // Sends a GET to the delete URL built from the file's path and name, with this task
            // receiving the result.
            getService().get(ApiUrls2.fileDeleteUrl(context, mediaFile.getFilePath(), mediaFile.getFileName()), this, false, false, false);
        }

    }
}

/*
 * Shows the files of one media source from the camera as a flat list, where each run of files
 * sharing a date key follows a date-group header. Pages come in through setData, applied only once
 * reload has marked the presenter started, or through requests made here: clearSelection refetches
 * from offset 0 and rebuilds the list, and onDataChanged fetches from offset amount and appends.
 * items, amount and completed are the shared state behind the adapter notifications, the selection
 * toggles, and the batch download and delete that one BatchFileController runs over the selected
 * rows.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.content.Context;
import android.view.View;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.FileBrowserResult;
import com.mibetro.dashcam.model.FileNode;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.network.api.BaseRequest;
import com.mibetro.dashcam.network.api.FileBrowserRequest;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.filter.BatchFileController;
import com.mibetro.dashcam.ui.filter.FileOperation;
import com.mibetro.dashcam.ui.fragment.BrowserFragment;
import com.mibetro.dashcam.ui.presenter.MediaListPresenter;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileBrowserPresenter implements MediaListPresenter {

    private BrowserFragment view;
    private BrowserFragment.FileAdapter adapter;
    /**
     * Flat list of DateGroup headers and FileItem rows; adapter positions are indexes into this
     * list.
     */
    private List<BrowserFragment.ListItem> items = new ArrayList<>();

    private MeidaSourcesNode sourcesNode;
    private FileBrowserResult result;
    /**
     * Running file count, also used as the offset of the next page request.
     */
    private int amount;
    private BatchFileController actionDialog;
    private View keepScreenOnView;
    private boolean started;
    private boolean selectMode;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * True once the last page has arrived; deleteSelected uses it to decide whether to re-enable
     * loading more.
     */
    private boolean completed;

    public FileBrowserPresenter(final BrowserFragment view
            , BrowserFragment.FileAdapter adapter
            , MeidaSourcesNode sourcesNode) {
        this.view = view;
        this.adapter = adapter;
        this.sourcesNode = sourcesNode;
    }

    @Override
    public void onItemSelected(MediaFileItem item) {
        BrowserFragment.FileItem fileItem = null;
        // A file that does not match resets fileItem to null, so it stays null when no file name
        // matches.
        for (BrowserFragment.ListItem ii : items) {
            if (ii.viewType == BrowserFragment.TYPE_FILE) {
                fileItem = (BrowserFragment.FileItem) ii;
                if (fileItem.mediaFile.getFileName().equals(item.getFileName())) {
                    break;
                }
                fileItem = null;
            }
        }

        if (fileItem != null) {
            // A match is deselected rather than selected, and only its row is redrawn.
            fileItem.setSelected(false);
            adapter.notifyItemChanged(items.indexOf(fileItem));
            view.updateSelectionState();
        }
    }

    @Override
    public void onItemLongPressed(MediaFileItem item) {
        BrowserFragment.FileItem fileItem = null;
        int index = -1;
        // index counts every row, headers included, so it ends as the adapter position of the
        // match.
        for (BrowserFragment.ListItem ii : items) {
            index++;
            if (ii.viewType == BrowserFragment.TYPE_FILE) {
                fileItem = (BrowserFragment.FileItem) ii;
                if (fileItem.mediaFile.getFileName().equals(item.getFileName())) {
                    break;
                }
                fileItem = null;
            }
        }

        if (fileItem != null) {
            items.remove(fileItem);
            // amount drops by one, or becomes 0 if it was not positive.
            amount = amount > 0 ? (amount - 1) : 0;

            int groupRemovePosition = -1;
            // When the file is the only one in its group the header goes too, taken to sit just
            // before the file: with rows [G1, F1, G2, F2], pressing F2 removes F2 at 3 and G2 at
            // 2.
            if (fileItem.group.getFileCount() == 1) {
                items.remove(fileItem.group);
                groupRemovePosition = index - 1;
            } else {
                fileItem.group.removeFile(fileItem);
            }

            if (items.size() <= 0) {
                view.setLoadMoreEnabled(false);
                view.showEmptyState();
            }

            // The file removal is notified before the header's, so the header position index - 1
            // is still correct.
            adapter.notifyItemRemoved(index);
            if (groupRemovePosition >= 0) {
                adapter.notifyItemRemoved(groupRemovePosition);
            }
        }
    }

    @Override
    public void reload() {
        started = true;
        // A result stored by setData before reload is applied now; later setData calls apply at
        // once until showEmpty clears started.
        if (result != null) {
            applyResult();
        }
    }

    private void applyResult() {
        if (!result.isCompleted()) {
            completed = false;
            view.setLoadMoreEnabled(true);
        } else {
            completed = true;
            view.setLoadMoreEnabled(false);
        }
        // A missing file list shows the empty state and leaves amount and the list as they were.
        if (result.getFileList() == null) {
            view.showEmptyState();
        } else {
            amount = result.getAmount();
            appendFiles(result.getFileList(), false);
        }
    }

    @Override
    public void setData(Object data) {
        if (data == null) {
            return;
        }
        // The result is kept even when not started, so a later reload can apply it.
        result = (FileBrowserResult) data;
        if (started) {
            applyResult();
        }
    }

    @Override
    public void clearSelection() {
        // Refetches the first page from offset 0 and rebuilds the list; unlike applyResult, a
        // missing file list is shown as a network error.
        new FileBrowserRequest(view.getContext(), new ResultCallback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                view.setRefreshing(false);
                finishEditing();

                if (result.isCompleted()) {
                    completed = true;
                    view.setLoadMoreEnabled(false);
                } else {
                    completed = false;
                    view.setLoadMoreEnabled(true);
                }
                if (result.getFileList() == null) {
                    view.showNetError();
                } else {
                    amount = result.getAmount();
                    appendFiles(result.getFileList(), false);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                view.setRefreshing(false);
                finishEditing();

                view.showNetError();
            }
        }).fetchNode(sourcesNode, FileNode.Format.all, 0);
    }

    @Override
    public void onDataChanged() {
        // Fetches the next page from offset amount and appends it; completed can only become true
        // here, and an error leaves the list unchanged.
        new FileBrowserRequest(view.getContext(), new ResultCallback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult result) {
                finishEditing();
                view.notifyLoadFinished();
                if (result.isCompleted()) {
                    completed = true;
                    view.setLoadMoreEnabled(false);
                }
                if (result.getFileList() != null) {
                    // The page's amount is added, so the next request starts after every file
                    // already held.
                    amount += result.getAmount();
                    appendFiles(result.getFileList(), true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                view.notifyLoadError(message);
                finishEditing();
            }
        }).fetchNode(sourcesNode, FileNode.Format.all, amount);
    }

    private void appendFiles(List<FileNode> files, boolean append) {
        // In append mode grouping continues from the group of the last row; otherwise the list is
        // rebuilt from empty.
        BrowserFragment.DateGroup lastGroup = null;
        if (append) {
            if (items.size() > 0) {
                lastGroup = ((BrowserFragment.FileItem) items.get(items.size() - 1)).group;
            }
        } else {
            items.clear();
        }

        for (FileNode file : files) {
            BrowserFragment.DateGroup group = new BrowserFragment.DateGroup(parseTime(file.mTime));
            String fileGroupKey = null;
            String lastGroupKey = null;

            // The Normal directory groups by date plus AM/PM and others by date alone: two morning
            // files and one afternoon file of one day give two headers in Normal and one
            // elsewhere.
            if (("Normal").equals(sourcesNode.mDirectory)) {
                fileGroupKey = group.formatDate(view.getContext()) + group.formatAmPm(view.getContext());
            } else {
                fileGroupKey = group.formatDate(view.getContext());
            }

            if (lastGroup != null) {
                if (("Normal").equals(sourcesNode.mDirectory)) {
                    lastGroupKey = lastGroup.formatDate(view.getContext()) + lastGroup.formatAmPm(view.getContext());
                } else {
                    lastGroupKey = lastGroup.formatDate(view.getContext());
                }
            }

            // Only the last group is compared, so a file whose key matches an earlier,
            // non-adjacent group starts a new header.
            if (lastGroup == null
                    || !fileGroupKey.equals(lastGroupKey)) {
                items.add(group);
                lastGroup = group;
            }
            items.add(new BrowserFragment.FileItem(lastGroup, toMediaItem(file)));
        }

        if (items == null || items.size() <= 0) {
            view.showEmptyState();
        } else {
            view.hideFullScreenError();
            view.setVisibility(View.VISIBLE);
            // Appending only updates the count, while a rebuild hands the whole list and count to
            // the view.
            if (append)
                view.setFileCount(amount);
            else
                view.setItems(items, amount);
        }
    }

    private MediaFileItem toMediaItem(FileNode node) {
        MediaFileItem item = new MediaFileItem();
        item.setFileName(node.mName);
        item.setFileSize(node.mSize);
        // For names containing SD/ the thumbnail path drops everything up to and including the
        // last SD: /mnt/SD/Normal/a.mp4 gives host/thumb/Normal/a.mp4, while the download URL
        // keeps the full name.
        if (!node.mName.contains("SD/")) {
            item.setThumUrl("http://" + ApiUrls.getHost(view.getContext()) + "/thumb" + node.mName);
        } else {
            item.setThumUrl("http://" + ApiUrls.getHost(view.getContext()) + "/thumb" + node.mName.substring(node.mName.lastIndexOf("SD") + 2));
        }
        item.setDownloadUrl("http://" + ApiUrls.getHost(view.getContext()) + node.mName);
        // 0 for video files, 1 for everything else
        item.setMediaType(node.mFormat == FileNode.Format.mov || node.mFormat == FileNode.Format.mp4 || node.mFormat == FileNode.Format.avi
                ? (short) 0 : (short) 1);
        // parseTime returns null for text that does not match the format, which leaves the file
        // time unset.
        if (parseTime(node.mTime) != null) {
            item.setFileTime(parseTime(node.mTime).getTime());
        }
        return item;
    }

    public Date parseTime(String time) {
        Date date = null;
        try {
            date = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private void finishEditing() {
        // The activity is null once the fragment is detached, so editing is ended only when one
        // exists.
        BrowserActivity activity = (BrowserActivity) view.getActivity();
        if (activity != null) {
            activity.setEditing(false);
        }
    }

    @Override
    public void hideLoading() {
        // Cancels the batch controller only if attachView or detachView has created it.
        if (actionDialog != null) {
            actionDialog.cancel();
        }
    }

    @Override
    public void showEmpty() {
        // Clearing started makes the next setData store its result without applying it until
        // reload.
        started = false;
    }

    @Override
    public void attachView(final View anchorView) {
        keepScreenOnView = anchorView;
        // The controller is created once. Later calls, including detachView, reuse the first
        // listener and the first browser activity.
        if (actionDialog == null) {
            actionDialog = new BatchFileController(view.getBrowserActivity(), new BatchFileController.LoadingListener() {

                @Override
                public void setLoading(boolean loading) {
                    anchorView.setKeepScreenOn(loading);
                }
            });
        }

        // Collects the selected file rows in list order and starts a batch download; Picture
        // sources use download type 1, all others 0.
        List<MediaFileItem> files = new ArrayList<>();
        for (BrowserFragment.ListItem ii : items) {
            if (ii instanceof BrowserFragment.FileItem && ii.selected) {
                files.add(((BrowserFragment.FileItem) ii).mediaFile);
            }
        }
        actionDialog.setFiles(files);
        actionDialog.setDownloadType("Picture".equals(sourcesNode.mDirectory) ? 1 : 0);
        actionDialog.startDownload();
    }

    @Override
    public void detachView(View view) {
        if (actionDialog == null) {
            actionDialog = new BatchFileController(this.view.getBrowserActivity(), new BatchFileController.LoadingListener() {

                @Override
                public void setLoading(boolean loading) {
                    // Keeps the screen on while a batch download runs, once a download has been started.
                    if (keepScreenOnView != null) {
                        keepScreenOnView.setKeepScreenOn(loading);
                    }
                }
            });
        }

        List<MediaFileItem> files = new ArrayList<>();
        for (BrowserFragment.ListItem ii : items) {
            if (ii instanceof BrowserFragment.FileItem && ii.selected) {
                files.add(((BrowserFragment.FileItem) ii).mediaFile);
            }
        }
        actionDialog.setFiles(files);
        actionDialog.setDownloadType("Picture".equals(sourcesNode.mDirectory) ? 1 : 0);
        // Same selection as the download path, but starts a delete that sends each file request
        // through a RemoteUrlPresenter built with the controller's callback.
        actionDialog.startDelete(new RemoteUrlPresenter(this.view.getContext(), actionDialog.getCallback()));
    }

    @Override
    public boolean hasSelection() {
        // True once started with at least one row, headers included.
        return started && items.size() > 0;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        this.selectMode = selectionMode;
    }

    @Override
    public void selectAll() {
        // Toggles: the first call selects every file row and the next clears them all, redrawing
        // each row and then the selection state.
        selectMode = !selectMode;
        for (BrowserFragment.ListItem item : items) {
            if (item instanceof BrowserFragment.FileItem) {
                ((BrowserFragment.FileItem) item).setSelected(selectMode);
                adapter.notifyItemChanged(items.indexOf(item));
            }
        }
        view.updateSelectionState();
    }

    @Override
    public void deleteSelected() {
        // Clears every selection and re-enables loading more unless the last page has arrived.
        if (!completed) {
            view.setLoadMoreEnabled(true);
        }

        selectMode = false;
        for (BrowserFragment.ListItem item : items) {
            if (item instanceof BrowserFragment.FileItem) {
                ((BrowserFragment.FileItem) item).setSelected(selectMode);
                adapter.notifyItemChanged(items.indexOf(item));
            }
        }
    }

    /**
     * Per-file delete request: it reports done after any reply or error, and success only when the
     * reply counts as valid.
     */
    public class RemoteUrlPresenter extends BaseRequest implements FileOperation {

        private boolean muted;
        private boolean urlValid;

        @Override
        public void onSuccess(Object response) {
            handleResponse((String) response);
        }

        @Override
        public Object parseResponse(String response) {
            return parseUrlValid(response);
        }

        public RemoteUrlPresenter(Context context, ResultCallback<Boolean> callback) {
            super(context, callback);
        }

        public Boolean parseUrlValid(String response) {
            // A null reply, or one equal to the exact string shown, counts as invalid; anything
            // else is valid.
            urlValid = response == null || response.equals("709\n???\n") ? false : true;
            return urlValid;
        }

        @Override
        public boolean isDone() {
            return muted;
        }

        @Override
        public boolean isSuccess() {
            return urlValid;
        }

        @Override
        public void handleResponse(String response) {
            // Marks the request done before the base class handles the reply.
            muted = true;
            super.handleResponse(response);
        }

        @Override
        public void onError(int errorCode, String detaiMessage) {
            muted = true;
            urlValid = false;
            super.onError(errorCode, detaiMessage);
        }

        @Override
        public void deleteFile(MediaFileItem file) {
            URL url = ApiUrls.buildFileUrl(context, file.getFileName());
            // When no file URL can be built, the request is made with an empty string.
            getService().get(url != null ? url.toString() : "", this, false, false, false);
        }
    }
}

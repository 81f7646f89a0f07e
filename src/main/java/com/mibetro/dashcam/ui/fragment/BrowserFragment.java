/*
 * Shows a device's media files as a four-column grid grouped under date headers, and lets the user
 * open, select and act on them. The presenter built in initList fills the list through setItems,
 * and FileAdapter binds each ListItem to a FileViewHolder; a DateGroup fills a whole row while
 * each FileItem takes one column. Selection state lives on the items themselves: a FileItem's flag
 * feeds its group's flag, and getSelectedCount walks the flat list to total them for the
 * select-mode toolbar. Error and empty screens requested before the view exists are held in
 * pending flags and shown in onResume. Local broadcasts carrying a JSON-encoded MediaFileItem
 * reach the presenter from onCreate until onDestroy.
 */
package com.mibetro.dashcam.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.activity.PhotoViewerActivity;
import com.mibetro.dashcam.ui.activity.VideoPlayerActivity;
import com.mibetro.dashcam.ui.presenter.MediaListPresenter;
import com.mibetro.dashcam.ui.presenter.impl.FileBrowserPresenter;
import com.mibetro.dashcam.ui.presenter.impl.HisiFileBrowserPresenter;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.helpers.ActionButton;
import com.mibetro.midrive.base.ui.helpers.IconHolder;
import com.mibetro.midrive.base.ui.helpers.RetryCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.FooterSpanSizeLookup;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BrowserFragment extends RecyclerFragment {
    /**
     * Bundle key for the MeidaSourcesNode, read from the arguments on first creation and from
     * saved state after that.
     */
    public static final String SOURCES_KEY = "sources";
    public static final String PLUGIN_KEY = "plugin";

    /**
     * View types stored on each ListItem; TYPE_GROUP rows span all four grid columns and TYPE_FILE
     * rows take one.
     */
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_FILE = 2;

    private BrowserActivity activity;

    private ImageDisplayer imageLoader;

    private FileAdapter adapter;
    private GridLayoutManager layoutManager;

    private IconHolder selectModeItem;
    private ActionButton deleteItem;
    private ActionButton downloadItem;

    private MeidaSourcesNode mediaSource;
    /**
     * Flat list of DateGroup headers and FileItem entries; getSelectedCount assumes each group's
     * files follow it directly, so a selected group can be skipped as a block.
     */
    private List<ListItem> items = new ArrayList<>();

    /**
     * Total number of files, compared with the selected count to decide whether everything is
     * selected.
     */
    private int fileCount = 0;
    private MessageDialog confirmDialog;
    private MediaListPresenter presenter;
    private ContentListener listener;

    /**
     * True from onViewCreated until onDestroy; while false, showNetError and showEmptyState only
     * set the pending flags below.
     */
    private boolean viewReady;
    private boolean pendingNetError;
    private boolean pendingEmpty;
    private String plugin;

    /**
     * Clock format for the time label on non-picture file cells.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment keeps the source and plugin
        // it had; on first creation getArguments must not be null.
        if (savedInstanceState != null) {
            mediaSource = savedInstanceState.getParcelable(SOURCES_KEY);
            plugin = savedInstanceState.getString(PLUGIN_KEY);
        } else {
            mediaSource = getArguments().getParcelable(SOURCES_KEY);
            plugin = getArguments().getString(PLUGIN_KEY);
        }
        // Registered here and unregistered in onDestroy, so the receiver stays live for the
        // fragment's whole lifetime, even while its view is gone.
        IntentFilter fileFilter = new IntentFilter();
        fileFilter.addAction("action.delete.devcie.file");
        fileFilter.addAction("action.download.devcie.file");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(fileActionReceiver, fileFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored so onCreate can restore them from the bundle.
        outState.putParcelable(SOURCES_KEY, mediaSource);
        outState.putString(PLUGIN_KEY, plugin);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
        // The cast requires the host to be a BrowserActivity; any other host throws
        // ClassCastException here.
        activity = (BrowserActivity) getActivity();
        imageLoader = ServiceProvider.getImageDisplayer(activity);

        setBackgroundColor(getResources().getColor(R.color.dc_windowBackgroundColor));
        // The presenter is created in initList, so reload must come after it.
        initList();
        presenter.reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag sends later error and empty requests to the pending flags instead of
        // the torn-down view.
        viewReady = false;
        presenter.showEmpty();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(fileActionReceiver);
    }

    public void initList() {
        // Adapter, layout manager, decoration and action buttons are built only once; a later call
        // only replaces the presenter.
        if (null == adapter) {
            adapter = new FileAdapter();
            layoutManager = new GridLayoutManager(getContext(), 4);
            // A header at any position returns 4 so it fills its own row; for example, a group
            // followed by 6 files lays out as one header row, then a row of 4 cells and a row of
            // 2.
            setGridLayoutManager(layoutManager, new FooterSpanSizeLookup(layoutManager, adapter) {
                @Override
                public int getDataSpanSize(int position) {
                    if (adapter.getItemViewType(position) == TYPE_GROUP) {
                        return 4;
                    }
                    return 1;
                }
            });

            setItemDecoration(new SpacingDecoration());
            setAdapter(adapter);

            // selection mode
            selectModeItem = new IconHolder(R.drawable.ic_selmode_unselect);
            downloadItem = new ActionButton(R.drawable.dc_ic_download, R.string.download, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action runs only once the activity has the storage write permission; it
                    // then closes selection mode.
                    activity.requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            presenter.attachView(getView());
                            activity.exitSelectMode();
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
            deleteItem = new ActionButton(R.drawable.dc_ic_del, R.string.delete, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog = new MessageDialog(activity);
                    // The message depends on whether the source directory is "Picture"; any other
                    // directory gets the video text.
                    confirmDialog.setMessage("Picture".equals(mediaSource.mDirectory) ?
                            getString(R.string.dc_photo_delete_confirm) : getString(R.string.dc_video_delete_confirm));
                    confirmDialog.setLeftButton(getString(R.string.cancel), null);
                    // Only the confirm button acts; cancel passes null and just closes the dialog.
                    confirmDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            presenter.detachView(view);
                            activity.exitSelectMode();
                        }
                    });
                    confirmDialog.show();
                }
            });

        }
        // The four listed plugin names choose HisiFileBrowserPresenter; any other value, including
        // null, chooses FileBrowserPresenter, and both get the same adapter and source.
        if ("MAIHisiDashCam".equals(plugin) || "MAIHisiMirrorDashCam".equals(plugin) || "MAIHisiDashCam2".equals(plugin) || "MAIStreamMediaDashCam".equals(plugin)) {
            presenter = new HisiFileBrowserPresenter(this, adapter, mediaSource);
        } else {
            presenter = new FileBrowserPresenter(this, adapter, mediaSource);
        }
    }


    /**
     * Replaces the whole list rather than merging into it, redraws every row, then notifies the
     * listener.
     */
    public void setItems(List<ListItem> items, int fileCount) {
        this.items = items;
        this.fileCount = fileCount;
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onFragmentContentChanged();
        }
    }

    /**
     * Updates the count only, with no redraw; the next updateSelectionState uses the new value.
     */
    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public MediaListPresenter getPresenter() {
        return presenter;
    }

    public BrowserActivity getBrowserActivity() {
        return activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a screen requested while the view was not ready; each flag is cleared after use
        // so the screen shows once.
        if (pendingNetError) {
            showNetError();
            pendingNetError = false;
        }
        if (pendingEmpty) {
            showEmptyState();
            pendingEmpty = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the loading indicator and any open confirm dialog, so neither outlives the paused
        // screen.
        presenter.hideLoading();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onRefreshStarted() {
        activity.setEditing(true);
        presenter.clearSelection();
    }

    @Override
    public void notifyLoadFinishedDelayed() {
        // Calls setEditing(true) and lets the presenter react to the changed data once a delayed
        // load finishes.
        activity.setEditing(true);
        presenter.onDataChanged();
    }

    public void enterSelectMode() {
        // Nothing happens unless the presenter reports a selection; otherwise load-more, the frame
        // and activity swiping are turned off before the select bar opens.
        if (!presenter.hasSelection()) {
            return;
        }

        setLoadMoreEnabled(false);
        setFrameEnabled(false);
        activity.setSwipeEnabled(false);
        // reset actions
        downloadItem.setEnabled(false);
        deleteItem.setEnabled(false);
        selectModeItem.setIconRes(R.drawable.ic_selmode_unselect);

        // The bar's retry button selects everything; onClose turns swiping and the frame back on
        // and calls presenter.deleteSelected.
        activity.startSelectMode(getString(R.string.select_item), new RetryCallback() {
            @Override
            public void onRetry() {
                //selectAll
                presenter.selectAll();
            }

            @Override
            public void onClose() {
                activity.setSwipeEnabled(true);
                setFrameEnabled(true);
                presenter.deleteSelected();

            }
        }, selectModeItem, deleteItem, downloadItem);

        // Rebinds every row so bind can show the checkboxes now that the select bar is showing.
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
    }

    // update file selection indicators
    public void updateSelectionState() {
        // Does nothing while the select bar is hidden.
        if (activity.isSelectModeShowing()) {
            int selectedCount = getSelectedCount();
            // Everything counts as selected once the selected count reaches fileCount; for
            // example, 12 of 12 gives true and the all-select icon, while 0 disables both actions
            // and restores the plain prompt.
            presenter.setSelectionMode(selectedCount >= fileCount);

            selectModeItem.setIconRes(selectedCount >= fileCount ?
                    R.drawable.ic_selmode_allselect : R.drawable.ic_selmode_unselect);

            downloadItem.setEnabled(selectedCount > 0);
            deleteItem.setEnabled(selectedCount > 0);

            // The count is passed both as the plural quantity and as the format argument of the
            // title string.
            activity.updateSelectModeTitle(selectedCount <= 0 ?
                    activity.getString(R.string.select_item) :
                    activity.getResources().getQuantityString(R.plurals.selectedNumberOfItems,
                            selectedCount, selectedCount));
        }
    }

    // get selected file count in all selected groups and selected single files
    public int getSelectedCount() {
        // A selected group adds its whole file count and jumps past its files, so they are not
        // counted twice; for example, [G selected with 3 files, f, f, f, G2, f selected, f] gives
        // 3 + 1 = 4, with i going 0, 4, 5, 6, 7.
        int i = 0;
        int count = 0;
        while (i < items.size()) {
            ListItem item = items.get(i);
            if (item.viewType == TYPE_GROUP) {
                DateGroup group = (DateGroup) item;
                if (group.selected) {
                    int size = group.getFileCount();
                    count += size;
                    // skip to next group
                    i += size + 1;
                } else {
                    // move on
                    i += 1;
                }
            } else {
                // Files under an unselected group are counted one at a time.
                if (((FileItem) item).selected) {
                    count += 1;
                }
                i += 1;
            }
        }
        return count;
    }

    public void showNetError() {
        // When the view is not ready, only pendingNetError is set and onResume shows the error
        // later.
        if (viewReady) {
            if (listener != null) {
                listener.onFragmentContentChanged();
            }
            // The list itself is hidden before the full-screen error covers it.
            setVisibility(View.GONE);
            showFullScreenError(getResources().getDrawable(R.mipmap.ic_base_net_error),
                    getString(R.string.dc_browser_net_error));
        } else {
            pendingNetError = true;
        }
    }

    public void showEmptyState() {
        if (viewReady) {
            if (listener != null) {
                listener.onFragmentContentChanged();
            }
            setVisibility(View.GONE);
            // Shows the full-screen empty view, with text chosen by whether the directory is
            // "Picture"; its last argument is null.
            showFullScreenNetError(getResources().getDrawable(R.mipmap.dc_ic_media_empty), "Picture".equals(mediaSource.mDirectory) ?
                    getString(R.string.dc_browser_photo_empty) : getString(R.string.dc_browser_video_empty), null);
        } else {
            pendingEmpty = true;
        }
    }

    public boolean hasItems() {
        // False for a null list as well as an empty one.
        return items != null && items.size() > 0;
    }

    public void setContentListener(ContentListener listener) {
        this.listener = listener;
    }

    // handle delete/download broadcasts for single device files
    private BroadcastReceiver fileActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions expect a JSON MediaFileItem in the "file" extra and ignore a missing or
            // empty one; the delete action goes to onItemLongPressed and the download action to
            // onItemSelected.
            if ("action.delete.devcie.file".equals(intent.getAction())) {
                String json = intent.getStringExtra("file");
                if (!TextUtils.isEmpty(json)) {
                    presenter.onItemLongPressed(JSON.parseObject(json, MediaFileItem.class));
                }
            } else if ("action.download.devcie.file".equals(intent.getAction())) {
                String json = intent.getStringExtra("file");
                if (!TextUtils.isEmpty(json)) {
                    presenter.onItemSelected(JSON.parseObject(json, MediaFileItem.class));
                }
            }
        }
    };

    // date separator
    public static class DateGroup extends ListItem {
        /**
         * This header's files in insertion order; the FileItem constructor appends itself here.
         */
        public List<FileItem> files = new ArrayList<>();
        public Date date;

        /**
         * The calendars are made once per group and reused; nowCalendar is never reset, so the
         * year comparison uses the time the group was created, not the time of formatting.
         */
        private Calendar dateCalendar;
        private Calendar nowCalendar;
        private SimpleDateFormat fullDateFormat;
        private SimpleDateFormat shortDateFormat;

        public DateGroup(Date date) {
            viewType = TYPE_GROUP;
            this.date = date;
            dateCalendar = Calendar.getInstance();
            nowCalendar = Calendar.getInstance();
        }

        public String formatDate(Context context) {
            // Formatters are created from string resources on the first call; dates in
            // nowCalendar's year use the short pattern, other years the full pattern, and a null
            // date gives "----".
            initFormatters(context);
            if (date != null) {
                dateCalendar.setTime(date);
                if (dateCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                    return shortDateFormat.format(date);
                } else {
                    return fullDateFormat.format(date);
                }
            }

            return "----";
        }

        public String formatAmPm(Context context) {
            // Picks the AM or PM string resource from the date's Calendar.AM_PM field; a null date
            // gives "--".
            if (date != null) {
                dateCalendar.setTime(date);
                if (dateCalendar.get(Calendar.AM_PM) == Calendar.AM) {
                    return context.getString(R.string.am);
                } else {
                    return context.getString(R.string.pm);
                }
            }
            return "--";
        }

        public void addFile(FileItem file) {
            files.add(file);
        }

        public void removeFile(FileItem file) {
            files.remove(file);
        }

        public int getFileCount() {
            return files.size();
        }

        /**
         * Turning on marks the group selected only if every file already is, so 2 of 3 selected
         * leaves it unselected; an empty group becomes selected because the loop never clears the
         * flag; turning off always clears it.
         */
        public void setAllSelected(boolean selected) {
            if (selected) {
                boolean me = true;
                for (FileItem file : files) {
                    if (!file.selected) {
                        me = false;
                        break;
                    }
                }
                this.selected = me;
            } else {
                this.selected = false;
            }
        }

        public void initFormatters(Context context) {
            // Both formatters are created together, so checking one is enough.
            if(fullDateFormat==null) {
                fullDateFormat = new SimpleDateFormat(context.getString(R.string.dc_date_format_yyyyMMdd));
                shortDateFormat = new SimpleDateFormat(context.getString(R.string.dc_date_format_MMdd));
            }
        }
    }

    // individual file
    public static class FileItem extends ListItem {
        public MediaFileItem mediaFile;
        public DateGroup group;

        /**
         * The constructor registers the item with its group, so the group's count grows as items
         * are built; group must not be null.
         */
        public FileItem(DateGroup group, MediaFileItem file) {
            viewType = TYPE_FILE;
            this.mediaFile = file;
            this.group = group;
            group.addFile(this);
        }

        /**
         * Each change re-checks the group, so the group flag follows its files.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            group.setAllSelected(selected);
        }
    }

    /**
     * selected means a single file's state on FileItem and whole-group selection on DateGroup.
     */
    public static class ListItem {
        public int viewType;
        public boolean selected;
    }

    /**
     * One holder class serves both layouts; views missing from the header layout stay null and are
     * only used for file rows.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        ListItem item;
        TextView dateView;
        TextView ampmView;
        // image
        ImageView thumbView;
        View optionArea;
        TextView timeView;
        ImageView playIcon;
        CheckBox checkBox;

        public FileViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            // for Normal
            ampmView = (TextView) itemView.findViewById(R.id.ampm);
            // for Image/Video
            thumbView = (ImageView) itemView.findViewById(R.id.image);
            optionArea = itemView.findViewById(R.id.file_option_area);
            timeView = (TextView) itemView.findViewById(R.id.time);
            playIcon = (ImageView) itemView.findViewById(R.id.icon_play);
            checkBox = (CheckBox) itemView.findViewById(R.id.selector);
        }

        public void bind(ListItem item) {
            this.item = item;
            // Header rows set the date text, plus the AM/PM label when the directory is "Normal".
            if (item.viewType == TYPE_GROUP) {
                dateView.setText(((DateGroup) item).formatDate(getContext()));
                if ("Normal".equals(mediaSource.mDirectory)) {
                    ampmView.setText(((DateGroup) item).formatAmPm(getContext()));
                }
            } else {
                // Listeners are attached before setChecked below, with item already pointing at
                // the new row, so a change fired during binding is checked against that row.
                itemView.setOnClickListener(this);
                checkBox.setOnCheckedChangeListener(this);
                MediaFileItem file = ((FileItem) item).mediaFile;

                // Pictures show no time; other files show getFileTime as HH:mm when it is present,
                // else empty text.
                if("Picture".equals(mediaSource.mDirectory)){
                    timeView.setText("");
                }else{
                    timeView.setText(file.getFileTime()!=null?timeFormat.format(new Date(file.getFileTime())):"");
                }
                // show play icon
                if (file.getSubscript() != null) {
                    playIcon.setVisibility(View.VISIBLE);
                    playIcon.setImageResource(file.getSubscript());
                } else {
                    // INVISIBLE keeps the icon's space in the layout, so cells stay aligned.
                    playIcon.setVisibility(View.INVISIBLE);
                }

                // Without a thumbnail URL the cell gets a flat placeholder colour, which also
                // replaces any image left from the view's previous binding.
                if (!TextUtils.isEmpty(file.getThumUrl())) {
                    imageLoader.displayImage(file.getThumUrl(), thumbView);
                }else{
                    ColorDrawable colorDrawable =new ColorDrawable(ContextCompat.getColor(getContext(),R.color.image_default_color));
                    thumbView.setImageDrawable(colorDrawable);
                }

                // show checkbox
                if (activity.isSelectModeShowing()) {
                    optionArea.setVisibility(View.VISIBLE);
                    // setChecked fires onCheckedChanged, which does nothing here because
                    // item.selected already matches.
                    checkBox.setChecked(item.selected);
                } else {
                    optionArea.setVisibility(View.GONE);
                }
            }
        }

        // recycle thumbnail before reuse
        public void recycleThumb() {
            if (thumbView != null) {
                thumbView.destroyDrawingCache();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Header rows ignore checkbox changes.
            if (item.viewType != TYPE_FILE) {
                return;
            }
            // Selection and toolbar updates run only when the box's state really differs from the
            // item's flag.
            if (item.selected != isChecked) {
                ((FileItem) item).setSelected(isChecked);
                updateSelectionState();
            }
        }

        @Override
        public void onClick(View v) {
            // Rapid repeated taps are dropped.
            if (ClickThrottle.isRapidClick())
                return;

            if (item.viewType == TYPE_FILE) {
                if (activity.isSelectModeShowing()) {
                    // In select mode a tap toggles the checkbox, and the change flows through
                    // onCheckedChanged.
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    MediaFileItem file = ((FileItem) item).mediaFile;
                    if ("Picture".equals(mediaSource.mDirectory)) {
                        //viewPicture
                        List<MediaFileItem> mediaFileListItems = new ArrayList<MediaFileItem>();
                        if (!mediaFileListItems.isEmpty()) {
                            mediaFileListItems.clear();
                        }
                        // index counts files only, skipping headers; for example, adapter position
                        // 5 in [G, f, f, G, f, f] is the fourth file, so index becomes 3.
                        int index = 0;
                        for (int i = 0; i < items.size(); i++) {
                            ListItem tempItem = items.get(i);
                            if (tempItem.viewType == TYPE_FILE) {
                                if (i == getAdapterPosition()) {
                                    index = mediaFileListItems.size();
                                }
                                mediaFileListItems.add(((FileItem) tempItem).mediaFile);
                            }
                        }
                        Logger.log("BrowserFragment ", "onclick" + index);
                        Intent intent = activity.createDeviceIntent(PhotoViewerActivity.class);
                        // The viewer gets every file in the list as JSON plus the starting index.
                        intent.putExtra("media_file_list", JSON.toJSONString(mediaFileListItems));
                        intent.putExtra("file_index", index);
                        activity.startActivity(intent);
                    } else {
                        //viewVideo
                        if (file.getFileSize() <= 0) {
                            activity.showToast(getString(R.string.dc_browser_illegal_video));
                        } else {
                            Intent intent = activity.createDeviceIntent(VideoPlayerActivity.class);
                            intent.putExtra("media_file", JSON.toJSONString(file));
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    public interface ContentListener {
        void onFragmentContentChanged();
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * One dp in pixels, shared out in quarters between neighbouring columns.
         */
        private int spacing = (int) CommonUtils.dp2px(getResources(), 1.0F);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // Only file cells get offsets; header rows keep none.
            if (adapter.getItemViewType(position) == TYPE_FILE) {
                // Left and right insets add up to three quarters of spacing in every column, so
                // neighbours meet at a full gap; with 4px, columns get 0/3, 1/2, 2/1, 3/0, and
                // integer division rounds down for smaller values.
                int col = layoutManager.getSpanSizeLookup().getSpanIndex(position, 4);
                if (col == 0) {
                    outRect.set(0, spacing * 1 / 4, spacing * 3 / 4, spacing * 2 / 4);
                } else if (col == 1) {
                    outRect.set(spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4, spacing * 2 / 4);
                } else if (col == 2) {
                    outRect.set(spacing * 2 / 4, spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4);
                } else {
                    outRect.set(spacing * 3 / 4, spacing * 1 / 4, 0, spacing * 2 / 4);
                }
            }
        }
    }

    public class FileAdapter extends LoadMoreAdapter {

        @Override
        public int getDataItemCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getDataItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup viewGroup, int viewType) {
            // Headers inflate the label layout; every other type inflates the file layout.
            if (viewType == TYPE_GROUP) {
                return new FileViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.dc_item_file_list_label, viewGroup, false));
            }
            return new FileViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.dc_item_file_list, viewGroup, false));
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The instanceof check keeps holders of any other type out of the cast.
            if (holder instanceof FileViewHolder) {
                ((FileViewHolder) holder).bind(items.get(position));
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Only FileViewHolder instances have a thumbnail to recycle.
            if (holder instanceof FileViewHolder) {
                ((FileViewHolder) holder).recycleThumb();
            }
        }
    }
}

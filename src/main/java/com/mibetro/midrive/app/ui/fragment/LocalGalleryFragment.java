/*
 * Shows local media files in a four-column grid with a full-width date label before each run of
 * files, and lets the user select files to delete, pick a limited number of them, or publish a
 * single one. Callers append files in display order through addMediaItem or insertMediaItem, which
 * keep one flat list of labels and files that the adapter, the selection counters and the span and
 * spacing logic all read. Removals arrive by name from a local broadcast or from DeleteTask.
 * DeleteTask deletes files and database rows one at a time on a worker thread, then removes each
 * row from the list. The mode flags, the selection counts and the viewCreated gate are shared by
 * all of these paths, so a mode requested before createView is only remembered and entered once
 * the view exists.
 */
package com.mibetro.midrive.app.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.BaseAppActivity;
import com.mibetro.midrive.app.ui.activity.PhotoViewerActivity;
import com.mibetro.midrive.app.ui.activity.VideoPlayerActivity;
import com.mibetro.midrive.app.ui.activity.gallery.LocalGalleryActivity;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.ui.helpers.ActionButton;
import com.mibetro.midrive.base.ui.helpers.IconHolder;
import com.mibetro.midrive.base.ui.helpers.RetryCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LocalGalleryFragment extends BaseAppActivity {
    private static final String TAG = "a";
    /**
     * Action for local broadcasts that ask this gallery to drop an entry; the file name travels in
     * EXTRA_FILE_NAME.
     */
    public static final String DELETE_FILE_ACTION = "com.mibetro.midrive.app.ui.fragment.FragmentLocalGallery.delete.file";
    public static final String EXTRA_FILE_NAME = "fileName";

    /**
     * Values stored in Item.viewType and returned by the adapter; labels span all four columns,
     * files take one.
     */
    public static final int TYPE_LABEL = 1;
    public static final int TYPE_ITEM = 2;

    /**
     * Each DateGroup label is followed directly by its FileItems, and a label is removed together
     * with its last file, so the list never ends on a label; insertMediaItem, countSelected and
     * removeItemByName all depend on this layout.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * 0 is the video gallery, where each cell shows its time of day and the empty state uses the
     * video text; other values use the picture text, and 1 also forces a thumbnail for every file.
     */
    private short mediaType;
    private FileAdapter adapter;

    private DeleteTask deleteTask;
    private LocalGalleryActivity activity;
    /**
     * Set even before the view exists, so createView can enter the mode later; onClose clears it.
     */
    private boolean publishMode;
    /**
     * Pick-mode limit: once this many files are checked, new checks are refused and unchecked
     * cells are masked.
     */
    private int maxPublishCount;
    private boolean allSelected;
    private boolean deleteMode;
    /**
     * True from createView until onDestroy; adapter notifications and empty-state view changes are
     * skipped while it is false.
     */
    private boolean viewCreated;
    /**
     * Bound to the looper of a dedicated thread; file and database deletions are posted here.
     */
    private Handler workHandler;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ActionButton deleteOption;
    private IconHolder selectModeOption;

    private ImageDisplayer mediaService;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat dateFormat;
    /**
     * yearFormat and dateFormat are built lazily in initDateFormats from string resources; only
     * the time format is fixed.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private LocalMediaCache localMediaDao;
    private GalleryListener listener;
    /**
     * Incremented on every insert and decremented on removal, never below zero; compared with
     * selection counts to decide whether all files are selected.
     */
    private int fileCount = 0;
    /**
     * Result of the last countSelected call, read by bind to decide whether to mask a cell.
     */
    private int selectedCount;
    /**
     * Records a showEmptyState call made before the view existed, so onResume can show it later.
     */
    private boolean pendingEmptyState;

    /**
     * Registered with LocalBroadcastManager in onCreate; a missing or empty name is ignored.
     */
    private BroadcastReceiver fileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(DELETE_FILE_ACTION.equals(intent.getAction())){
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if (TextUtils.isEmpty(fileName)){
                    return;
                }
                removeItemByName(fileName);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments so the values survive recreation; on first creation the
        // arguments must be present.
        if (savedInstanceState != null) {
            mediaType = savedInstanceState.getShort("type");
            maxPublishCount = savedInstanceState.getInt("maxPublishPictureCount");
        } else {
            mediaType = getArguments().getShort("type");
            maxPublishCount = getArguments().getInt("maxPublishPictureCount");
        }

        // Worker thread for deletions; its looper is quit in onDestroy.
        HandlerThread handlerThread = new HandlerThread("del");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DELETE_FILE_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(fileReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putShort("type", mediaType);
        outState.putInt("maxPublishPictureCount", maxPublishCount);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is true, so the layout is added straight into the container.
        View root = inflater.inflate(R.layout.fragment_local_gallery, container , true);
        setupViews(root);

        activity = (LocalGalleryActivity)getActivity();
        mediaService = ServiceProvider.getImageDisplayer(activity);
        localMediaDao = LocalMediaCache.getInstance(getContext());
        // Set only after activity and the services are assigned, because the mode methods below
        // use them.
        viewCreated = true;

        // A pick or publish mode requested earlier only set its flag; it is entered now that the
        // view exists.
        if(deleteMode) {
            enterPickMode();
        }

        if(publishMode) {
            enterPublishMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after showing so a later resume does not repeat it.
        if (pendingEmptyState) {
            showEmptyState();
            pendingEmptyState = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialogs and releases keep-screen-on; steps already posted to the worker still
        // run.
        if (deleteTask != null) {
            deleteTask.dismissDialogs();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated =false;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(fileReceiver);
        // Quitting the looper ends the worker thread; deletions queued but not yet started are
        // discarded.
        workHandler.getLooper().quit();
    }

    public void setupViews(View parent) {
        recyclerView = (RecyclerView)parent.findViewById(R.id.list);

        selectModeOption = new IconHolder(R.drawable.ic_selmode_unselect);
        deleteOption = new ActionButton(R.drawable.ic_selmode_del,R.string.delete,  false, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        // Four columns; the span lookup gives labels the whole row so every date starts on a new
        // line.
        layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == TYPE_LABEL) {
                    return 4;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so notify calls redraw rows at once.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new SpaceDecoration());
        adapter = new FileAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Gathers the media items of every checked file row, skipping labels even when they are
     * checked, then leaves select mode and starts a sequential DeleteTask.
     */
    public void deleteSelected() {
        List<DBLocalMediaItem> items = new ArrayList<>();
        for (Item item : this.items) {
            if (item.viewType == TYPE_ITEM && item.selected) {
                items.add(((FileItem)item).item);
            }
        }

        activity.exitSelectMode();
        deleteTask = new DeleteTask(items);
        deleteTask.startDelete();
    }

    public void addMediaItem(DBLocalMediaItem item) {
        insertMediaItem(item, false);
    }

    /**
     * Appends only: a label is compared with the last group alone, so files must arrive grouped by
     * date or the same date gets a second label. For example, two files from one date and then one
     * from another give label, file, file, label, file.
     */
    public void insertMediaItem(DBLocalMediaItem item, boolean selected) {
        if(item == null) {
            return;
        }
        fileCount ++;
        hideFullScreenError();
        if(recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        DateGroup lastGroup = null;
        if (items.size() > 0) {
            int lastIdx = items.size() - 1;
            // Safe cast because the list never ends on a label.
            lastGroup = ((FileItem)(items.get(lastIdx))).group;
        }
        DateGroup currentGroup = new DateGroup(new Date(item.getCreateTimeStamp()));
        String currentLabel = currentGroup.getDateLabel();
        String lastLabel = lastGroup != null ? lastGroup.getDateLabel() : null;
        // Labels are compared as formatted text, so grouping follows the granularity of the date
        // format string.
        if (lastGroup == null || !currentLabel.equals(lastLabel)) {
            items.add(currentGroup);
            if (viewCreated) {
                adapter.notifyItemInserted(items.size()-1);
            }
            lastGroup = currentGroup;
        }

        // The constructor also registers the file with its group.
        FileItem fileItem = new FileItem(lastGroup, item);
        items.add(fileItem);
        // Runs after the row is in items, because setSelected looks up the group's position and
        // recounts the selection.
        fileItem.setSelected(selected);
        if (viewCreated) {
            adapter.notifyItemInserted(items.size()-1);
        }
    }

    /**
     * An empty list shows the empty state, which notifies the listener itself; otherwise only the
     * listener is told.
     */
    public void refreshContent() {
        if (items.size() <= 0) {
            showEmptyState();
        } else if (listener != null) {
            listener.onGalleryContentChanged();
        }
    }

    public void showEmptyState() {
        if (viewCreated) {
            recyclerView.setVisibility(View.GONE);
            // Video galleries and picture galleries show different empty messages.
            if (mediaType == 0) {
                showFullScreenError(getResources().getDrawable(R.mipmap.ic_media_empty), activity.getString(R.string.video_empty));
            } else {
                showFullScreenError(getResources().getDrawable(R.mipmap.ic_media_empty), activity.getString(R.string.picture_empty));
            }

            if (listener != null) {
                listener.onGalleryContentChanged();
            }
        } else {
            pendingEmptyState = true;
        }
    }

    public boolean hasItems() {
        return items != null && items.size() != 0;
    }

    /**
     * Removes the first file whose name matches. index counts every row, labels included; if the
     * file was its group's only child, the label, which sits directly before it, goes too. For
     * example, in label, file, label, file, removing the last file gives index 3 and itemIndex 2.
     */
    public void removeItemByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        FileItem  matchedItem = null;
        int index = -1;
        int itemIndex = -1;
        for (Item item : items) {
            index ++;
            if (item.viewType != TYPE_ITEM) {
                continue;
            }

            FileItem fileItem = (FileItem) item;
            if (name.equals(fileItem.item.getName())) {
                matchedItem = fileItem;
                break;
            }
        }

        if (matchedItem != null) {
            items.remove(matchedItem);
            fileCount = fileCount > 0 ? fileCount-1 : 0;
            // Checked before removeItem; when the whole group goes, its children list is left as
            // it was.
            if (matchedItem.group.getCount() == 1) {
                items.remove(matchedItem.group);
                itemIndex = index -1;
            } else {
                matchedItem.group.removeItem(matchedItem);
            }

            if (items.size() <=0) {
                showEmptyState();
            }

            // remove the file row first so the label row keeps its position
            adapter.notifyItemRemoved(index);

            if (itemIndex >= 0 ) {
                adapter.notifyItemRemoved(itemIndex);
            }
        }
    }

    /**
     * Built once per fragment from resource patterns read through the application instance.
     */
    public void initDateFormats() {
        if (yearFormat == null) {
            yearFormat = new SimpleDateFormat(MiDrive.getInstance().getString(R.string.urgent_video_year_format));
            dateFormat = new SimpleDateFormat(MiDrive.getInstance().getString(R.string.urgent_video_format));
        }
    }

    /**
     * Unlike pick and publish mode, this returns without remembering anything when there is no
     * view or no content. The action button toggles select-all; closing clears every selection
     * flag, re-enables paging and notifies the listener.
     */
    public void enterDeleteMode() {
        selectedCount = 0;
        if (!viewCreated) {
            return;
        }

        if (items.size() <= 0) {
            return;
        }

        // Paging stays off while selecting; onClose turns it back on.
        activity.setPagingEnabled(false);
        deleteOption.setEnabled(false);
        selectModeOption.setIconRes(R.drawable.ic_selmode_unselect);

        activity.startSelectMode(getString(R.string.select_item), new RetryCallback() {
            @Override
            public void onRetry() {
                toggleSelectAll();
            }

            @Override
            public void onClose() {
                activity.setPagingEnabled(true);
                allSelected = false;
                for (Item item : items) {
                    item.selected = false;
                }

                if (items.size() > 0) {
                    adapter.notifyItemRangeChanged(0, items.size());
                }

                if (listener != null) {
                    listener.onModeEnded();
                    listener.onGalleryContentChanged();
                }
            }
        }, selectModeOption, deleteOption);

        // Rebinds every row so the checkboxes appear.
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * Publish mode shows no checkboxes: a tap hands that single file to pickItems with type 0 and
     * exits. Its action callback does nothing, and the flag stays set until onClose so createView
     * can re-enter the mode.
     */
    public void enterPublishMode() {
        selectedCount = 0;
        publishMode = true;
        if (!viewCreated) {
            return;
        }
        if (items.size() <= 0) {
            return;
        }

        activity.setPagingEnabled(false);
        activity.startSelectMode(getString(R.string.video_publish_select_title), new RetryCallback() {
            @Override
            public void onRetry() {
            }

            @Override
            public void onClose() {
                publishMode = false;
                activity.setPagingEnabled(true);

                if (listener != null) {
                    listener.onModeEnded();
                    listener.onGalleryContentChanged();
                }
            }
        }, new IconHolder(-1));
    }

    /**
     * Pick mode, tracked by deleteMode: up to maxPublishCount files can be checked, and the next
     * icon passes the checked files to pickItems with type 1.
     */
    public void enterPickMode() {
        selectedCount = 0;
        deleteMode = true;
        if (!viewCreated) {
            return;
        }
        if (items.size() <= 0) {
            return;
        }

        activity.setPagingEnabled(false);
        // The icon stays hidden until something is selected; updateSelectionTitle shows the next
        // icon once the count is above zero.
        selectModeOption.setIconRes(-1);
        activity.startSelectMode(getString(R.string.select_item), new RetryCallback() {
            @Override
            public void onRetry() {
                List<DBLocalMediaItem> selectedItems = new ArrayList<DBLocalMediaItem>();
                for (Item item : items) {
                    if (item.viewType == TYPE_ITEM && item.selected) {
                        selectedItems.add(((FileItem)item).item);
                    }
                }
                activity.pickItems((short) 1, selectedItems.toArray(new DBLocalMediaItem[selectedItems.size()]));
            }

            @Override
            public void onClose() {
                deleteMode = false;
                activity.setPagingEnabled(true);
                allSelected = false;
                for (Item item : items) {
                    item.selected = false;
                }

                if (items.size() > 0) {
                    adapter.notifyItemRangeChanged(0, items.size());
                }

                if (listener != null) {
                    listener.onModeEnded();
                    listener.onGalleryContentChanged();
                }
            }
        }, selectModeOption);

        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
            // Refreshes the title for any selection kept from before.
            updateSelectionTitle(countSelected());
        }
    }

    /**
     * Flips labels as well as files so groups look checked; the title uses fileCount instead of
     * recounting.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (Item item : items) {
            item.selected = allSelected;
        }
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }

        updateSelectionTitle(allSelected ? fileCount : 0);
    }

    /**
     * Walks the flat list. A checked label adds its child count and jumps past those children,
     * which relies on them following the label. For example, with a checked label of 3 files, then
     * an unchecked label and one checked file, the walk adds 3 at 0, jumps to 4, adds 1 at 5 and
     * returns 4.
     */
    public int countSelected() {
        selectedCount = 0;
        for (int i = 0 ; i < items.size() ; ) {
            Item item = items.get(i);
            if (item.viewType == TYPE_LABEL) {
                DateGroup group = (DateGroup) item;
                // a fully selected group counts all its files and skips past them
                if (group.selected) {
                    int count = group.getCount();
                    selectedCount += count;
                    i = i + 1 + count;
                } else {
                    i ++;
                }
            } else {
                if (((FileItem)item).selected)
                    selectedCount ++;
                i ++;
            }
        }
        return selectedCount;
    }

    /**
     * Does nothing without a view or when select mode is not showing; publish mode leaves the
     * title alone. Otherwise "all selected" means count reached fileCount, e.g. 5 of 5.
     */
    public void updateSelectionTitle(int count) {
        if(viewCreated && activity.isSelectModeShowing()) {
            if(publishMode) {
            } else if(deleteMode) {
                allSelected = !(count < fileCount);
                // In pick mode the icon is the next arrow, shown only while something is checked.
                selectModeOption.setIconRes(count > 0 ? R.drawable.ic_selmode_next : -1);
                activity.updateSelectModeTitle(count <= 0 ? activity.getString(R.string.select_item) : activity.getResources().getQuantityString(R.plurals.selectedNumberOfItems, count, count));
            } else {
                allSelected = !(count < fileCount);
                selectModeOption.setIconRes(allSelected ? R.drawable.ic_selmode_allselect : R.drawable.ic_selmode_unselect);
                deleteOption.setEnabled(count > 0);
                activity.updateSelectModeTitle(count <= 0 ? activity.getString(R.string.select_item) : activity.getResources().getQuantityString(R.plurals.selectedNumberOfItems, count, count));
            }
        }
    }

    /**
     * Rebinds every unchecked file row so bind can show or hide the limit mask.
     */
    private void notifyItemUnselected(FileItem excludeItem) {
        for (int i = 0 ; i < items.size() ; i ++) {
            Item candidate = items.get(i);
            if (candidate.viewType == TYPE_ITEM && !candidate.selected) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    public interface GalleryListener {
        void onGalleryContentChanged();
        void onModeEnded();
    }

    /**
     * Row in the flat list; on a label, selected means every child is checked.
     */
    public class Item {
        public int viewType;
        public boolean selected;
    }

    /**
     * Label row; children hold its files in the order they follow it in items.
     */
    public class DateGroup extends Item {
        public List<FileItem> children = new ArrayList<>();
        public Date date;
        Calendar calendar;
        Calendar today;

        public DateGroup(Date d) {
            viewType = TYPE_LABEL;
            this.date = d;
            calendar = Calendar.getInstance();
            today = Calendar.getInstance();
        }

        /**
         * Dates in the current year use dateFormat, others yearFormat; a null date gives a
         * placeholder. The current year is read from the calendar captured when the label was
         * built.
         */
        public String getDateLabel() {
            initDateFormats();
            if (this.date != null) {
                calendar.setTime(this.date);
                if(calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                    return dateFormat.format(this.date);
                }

                return yearFormat.format(this.date);
            }
            return "----";
        }

        public void addItem(FileItem item) {
            this.children.add(item);
        }

        public void removeItem(FileItem item) {
            this.children.remove(item);
        }

        public int getCount() {
            return this.children.size();
        }

        /**
         * Called after one child changes: unchecking any child clears the label, checking one sets
         * it only when every child is checked. The label row and the title are then refreshed.
         */
        public void setGroupSelected(boolean descendantSelected) {
            if (descendantSelected) {
                boolean allAreSelected = true;
                for (FileItem item : children) {
                    if (!item.selected) {
                        allAreSelected = false;
                        break;
                    }
                }
                selected = allAreSelected;
            } else {
                selected = false;
            }

            int position = items.indexOf(this);
            if (viewCreated)
                adapter.notifyItemChanged(position);
            updateSelectionTitle(countSelected());
        }

        /**
         * Sets every child to the opposite of the label's current state, then refreshes the label
         * and its children in one range.
         */
        public void toggleGroupSelection() {
            boolean newState = false;
            if(selected) {
                for (FileItem item : children) {
                    item.selected = false;
                }
                newState = false;
            } else {
                for (FileItem item : children) {
                    item.selected = true;
                }
                newState = true;
            }
            selected = newState;
            int startPosition = items.indexOf(this);
            if (viewCreated)
                adapter.notifyItemRangeChanged(startPosition, getCount() + 1);
            updateSelectionTitle(countSelected());
        }

    }

    public class FileItem extends Item{
        public DBLocalMediaItem item;
        public DateGroup group;

        public FileItem(DateGroup group, DBLocalMediaItem item) {
            viewType = TYPE_ITEM;
            this.item = item;
            this.group = group;
            // Joins the group here, so every FileItem belongs to exactly one label's children.
            this.group.addItem(this);
        }

        /**
         * Also recomputes the label's state, which recounts the selection and updates the title.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            this.group.setGroupSelected(selected);
        }
    }

    /**
     * Serves both label and file layouts; a label binding only sets dateText.
     */
    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        TextView dateText;
        ImageView thumbView;
        View optionArea;
        TextView timeText;
        CheckBox checkBox;
        View whiteMask;

        Item item;

        public FileViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
            thumbView = (ImageView) itemView.findViewById(R.id.image);
            optionArea = itemView.findViewById(R.id.file_option_area);
            timeText = (TextView) itemView.findViewById(R.id.time);
            checkBox = (CheckBox)itemView.findViewById(R.id.selector);
            whiteMask = itemView.findViewById(R.id.white_mask);
        }

        public void bind(Item i) {
            this.item = i;

            if (i.viewType == TYPE_LABEL) {
                dateText.setText(((DateGroup) i).getDateLabel());
            } else {
                itemView.setOnClickListener(this);
                // Attached before setChecked below, so binding fires onCheckedChanged, which
                // ignores it when the state already matches.
                checkBox.setOnCheckedChangeListener(this);

                if (mediaType == 0) {
                    Date d = new Date(((FileItem)i).item.getCreateTimeStamp());
                    timeText.setText(timeFormat.format(d));
                } else {
                    timeText.setVisibility(View.GONE);
                }

                String name = ((FileItem)i).item.getPath();
                // The extension is lower-cased only in a copy of the path so the stored path stays
                // as is.
                String extension = MimeTypeMap.getFileExtensionFromUrl(name);
                // A copy of the path gets a lower-case extension, so an upper-case one such as
                // .MP4 still resolves to a video MIME type in isVideoFile.
                String typeName = name.replace("."+extension, "."+extension.toLowerCase());
                // Picture galleries always load the thumbnail; video galleries load it only for
                // paths with a video MIME type.
                if (mediaType == 1 || isVideoFile(typeName)) {
                    mediaService.displayImage("file://" + name, thumbView);
                }

                // Checkboxes show in delete and pick modes but not in publish mode.
                if (activity.isSelectModeShowing() && !publishMode) {
                    optionArea.setVisibility(View.VISIBLE);
                    checkBox.setChecked(i.selected);
                } else {
                    optionArea.setVisibility(View.GONE);
                }

                // In pick mode, unchecked cells are masked once the limit is reached, e.g. with a
                // limit of 9 and 9 checked.
                if (activity.isSelectModeShowing() && deleteMode && !i.selected && selectedCount >= maxPublishCount) {
                    whiteMask.setVisibility(View.VISIBLE);
                } else {
                    whiteMask.setVisibility(View.GONE);
                }
            }
        }

        /**
         * In select mode, publish picks the file at once, while other modes flip the checkbox and
         * let onCheckedChanged record it; pick mode refuses a new check at the limit. Outside
         * select mode the file is opened.
         */
        @Override
        public void onClick(View v) {
            if (item.viewType == TYPE_ITEM) {
                if (activity.isSelectModeShowing()) {
                    // select
                    if (publishMode) {
                        activity.pickItems((short) 0, new DBLocalMediaItem[]{((FileItem)item).item});
                        activity.exitSelectMode();
                    } else {
                        if(checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else if (!deleteMode || countSelected() < maxPublishCount) {
                            checkBox.setChecked(true);
                        }
                    }
                } else {
                    // to view
                    DBLocalMediaItem dbLocalMediaItem = ((FileItem)item).item;
                    if (dbLocalMediaItem.getType() == 0) {
                        // A size of zero or less is reported as an invalid video.
                        if(dbLocalMediaItem.getSize() <= 0) {
                            activity.showToast(getString(R.string.illegal_video));
                        } else {
                            Bundle args = new Bundle();
                            args.putString("loacl_mediaItem", JSON.toJSONString(dbLocalMediaItem));
                            CommonUtils.startActivity(getActivity(), VideoPlayerActivity.class, args);
                        }
                    } else if (dbLocalMediaItem.getType() == 1) {
                        // Names of all files in list order, labels skipped; index is the tapped
                        // file's position among them, or the list size if no name matches.
                        ArrayList<String> names = new ArrayList<>();
                        int index = 0;
                        for (Item i : items) {
                            if (i.viewType == TYPE_ITEM) {
                                names.add(((FileItem)i).item.getName());
                            }
                        }
                        for (String name : names) {
                            if (name.equals(dbLocalMediaItem.getName())){
                                break;
                            }
                            index ++;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("file_list", names);
                        bundle.putInt("file_pos", index);
                        CommonUtils.startActivity(getActivity(), PhotoViewerActivity.class, bundle);
                    }
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores calls where the row already has that state, such as from bind. In pick mode,
            // checking the last allowed file (count one below the limit) or unchecking at the
            // limit refreshes the other unchecked rows so the mask switches.
            if (item.viewType == TYPE_ITEM && item.selected != isChecked) {
                if (deleteMode) {
                    int selectedCount = countSelected();
                    if((isChecked && selectedCount == maxPublishCount -1)
                            || (!isChecked && selectedCount == maxPublishCount)) {
                        notifyItemUnselected((FileItem)item);
                    }
                }
                ((FileItem)item).setSelected(isChecked);
            }
        }
    }

    /**
     * True only when the extension maps to a known MIME type starting with video/.
     */
    private boolean isVideoFile(String name) {

        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        if (type != null && type.startsWith("video/")) {
            return true;
        }

        return false;
    }

    /**
     * Reads straight from items; view types come from Item.viewType.
     */
    public class FileAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((FileViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent , viewType);
        }

        public FileViewHolder createItemHolder(ViewGroup parent, int type) {
            if (type == TYPE_LABEL) {
                return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list_label, parent, false));
            } else {
                return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false));
            }
        }

        public void bindItemHolder(FileViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items != null ?  items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }
    }

    /**
     * Adds one dp of spacing around file cells. Each column gets three quarters of it
     * horizontally, and neighbours add up to a full gap, e.g. with 4px spacing column 0 gets left
     * 0 and right 3, column 1 gets left 1 and right 2.
     */
    public class SpaceDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpaceDecoration() {
            spacing = (int)CommonUtils.dp2px(getResources(), 1.0F);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)view.getLayoutParams();
            int pos = lp.getViewAdapterPosition();

            if (adapter.getItemViewType(pos) == TYPE_ITEM) {
                // Labels fill a whole row, so the first file after a label always lands in column
                // 0.
                int index = layoutManager.getSpanSizeLookup().getSpanIndex(pos, 4);
                // split the horizontal spacing between neighbouring columns
                if (index == 0) {
                    outRect.set(0, spacing * 1 / 4, spacing * 3 / 4, spacing * 2 / 4);
                } else if (index == 1) {
                    outRect.set(spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4, spacing * 2 / 4);
                } else if (index ==2){
                    outRect.set(spacing * 2 / 4, spacing * 1 / 4, spacing * 1 / 4, spacing * 2 / 4);
                } else {
                    outRect.set(spacing * 3 / 4, spacing * 1 / 4, 0, spacing * 2 / 4);
                }
            }
        }
    }

    /**
     * Deletes items one at a time: each step posts the file and database deletion to the worker,
     * which posts back to remove the row and start the next step. Cancelling stops the chain and
     * asks for confirmation; declining resumes at the current item, confirming closes the progress
     * dialog and leaves the rest.
     */
    public class DeleteTask {
        private List<DBLocalMediaItem> items;
        private int position;
        private boolean cancelled;
        private HorizontalProgressDialog progressDialog;
        private MessageDialog cancelDialog;

        public DeleteTask(List<DBLocalMediaItem> items) {
            this.items = items;
        }

        public void startDelete() {
            // An empty selection shows no dialog.
            if (items.size() <= 0) {
                return;
            }
            cancelled = false;
            progressDialog = new HorizontalProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.deleteing));
            progressDialog.setPercentMessageAndProgress("", 0);
            progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
                @Override
                public void onCancel() {
                    cancelled = true;
                    recyclerView.setKeepScreenOn(false);

                    cancelDialog = new MessageDialog(getActivity());
                    cancelDialog.setMessage(getString(R.string.delete_cancel_confirm));
                    cancelDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resumeDelete();
                        }
                    });
                    cancelDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressDialog.dismiss();
                        }
                    });
                    cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resumeDelete();
                        }
                    });

                    cancelDialog.show();
                }
            });

            progressDialog.show();

            // Starts the first step; the screen stays on until the task finishes, is cancelled or
            // is paused.
            deleteAt(0);
            recyclerView.setKeepScreenOn(true);

        }

        /**
         * The index is kept in position so resumeDelete and the progress text can use it; an index
         * past the end finishes with a toast.
         */
        public void deleteAt(int i) {
            if (cancelled) {
                return;
            }

            if (i >= items.size()) {
                progressDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                activity.showToast(getString(R.string.delete_success));
                return;
            }

            this.position = i;
            final int index = i;
            final DBLocalMediaItem item = items.get(this.position);

            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    File file = new File(item.getPath());
                    // The database entry is removed whether or not the file was present.
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    localMediaDao.deleteLocalMediaItem(item);
                    // Row removal and the next step run through mSafeHandler rather than on the
                    // worker.
                    mSafeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeItemByName(item.getName());
                            onItemDeleted(index);
                        }
                    });
                }
            });
        }

        /**
         * If cancelled during a step, the chain stops here and position still names that item;
         * resuming runs it again, finds no file and no matching row, and moves on.
         */
        private void onItemDeleted(int index) {
            if (cancelled) {
                return;
            }

            index ++;
            // Percent of items done, e.g. 3 of 4 gives 75; the text shows position + 1, the item
            // just finished.
            progressDialog.setPercentMessageAndProgress(getProgressText() , index * 100 / items.size());
            deleteAt(index);
        }

        public String getProgressText() {
            return "("+(position+1)+"/"+items.size()+")";
        }

        private void resumeDelete() {
            cancelled = false;
            deleteAt(position);
        }

        /**
         * Called from onPause; it does not set cancelled, so the chain keeps running.
         */
        public void dismissDialogs() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (cancelDialog != null && cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }

            recyclerView.setKeepScreenOn(false);
        }
    }
}

/*
 * Shows the photos fetched for the current user in a four-column grid under date labels, and lets
 * the user select photos and download them. onCreate reads the user name and image displayer,
 * builds the views, then requests the photo list. The result feeds addPhotos, which fills the
 * shared items list with each DateGroup label followed by its PhotoItems, and refreshList then
 * shows the list or an empty message. A checkbox change runs PhotoItem.setSelected, then
 * DateGroup.setGroupSelected, then countSelectedPhotos and updateSelectionCount, which sets the
 * select-mode icon, title and download button. Tapping a photo outside select mode opens
 * PhotoViewerActivity with parallel name and URL lists and the tapped index.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ActionButton;
import com.mibetro.midrive.base.ui.helpers.IconHolder;
import com.mibetro.midrive.base.ui.helpers.RetryCallback;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.cardvr.PhotoListRequest;
import com.mibetro.smartmirror.config.PhotoDownloader;
import com.mibetro.smartmirror.model.CardvrPhoto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SmartMirrorPhotoBrowserActivity extends BaseDeviceActivity implements View.OnClickListener{
    private static final String TAG = "SmartMirrorPhotoBrowserActivity";

    /**
     * Row kinds, stored in ListItem.viewType: label rows span all 4 grid columns and photo rows
     * span one.
     */
    public static final int TYPE_LABEL = 1;
    public static final int TYPE_PHOTO = 2;

    private RecyclerView recyclerView;
    private ActionButton downloadAction;
    private GridLayoutManager layoutManager;
    private PhotoAdapter adapter;
    private IconHolder selectModeIcon;
    private PhotoDownloader downloadTask;
    /**
     * Parses six-digit hour-minute-second strings; for example "143000" becomes 14:30:00, which
     * formatAmPm later reports as PM.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private SimpleDateFormat displayTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Flat list behind the adapter, so adapter position equals list index; each DateGroup label
     * sits directly before its own photos, and countSelectedPhotos and toggleGroupSelected rely on
     * that order.
     */
    private List<ListItem> items = new ArrayList<>();
    private ImageDisplayer imageLoader;
    private String userName;

    /**
     * Parses eight-digit year, month, day strings from CardvrPhoto.getDate.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_photo_browser);
        // The user name is used both for the list request and for building each thumbnail and
        // viewer URL.
        userName = BaseApplication.fromContext(this).getUserToken().getUserName();
        imageLoader = ServiceProvider.getImageDisplayer(this);
        initViews();
        loadPhotos();
    }

    private void initViews() {
        setTitle(getString(R.string.photo));
        selectModeIcon = new IconHolder(R.drawable.ic_selmode_unselect);
        // The download button starts disabled; updateSelectionCount enables it once at least one
        // photo is selected.
        downloadAction = new ActionButton(R.drawable.sm_video_down_selecter, R.string.download, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, a tap just leaves select mode instead of starting a
                // download.
                if (countSelectedPhotos() <= 0) {
                    exitSelectMode();
                    return;
                }

                requestPermissions(new ThrowingAction() {
                    @Override
                    public void run() throws Exception {
                        // The selected photos are gathered before exitSelectMode, so the selected
                        // flags are read before select mode ends.
                        List<CardvrPhoto> list = new ArrayList<>();
                        for (ListItem item : items) {
                            if (item.viewType == TYPE_PHOTO && item.selected) {
                                list.add(((PhotoItem)item).photo);
                            }
                        }
                        exitSelectMode();
                        // The downloader's busy callback keeps the screen on for as long as it
                        // reports a download in progress.
                        downloadTask = new PhotoDownloader(SmartMirrorPhotoBrowserActivity.this, list, new PhotoDownloader.BusyListener() {

                            @Override
                            public void setBusy(boolean busy) {
                                recyclerView.setKeepScreenOn(busy);
                            }
                        });
                        downloadTask.startDownload();
                    }
                }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
        adapter = new PhotoAdapter();

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setItemAnimator(null);
        // Four columns; the span lookup below gives labels all 4 spans, so each label starts a new
        // row and its photos fill the rows beneath it.
        layoutManager = new GridLayoutManager(this, 4);
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == TYPE_PHOTO) {
                    return 1;
                } else {
                    return 4;
                }
            }
        };
        // Caching span indexes speeds up the getSpanIndex calls that SpacingItemDecoration makes
        // for every photo row.
        lookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(lookup);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void loadPhotos() {
        showLoading();

        // Both outcomes hide the loading dialog; on error addPhotos gets null and returns before
        // refreshList, leaving the screen as it was.
        PhotoListRequest request = new PhotoListRequest(this, new ResultCallback<List<CardvrPhoto>>() {
            @Override
            public void onSuccess(List<CardvrPhoto> result) {
                hideLoadingDialog();
                addPhotos(result, false);
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                addPhotos(null, false);
            }
        });
        request.requestPhotoList(userName);
    }

    /**
     * Returns null when the text does not match the six-digit time pattern, after printing the
     * stack trace.
     */
    public Date parseTime(String time) {
        try {
            return timeFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Without isLoadMore the list is rebuilt from scratch. A new label is inserted whenever a
     * photo's formatted date text differs from the current group's. For example, two photos of one
     * day followed by one of the next day give label, photo, photo, label, photo. Only adjacent
     * photos are compared, so a day that reappears later in the input gets a second label.
     */
    public void addPhotos(List<CardvrPhoto> photoList, boolean isLoadMore) {
        if (photoList == null) {
            return;
        }
        DateGroup newGroup = null;
        DateGroup lastGroup = null;
        int lastItemCount = 0;
        if (isLoadMore) {
            if (items.size() > 0) {
                // When loading more, the last row's group is reused, so new photos from the same
                // day join the existing label instead of getting a new one.
                lastGroup = ((PhotoItem)items.get(items.size() - 1)).group;
                lastItemCount = items.size();
            }
        } else {
            items.clear();
        }
        for (CardvrPhoto photo : photoList) {
            Date nowDate = null;
            Date nowTime = null;
            String nowDateText = null;
            String lastDateText = null;
            // An unparseable date leaves nowDate null; the group then formats as "----", so all
            // such photos share one "----" group when adjacent.
            try {
                nowDate = dateFormat.parse(photo.getDate());
            } catch (ParseException e) {

            }
            try {
                nowTime = timeFormat.parse(photo.getTime());
            } catch (ParseException e) {

            }
            // A DateGroup is built for every photo only so its text can be compared; it is added
            // to items only when it starts a new day.
            newGroup = new DateGroup(nowDate, nowTime);
            nowDateText = newGroup.formatDate();
            if (lastGroup != null) {
                lastDateText = lastGroup.formatDate();
            }
            if (lastGroup == null || !nowDateText.equals(lastDateText)) {
                lastGroup = newGroup;
                items.add(newGroup);
            }
            // The PhotoItem constructor registers itself in the group's photos, which is what
            // getPhotoCount and group selection later count.
            items.add(new PhotoItem(lastGroup, photo));
        }
        refreshList();
    }

    /**
     * A non-empty list shows the edit button that enters select mode; an empty one hides it, hides
     * the grid and shows the empty-photo message.
     */
    private void refreshList() {
        if (items != null && items.size() > 0) {
            setMoreButton(R.drawable.ic_home_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterSelectMode();
                }
            });
            hideErrorView();
            recyclerView.setVisibility(View.VISIBLE);
            // A full rebind is used because addPhotos may have cleared and rebuilt the whole list.
            adapter.notifyDataSetChanged();
        } else {
            hideMoreButton();
            showErrorMessage(getResources().getDrawable(R.mipmap.ic_sm_media_empty), getString(R.string.sm_device_photo_empty));
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void enterSelectMode() {
        if (items.size() < 0) {
            return;
        }
        // The download stays disabled and the icon shows "none selected" until
        // updateSelectionCount reports a selection.
        downloadAction.setEnabled(false);
        selectModeIcon.setIconRes(R.drawable.ic_selmode_unselect);
        startSelectMode(getString(R.string.select_item), new RetryCallback() {
            @Override
            public void onRetry() {
                toggleSelectAll();
            }

            @Override
            public void onClose() {
                // Resetting allSelected on close means the next toggleSelectAll selects everything
                // again.
                allSelected = false;
                for (ListItem item : items) {
                    item.selected = allSelected;
                }
                if (items.size() > 0) {
                    adapter.notifyItemRangeChanged(0, items.size());
                }
            }
        }, selectModeIcon, downloadAction);
        // Every row is rebound so bind sees isSelectModeShowing and reveals the checkboxes.
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * Tracks whether the whole list is selected; updateSelectionCount recomputes it from the
     * count, so selecting every photo by hand also makes the next toggle clear all.
     */
    private boolean allSelected;

    public void toggleSelectAll() {
        allSelected = !allSelected;
        // Photo and label flags are both written here. When clearing, 0 is passed directly instead
        // of counting.
        for (ListItem item : items) {
            item.selected = allSelected;
        }
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
        updateSelectionCount(allSelected ? countSelectedPhotos() : 0);
    }

    /**
     * Example: a selected label with 3 photos, those 3 photos, an unselected label, one selected
     * photo and one unselected photo gives 3 + 1 = 4, and the loop jumps past the first three
     * photos without reading them.
     */
    public int countSelectedPhotos() {
        int selectedCount = 0;
        ListItem item = null;
        DateGroup group = null;
        int skipCount = 0;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item.viewType == TYPE_LABEL) {
                // A fully selected group counts all its photos at once and skips them
                group = (DateGroup)item;
                skipCount = group.selected ? group.getPhotoCount() : 0;
                selectedCount += skipCount;
                // Adding the photo count and then the loop's own increment lands on the row after
                // the group's last photo, which holds only while those photos follow their label
                // directly.
                i += skipCount;
            } else if (((PhotoItem)item).selected) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Does nothing outside select mode. The icon switches to "all selected" when the count reaches
     * the number of photo rows; for example, 5 of 5 selected.
     */
    public void updateSelectionCount(int selected) {
        if (isSelectModeShowing()) {
            int photoCount = 0;
            for (ListItem item : items) {
                if (item instanceof PhotoItem) {
                    photoCount++;
                }
            }
            allSelected = selected >= photoCount;
            selectModeIcon.setIconRes(allSelected ? R.drawable.ic_selmode_allselect : R.drawable.ic_selmode_unselect);

            downloadAction.setEnabled(selected > 0);
            // The plural string is chosen and filled by the count itself, so 3 selected uses the
            // quantity form for 3.
            updateSelectModeTitle(selected <= 0 ? getString(R.string.select_item) :
                    getResources().getQuantityString(R.plurals.selectedNumberOfItems, selected, selected));
        }
    }

    /**
     * Splits a one-dp gap so all four columns lose the same width. If spacing is 4 px, then
     * halfSpacing is 3 and quarterSpacing is 1. Left/right offsets are 0/3, 1/2, 2/1 and 3/0, so
     * every cell gives up 3 px, each inner gap is 4 px and the outer edges stay flush. Top and
     * bottom are 2 px each, so rows are also 4 px apart.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing = (int) CommonUtils.dp2px(getResources(), 1);
        private int halfSpacing = spacing * 3 / 4;
        private int quarterSpacing = spacing / 4;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            int viewType = adapter.getItemViewType(position);
            if (viewType == TYPE_PHOTO) {
                // Span count 4 must match the GridLayoutManager so the index is the photo's
                // column.
                int spanIndex = layoutManager.getSpanSizeLookup().getSpanIndex(position, 4);
                if (spanIndex == 0) {
                    outRect.set(0, spacing / 2, halfSpacing, spacing / 2);
                } else if (spanIndex == 1) {
                    outRect.set(quarterSpacing, spacing / 2, spacing / 2, spacing / 2);
                } else if (spanIndex == 2) {
                    outRect.set(spacing / 2, spacing / 2, quarterSpacing, spacing / 2);
                } else {
                    outRect.set(halfSpacing, spacing / 2, 0, spacing / 2);
                }
            } else {
                // Labels get no offset so they run the full width.
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Reads the activity's items list directly; item count and view type come from it, so any
     * change to items needs an adapter notify.
     */
    public class PhotoAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PhotoViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        /**
         * One holder class serves both layouts; views absent from a layout are left null by
         * findViewById.
         */
        public PhotoViewHolder createItemView(ViewGroup parent, int viewType) {
            if (viewType == TYPE_LABEL) {
                return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_item_photo_list_label, parent, false));
            } else {
                return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_item_photo_list, parent, false));
            }
        }

        public void bindItem(PhotoViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }
    }

    /**
     * viewType picks the layout and span. selected is used for both kinds; on a label it means all
     * of that group's photos are selected.
     */
    public class ListItem {
        public int viewType;
        public boolean selected;
    }

    public class PhotoItem extends ListItem {
        public CardvrPhoto photo;
        public DateGroup group;

        public PhotoItem(DateGroup group, CardvrPhoto photo) {
            this.viewType = TYPE_PHOTO;
            this.photo = photo;
            this.group = group;
            // Self-registration ties the photo to its label, so group counts and group selection
            // follow from construction alone.
            this.group.addPhoto(this);
        }

        /**
         * Updating the label afterwards keeps the label flag and the selection count in step with
         * this photo.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            group.setGroupSelected(selected);
        }
    }

    public class DateGroup extends ListItem {
        public List<PhotoItem> photos = new ArrayList<>();
        public Date date;
        public Date time;
        Calendar calendar;
        Calendar nowCalendar;

        public DateGroup(Date date, Date time) {
            this.viewType = TYPE_LABEL;
            this.date = date;
            this.time = time;
            // calendar is reused for each formatting call; nowCalendar holds the current time at
            // construction and supplies the year to compare with.
            this.calendar = Calendar.getInstance();
            this.nowCalendar = Calendar.getInstance();
        }

        /**
         * Dates in the current year use the month-day format and others add the year; 1 is added
         * because Calendar months start at 0. A null date gives "----".
         */
        public String formatDate() {
            if (date != null) {
                calendar.setTime(date);
                if (calendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                    return String.format(getString(R.string.sm_photo_date_format_MMdd),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    return String.format(getString(R.string.sm_photo_date_format_yyyyMMdd),
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

            return "----";
        }

        /**
         * Returns the AM or PM string for the parsed time, or "--" when the time could not be
         * parsed.
         */
        public String formatAmPm() {
            if (time != null) {
                calendar.setTime(time);
                if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                    return getString(R.string.am);
                } else {
                    return getString(R.string.pm);
                }
            }
            return "--";
        }

        public void addPhoto(PhotoItem item) {
            photos.add(item);
        }

        public void removePhoto(PhotoItem item) {
            photos.remove(item);
        }

        public int getPhotoCount() {
            return photos.size();
        }

        /**
         * Selecting marks the label only if every photo in the group is now selected; deselecting
         * any photo always clears it. The label row is then redrawn and the title recounted.
         */
        public void setGroupSelected(boolean selected) {

            boolean allSelected = true;
            if (selected) {
                for (PhotoItem p : photos) {
                    if (p.selected == false) {
                        allSelected = false;
                        break;
                    }
                }
                this.selected = allSelected;
            } else {
                this.selected = false;
            }

            int index = items.indexOf(this);
            adapter.notifyItemChanged(index);
            updateSelectionCount(countSelectedPhotos());
        }

        /**
         * Flips the label and every photo in it together, then redraws the label plus its photos
         * as one range, which needs the photos to follow the label directly.
         */
        public void toggleGroupSelected() {
            if (this.selected) {
                for (PhotoItem p : photos) {
                    p.selected = false;
                }
                this.selected = false;
            } else {
                for (PhotoItem p : photos) {
                    p.selected = true;
                }
                this.selected = true;
            }
            int index = items.indexOf(this);
            adapter.notifyItemRangeChanged(index, getPhotoCount() + 1);
            updateSelectionCount(countSelectedPhotos());
        }
    }

    /**
     * Holds both row kinds; item is replaced on each bind, so recycled holders always act on the
     * row they currently show.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        TextView dateView;
        TextView ampmView;
        TextView titleView;
        ImageView thumbView;
        View optionArea;
        CheckBox checkBox;
        ListItem item;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.date);
            ampmView = (TextView) itemView.findViewById(R.id.ampm);

            thumbView = (ImageView) itemView.findViewById(R.id.image);
            optionArea = itemView.findViewById(R.id.file_option_area);
            checkBox = (CheckBox) itemView.findViewById(R.id.selector);
        }

        public void bind(ListItem item) {
            this.item = item;

            if (item.viewType == TYPE_LABEL) {
                dateView.setText(((DateGroup)item).formatDate());
            } else {
                itemView.setOnClickListener(this);
                // Listeners are attached on every bind; the handlers read this.item, which was
                // just set, so they act on the current row.
                checkBox.setOnCheckedChangeListener(this);
                PhotoItem p = (PhotoItem)item;
                String url = p.photo.getImageUrl(userName);
                imageLoader.displayImage(url, thumbView);
                if (isSelectModeShowing()) {
                    optionArea.setVisibility(View.VISIBLE);
                    // setChecked can fire onCheckedChanged, but the handler does nothing when the
                    // flag already matches, so rebinding never changes selection.
                    checkBox.setChecked(item.selected);
                } else {
                    optionArea.setVisibility(View.GONE);
                }
            }
        }

        public void releaseImage() {
            if (thumbView != null) {
                thumbView.destroyDrawingCache();
            }

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a real change is passed on, which prevents rebinds from recounting and
            // notifying again.
            if (item.viewType == TYPE_PHOTO) {
                if (item.selected != isChecked) {
                    ((PhotoItem)item).setSelected(isChecked);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (item.viewType == TYPE_PHOTO) {
                if (isSelectModeShowing()) {
                    // In select mode a tap toggles the checkbox, so it follows the same path as a
                    // direct checkbox change.
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    CardvrPhoto p = ((PhotoItem)item).photo;
                    ArrayList<CardvrPhoto> photos = new ArrayList<CardvrPhoto>();
                    ArrayList<String> arrayListUrl = new ArrayList<String>();
                    ArrayList<String> arrayListName = new ArrayList<String>();
                    if (!photos.isEmpty()) {
                        photos.clear();
                    }
                    for (ListItem pp : items) {
                        if (pp.viewType == TYPE_PHOTO) {
                            photos.add(((PhotoItem)pp).photo);
                        }
                    }
                    for (CardvrPhoto photo : photos) {
                        arrayListName.add(photo.getName());
                        arrayListUrl.add(photo.getImageUrl(userName));
                    }
                    // The index counts photos only, with labels skipped, so it lines up with the
                    // name and URL lists. For example, with label, p0, p1, label, p2, tapping p2
                    // gives 2.
                    int position = 0;
                    for (CardvrPhoto photo : photos) {
                        if (photo.equals(p)) {
                            break;
                        }
                        position++;
                    }
                    Logger.debug(TAG,"onclick" + position);
                    // The viewer gets every photo's name and URL in list order, plus the start
                    // index under "photo_pos".
                    Intent intent = createIntent(PhotoViewerActivity.class);
                    intent.putStringArrayListExtra("photo_name_list", arrayListName);
                    intent.putStringArrayListExtra("photo_url_list", arrayListUrl);
                    intent.putExtra("photo_pos", position);
                    startActivity(intent);
                }
            }
        }
    }
}

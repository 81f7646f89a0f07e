/*
 * Lists a device's trips in a RecyclerView, with each calendar day's trips placed under a date
 * label row, and lets the user open a trip or delete trips. Trips arrive in pages from
 * TripBriefListService: a null cursor fetches the first page, and later pages are requested after
 * pageEndTs, the end timestamp of the previous full page of 20. The flat items list is shared by
 * the adapter, the view holders and the delete code, and each TripItem keeps a link to its
 * TripDateGroup so label checkboxes and row removals stay consistent. Edit mode shows checkboxes
 * for multi-select and sends the chosen trips for deletion in sequential batches of 50, while a
 * single swiped row is removed locally before the server request is sent. deviceId and tripId must
 * be set in onCreate before onViewCreated builds the adapter and starts the first load.
 */
package com.mibetro.smartmirror.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SwipeLayout;
import com.mibetro.midrive.base.ui.view.SwipeTouchHandler;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.SmartMirroTrip;
import com.mibetro.smartmirror.model.SmartMirroTripResponse;
import com.mibetro.smartmirror.service.api.LogicallyDeleteTripService;
import com.mibetro.smartmirror.service.api.TripBriefListService;
import com.mibetro.smartmirror.ui.activity.SmartMirrorTripListActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日归行程列表
 */
public class TripListFragment extends RecyclerFragment {

    /**
     * Host activity, assigned in onViewCreated; the load, click and delete callbacks rely on it
     * for mode switches, toasts and finishing with a result.
     */
    private SmartMirrorTripListActivity activity;
    private String deviceId;
    /**
     * Id of the trip the host activity currently treats as selected; if that trip is deleted, the
     * first remaining trip id is passed to updateTripId instead.
     */
    private String tripId;
    /**
     * Flat adapter data in which each TripDateGroup label is followed directly by its TripItems,
     * so a list index is also an adapter position.
     */
    private List<ListItem> items = new ArrayList<>();
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private TripListAdapter adapter;
    /**
     * Maps a batch number, starting at 0, to that batch's trips; deletePage walks the keys in
     * order and stops after the last one.
     */
    private Map<Integer, List<SmartMirroTrip>> pagedTrips;
    private MessageDialog dialog;
    /**
     * When true, rows are bound with checkboxes and swipe is disabled; when false, rows show an
     * arrow and can be swiped.
     */
    private boolean editMode;
    private LogicallyDeleteTripService deleteTask;
    private TripListListener listener;
    private SwipeTouchHandler swipeHelper;
    private DBLastTrip lastTrip;
    /**
     * Single Calendar shared by every TripDateGroup.getTitle call; each call overwrites its time
     * before reading the fields.
     */
    private Calendar calendar;
    /**
     * Stays true unless the last page fetched had 20 or more trips. exitEditMode uses it to decide
     * whether to re-enable load more, and the delete paths finish the activity only when it is
     * true and no rows remain.
     */
    private boolean reachedEnd = true;
    /**
     * Cursor for the next page: the end timestamp of the last trip in the most recent full page.
     */
    private long pageEndTs;

    /**
     * The listener's onLoadFinished fires after data is shown, after an empty result and after an
     * error.
     */
    public void setListener(TripListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state takes priority over the arguments; on first creation the fragment must
        // have been given arguments with these keys.
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString("deviceId");
            tripId = savedInstanceState.getString("tripId");
        } else {
            deviceId = getArguments().getString("deviceId");
            tripId = getArguments().getString("tripId");
        }
        calendar = Calendar.getInstance();
        // Cached last trip for this device; deleting the trip with this id triggers
        // MediaHelper.sendWaterfallRefresh.
        lastTrip = DeviceCacheManager.getInstance(getContext()).getLastTrip(deviceId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceId", deviceId);
        outState.putString("tripId", tripId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must be hosted by SmartMirrorTripListActivity, or this cast throws.
        activity = (SmartMirrorTripListActivity) getActivity();
        swipeHelper = new SwipeTouchHandler();
        activity.runWhenResumed(swipeHelper);
        // setupAdapter only builds the adapter while it is null, so the repeated call leaves the
        // first adapter in place.
        setupAdapter();
        setupAdapter();
        // Starts the first-page request once the adapter is attached.
        loadTrips();
    }

    public void setupAdapter() {

        if (adapter == null) {
            adapter = new TripListAdapter();
            setLayoutManager(new LinearLayoutManager(getContext()));
            setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any row left swiped open is closed when the screen comes back.
        swipeHelper.closeOpenLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Initial load. It shows a progress indicator, fetches the first page with a null cursor, and
     * then fills the list, shows the empty state or shows the error state.
     */
    public void loadTrips() {
        // 显示Progerss
        showCircleProgress();
        // 隐藏加载更多按钮
        setLoadMoreEnabled(false);
        new TripBriefListService(getActivity(), new ResultCallback<SmartMirroTripResponse>() {
            @Override
            public void onSuccess(SmartMirroTripResponse res) {
                hideCircleProgress();
                // addTrips with isLoadMore false clears the list again, so the rows are fully
                // replaced either way.
                if (items.size() > 0) {
                    items.clear();
                }
                if (res != null && res.getList().size() > 0) {
                    // Fewer than 20 trips means the last page. Example: 20 trips enable load more
                    // and set pageEndTs to the 20th trip's end timestamp, while 19 trips set
                    // reachedEnd.
                    if (res.getList().size() < 20) {
                        setLoadMoreEnabled(false);
                        reachedEnd = true;
                    } else {
                        setLoadMoreEnabled(true);
                        reachedEnd = false;
                        // 加入新数据的末尾时间戳
                        pageEndTs = res.getList().get(res.getList().size() - 1).getEndTs();
                    }
                    addTrips(res.getList(), false);
                } else {
                    // A null response or an empty list shows the full-screen empty state instead
                    // of the list.
                    showEmptyState();
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideCircleProgress();
                setRefreshing(false);
                setLoadMoreEnabled(false);
                showErrorState();
            }
        }).getTripBriefList(deviceId, null);
    }

    /**
     * Pull-to-refresh: fetches the first page again, replaces every row and resets the load-more
     * state from the page size.
     */
    @Override
    public void onRefreshStarted() {
        setLoadMoreEnabled(false);
        new TripBriefListService(getActivity(), new ResultCallback<SmartMirroTripResponse>() {
            @Override
            public void onSuccess(SmartMirroTripResponse res) {
                hideCircleProgress();
                setRefreshing(false);
                if (items.size() > 0) {
                    items.clear();
                }
                if (res != null && res.getList().size() > 0) {
                    addTrips(res.getList(), false);
                    if (res.getList().size() < 20) {
                        setLoadMoreEnabled(false);
                        reachedEnd = true;
                    } else {
                        setLoadMoreEnabled(true);
                        reachedEnd = false;
                        pageEndTs = res.getList().get(res.getList().size() - 1).getEndTs();
                    }
                } else {
                    // An empty refresh also marks the end, so exitEditMode will not turn load more
                    // back on.
                    setLoadMoreEnabled(false);
                    reachedEnd = true;
                    showEmptyState();
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideCircleProgress();
                setLoadMoreEnabled(false);
                setRefreshing(false);
                showErrorState();
            }
        }).getTripBriefList(deviceId, null);
    }

    /**
     * Load-more trigger: fetches the page after pageEndTs and appends it with isLoadMore true, so
     * trips continue the last date group.
     */
    @Override
    public void notifyLoadFinishedDelayed() {
        super.notifyLoadFinishedDelayed();
        new TripBriefListService(getActivity(), new ResultCallback<SmartMirroTripResponse>() {
            @Override
            public void onSuccess(SmartMirroTripResponse res) {
                notifyLoadFinished();
                if (res != null && res.getList().size() > 0) {
                    // The same page-size rule as the first load; a full page moves the cursor
                    // forward for the next call.
                    if (res.getList().size() >= 20) {
                        setLoadMoreEnabled(true);
                        reachedEnd = false;
                        pageEndTs = res.getList().get(res.getList().size() - 1).getEndTs();
                    } else {
                        setLoadMoreEnabled(false);
                        reachedEnd = true;
                    }
                    addTrips(res.getList(), true);
                } else {
                    setLoadMoreEnabled(false);
                    reachedEnd = true;
                }
            }

            @Override
            public void onError(int code, String msg) {
                // After a load-more error, load more stays off and reachedEnd is set, so only a
                // refresh or reload can fetch more pages.
                notifyLoadError(msg);
                setLoadMoreEnabled(false);
                reachedEnd = true;
                activity.showToast(msg);
            }
        }).getTripBriefList(deviceId, pageEndTs);
    }

    /**
     * Adapter whose data rows are the items list; each row's view type comes from its ListItem.
     */
    private class TripListAdapter extends LoadMoreAdapter {

        @Override
        public int getDataItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getDataItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            // Both view types use TripViewHolder. Views that the inflated layout does not contain
            // are left null by findViewById, so bind touches only the views that belong to each
            // type.
            if (viewType == TYPE_LABEL) {
                return new TripViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sm_item_trip_list_label, parent, false));
            } else {
                return new TripViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sm_item_trip_list, parent, false));
            }
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TripViewHolder) holder).bind(position);
        }
    }


    /**
     * View-type codes stored in ListItem.viewType; code checks them before casting a ListItem to
     * TripDateGroup or TripItem.
     */
    public static final int TYPE_LABEL = 2;
    public static final int TYPE_TRIP = 1;

    /**
     * Base row model. viewType decides the subclass, and selected mirrors the row's checkbox in
     * edit mode.
     */
    public class ListItem {
        public int viewType;
        public boolean selected;
    }

    /**
     * Label row for one calendar day; trips holds the TripItems shown under it, in list order.
     */
    public class TripDateGroup extends ListItem {

        public Date date;
        public List<TripItem> trips = new ArrayList<>();

        public TripDateGroup(Date date) {
            super();
            viewType = TYPE_LABEL;
            this.date = date;
        }

        /**
         * The title is also the grouping key in addTrips. Calendar months count from 0, so a
         * January date passes 1 to the format.
         */
        public String getTitle() {
            if (date != null) {
                calendar.setTime(date);
                return String.format(getString(R.string.sm_trip_time_of_day_format),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            // A null date gets a fixed placeholder title.
            return "----";
        }

        public void addTrip(TripItem item) {
            trips.add(item);
        }

        public void removeTrip(TripItem item) {
            trips.remove(item);
        }

        public int getTripCount() {
            return trips.size();
        }

        /**
         * The label counts as selected only if every trip in the group is selected; unchecking any
         * trip unchecks the label. Only the label row is redrawn.
         */
        public void setGroupSelected(boolean isSeleted) {
            if (isSeleted) {
                boolean ckSelected = true;
                for (TripItem item :
                        trips) {
                    if (!item.selected) {
                        ckSelected = false;
                        break;
                    }
                }
                selected = ckSelected;
            } else {
                selected = false;
            }
            // ListItem does not override equals, so indexOf finds this exact label object.
            int idx = items.indexOf(this);
            adapter.notifyItemChanged(idx);
        }

        /**
         * Flips the label and sets every trip in the group to the label's new state. The group's
         * trips sit right after the label, so the range from the label covers count + 1 rows: a
         * label at 4 with 3 trips redraws rows 4 to 7.
         */
        public void toggleGroupSelected() {
            if (selected) {
                for (TripItem item : trips) {
                    item.selected = false;
                }
                selected = false;
            } else {
                for (TripItem item : trips) {
                    item.selected = true;
                }
                selected = true;
            }
            int idx = items.indexOf(this);
            adapter.notifyItemRangeChanged(idx, getTripCount() + 1);
        }
    }

    /**
     * Row model for one trip; the constructor adds it to its group's trip list.
     */
    public class TripItem extends ListItem {

        public SmartMirroTrip trip;
        public TripDateGroup group;

        public TripItem(TripDateGroup group, SmartMirroTrip trip) {
            super();
            viewType = TYPE_TRIP;
            this.trip = trip;
            this.group = group;
            this.group.addTrip(this);
        }

        /**
         * Selecting or unselecting one trip recomputes its group label's checkbox.
         */
        public void setSelected(boolean isSelected) {
            selected = isSelected;
            group.setGroupSelected(isSelected);
        }
    }

    /**
     * Holder for both row types; it handles clicks on the swipe delete action, the row content and
     * the label, plus checkbox changes.
     */
    public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Model bound last; the click and checkbox listeners act on it.
         */
        ListItem item;

        SwipeLayout swipeLayout;
        TextView actionView;
        View contentView;
        TextView dayText;
        TextView startTimeText;
        TextView endTimeText;
        TextView distanceText;
        TextView lengthText;
        ImageView arrowView;
        View dividerView;
        CheckBox itemCheckBox;

        View labelContent;
        CheckBox labelCheckBox;

        public TripViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            actionView = (TextView) itemView.findViewById(R.id.action);
            contentView = itemView.findViewById(R.id.content);
            dayText = (TextView) itemView.findViewById(R.id.trip_time_day);
            startTimeText = (TextView) itemView.findViewById(R.id.trip_start_time);
            endTimeText = (TextView) itemView.findViewById(R.id.trip_end_time);
            distanceText = (TextView) itemView.findViewById(R.id.trip_dis);
            lengthText = (TextView) itemView.findViewById(R.id.trip_length);
            arrowView = (ImageView) itemView.findViewById(R.id.trip_arrow);
            dividerView = itemView.findViewById(R.id.divider);
            itemCheckBox = (CheckBox) itemView.findViewById(R.id.trip_item_selector);

            labelContent = itemView.findViewById(R.id.label_content);
            labelCheckBox = (CheckBox) itemView.findViewById(R.id.trip_lable_selector);
        }

        /**
         * Fills the row from items at the given position, choosing the trip or label layout fields
         * by the model's type.
         */
        public void bind(int position) {
            item = items.get(position);
            if (item instanceof TripItem) {

                // Trip timestamps are milliseconds since the epoch, shown as hours and minutes.
                String startTime = timeFormat.format(new Date(((TripItem) item).trip.getStartTs()));
                String endTime = timeFormat.format(new Date(((TripItem) item).trip.getEndTs()));
                startTimeText.setText(getString(R.string.sm_trip_day_time_dis, startTime));
                endTimeText.setText(getString(R.string.sm_trip_day_time_dis, endTime));

                // Duration in hours, rounded half up to one decimal. Example: 5,400,000 ms gives
                // 1.5.
                Long lengthMs = Long.valueOf(((TripItem) item).trip.getEndTs() - ((TripItem) item).trip.getStartTs());
                BigDecimal bd = new BigDecimal(lengthMs / 3600000.0).setScale(1, BigDecimal.ROUND_HALF_UP);
                String lengthStr = String.valueOf(bd.doubleValue());

                double distance = ((TripItem) item).trip.getDistance();
                // The distance is divided by 1000 and rounded half up to one decimal. Example:
                // 12,360 gives 12.4.
                BigDecimal bdDistance = new BigDecimal(distance / 1000.0).setScale(1, BigDecimal.ROUND_HALF_UP);
                String distanceStr = String.valueOf(bdDistance.doubleValue());
                distanceText.setText(getString(R.string.sm_trip_day_distans_tiem, distanceStr));
                lengthText.setText(getString(R.string.sm_trip_day_length_tiem, lengthStr));

                // The first trip under a label has no divider. A trip row always comes after its
                // label, so position - 1 exists here.
                dividerView.setVisibility(items.get(position - 1) instanceof TripDateGroup ? View.GONE : View.VISIBLE);
                // In edit mode swipe is disabled and the checkbox shows the model's selected
                // state; in normal mode the swipe layout is handed to the shared swipe handler.
                if (editMode) {
                    swipeLayout.setSwipeEnabled(false);
                    itemCheckBox.setVisibility(View.VISIBLE);
                    itemCheckBox.setChecked(item.selected);
                    arrowView.setVisibility(View.GONE);
                } else {
                    swipeLayout.setSwipeEnabled(true);
                    swipeHelper.attachSwipeLayout(swipeLayout);
                    itemCheckBox.setVisibility(View.GONE);
                    arrowView.setVisibility(View.VISIBLE);
                }
                actionView.setOnClickListener(this);
                contentView.setOnClickListener(this);
                // The checkbox listener stays attached across rebinds, so setChecked during bind
                // calls onCheckedChanged; its selected != b check makes that call do nothing.
                itemCheckBox.setOnCheckedChangeListener(this);
            } else {
                // Label rows show the formatted day and show their checkbox only in edit mode.
                String title = ((TripDateGroup) item).getTitle();
                dayText.setText(title);
                if (editMode) {
                    labelCheckBox.setVisibility(View.VISIBLE);
                    labelCheckBox.setChecked(item.selected);
                } else {
                    labelCheckBox.setVisibility(View.GONE);
                }
                labelContent.setOnClickListener(this);
                labelCheckBox.setOnCheckedChangeListener(this);
            }
        }

        /**
         * Reacts only when the checkbox differs from the model. A trip updates itself and its
         * label, while a label toggles its whole group.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (item.viewType == TYPE_TRIP && item.selected != b) {
                ((TripItem) item).setSelected(b);
            } else if (item.viewType == TYPE_LABEL && item.selected != b) {
                ((TripDateGroup) item).toggleGroupSelected();
            }
        }

        /**
         * The swipe action asks to delete this row. Tapping the content opens the trip, or in edit
         * mode flips its checkbox. Any other click comes from the label and flips the label
         * checkbox, which then cascades through onCheckedChanged.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.action) {
                confirmDelete(getAdapterPosition());
            } else if (v.getId() == R.id.content) {
                ListItem li = items.get(getAdapterPosition());
                if (!editMode) {
                    // The activity finishes and is given the tapped trip's id.
                    activity.finishWithTrip(((TripItem) li).trip.getId());
                } else {
                    itemCheckBox.setChecked(!itemCheckBox.isChecked());
                }
            } else {
                labelCheckBox.setChecked(!labelCheckBox.isChecked());
            }
        }
    }

    /**
     * Groups consecutive trips by their day title and opens a new label whenever the title
     * changes. On load more it continues the last group, so a day split across two pages keeps one
     * label. Trips from the same day that are not adjacent get separate labels.
     */
    private void addTrips(List<SmartMirroTrip> list, boolean isLoadMore) {
        TripDateGroup currGroup = null;
        if (isLoadMore) {
            if (items.size() > 0) {
                // The last row is always a TripItem, because a label is only ever added together
                // with a trip after it.
                currGroup = ((TripItem) items.get(items.size() - 1)).group;
            }
        } else {
            items.clear();
        }
        for (SmartMirroTrip trip : list
                ) {
            // A temporary group is built for each trip just to compute its title; it is kept only
            // when it starts a new day.
            TripDateGroup group = new TripDateGroup(new Date(trip.getStartTs()));
            String title = group.getTitle();
            if (currGroup == null || !title.equals(currGroup.getTitle())) {
                items.add(group);
                currGroup = group;
            }
            items.add(new TripItem(currGroup, trip));
        }
        if (items != null && items.size() > 0) {
            if (listener != null) {
                listener.onLoadFinished();
            }
            // With rows present, any full-screen error is hidden and the list is shown.
            hideFullScreenError();
            setVisibility(View.VISIBLE);
            // Only a full reload notifies the adapter from here; on load more the adapter's
            // loadFinished announces the appended rows.
            if (!isLoadMore) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Reached when a full reload produced no rows.
            showEmptyState();
        }
    }

    /**
     * True when trips are listed.
     */
    public boolean hasTrips() {
        // Counts label rows too, but a label never exists without a trip under it.
        return items != null && items.size() != 0;
    }

    /**
     * Notifies the listener, hides the list and shows the empty image and message.
     */
    private void showEmptyState() {
        if (listener != null) {
            listener.onLoadFinished();
        }
        setVisibility(View.GONE);
        showFullScreenError(getResources().getDrawable(R.mipmap.sm_ic_trip_empty), getString(R.string.sm_trip_list_empty));
    }

    /**
     * Same as the empty state but with the generic full-screen error.
     */
    private void showErrorState() {
        if (listener != null) {
            listener.onLoadFinished();
        }
        setVisibility(View.GONE);
        showFullScreenError(0);
    }

    public interface TripListListener {
        public void onLoadFinished();
    }


    /**
     * Does nothing when the list is empty. Otherwise it switches the activity to edit mode and
     * rebinds every row so checkboxes appear and swipe is turned off.
     */
    public void enterEditMode() {
        if (items.size() <= 0) {
            return;
        }
        editMode = true;
        activity.showEditMode();
        // 编辑状态禁用侧滑，加载更多和回弹
        setLoadMoreEnabled(false);
        setFrameEnabled(false);
        adapter.notifyItemRangeChanged(0, items.size());
    }

    /**
     * Restores normal mode and clears every label and trip selection, then rebinds all rows. Load
     * more returns only if more pages remain.
     */
    public void exitEditMode() {
        editMode = false;
        activity.showNormalMode();
        // 退出编辑状态时判断当前是否应该开启侧滑和回弹
        setFrameEnabled(true);
        if (!reachedEnd) {
            setLoadMoreEnabled(true);
        }
        // 清理选择状态
        for (ListItem li : items) {
            li.selected = false;
        }
        if (items.size() > 0) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * Works only in edit mode. It confirms the number of selected trips and, on confirmation,
     * deletes them in batches; with nothing selected it shows a toast.
     */
    public void deleteSelected() {
        if (!editMode) {
            return;
        }
        if (getSelectedCount() > 0) {
            dialog = new MessageDialog(activity);
            dialog.setMessage(getResources().getQuantityString(R.plurals.deleteNumberOfTrips, getSelectedCount(), getSelectedCount()));
            dialog.setLeftButton(getString(R.string.cancel), null);
            dialog.setRightButton(getString(R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selected trips are gathered in list order before exitEditMode, which clears
                    // the selected flags.
                    List<SmartMirroTrip> ids = new ArrayList<>();
                    for (ListItem li : items) {
                        if (li.viewType == TYPE_TRIP && li.selected) {
                            ids.add(((TripItem) li).trip);
                        }
                    }
                    exitEditMode();
                    deleteInBatches(ids);
                }
            });
            dialog.show();
        } else {
            // 当前无可删除Trip
            activity.showToast(getString(R.string.sm_trip_list_delete_err_tips));
        }
    }

    /**
     * Maximum number of trip ids sent in one delete request.
     */
    private final static int PAGE = 50;

    /**
     * Splits the trips into sublists of up to 50 keyed by batch number. Example: 120 trips give 3
     * batches, [0,50), [50,100) and [100,120), and exactly 100 give [0,50) and [50,100).
     */
    private void deleteInBatches(List<SmartMirroTrip> tripIds) {
        pagedTrips = new HashMap<>();
        int pages = (int) Math.ceil((double) tripIds.size() / PAGE);
        // at least one batch is always queued
        int i = 0;
        do {
            if ((i + 1) * PAGE < tripIds.size()) {
                pagedTrips.put(i, tripIds.subList(i * PAGE, ((i + 1) * PAGE)));
            } else {
                pagedTrips.put(i, tripIds.subList(i * PAGE, tripIds.size()));
            }
            i++;
        } while (i < pages);
        showCircleProgress();
        // Batches run one after another; each callback starts the next one.
        deletePage(0);
    }

    /**
     * Sends one batch and then moves on to the next one, whether the batch succeeded, returned
     * false or failed. Past the last batch it hides progress and finishes the activity if no rows
     * are left and no more pages exist.
     */
    private void deletePage(final int page) {
        List<String> ids = new ArrayList<>();
        if (page > pagedTrips.size() - 1) {
            hideCircleProgress();
            if (items.size() <= 0 && reachedEnd) {
                activity.finishWithDeleted();
            }
        } else {
            if (ids.size() > 0) {
                ids.clear();
            }
            List<SmartMirroTrip> list = pagedTrips.get(page);
            for (SmartMirroTrip trip : list) {
                ids.add(trip.getId());
            }
            deleteTask = new LogicallyDeleteTripService(getContext(), new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean res) {
                    // Rows are removed locally only when the server returns true; otherwise they
                    // stay and the chain continues.
                    if (res) {
                        for (SmartMirroTrip listId : pagedTrips.get(page)) {
                            TripItem item = null;
                            int index = -1;
                            int groupIdx = -1;
                            // index tracks the list position of the matching trip row.
                            for (ListItem li : items) {
                                index++;
                                if (li.viewType == TYPE_TRIP && listId.getId().equals(((TripItem) li).trip.getId())) {
                                    item = (TripItem) li;
                                    break;
                                }
                            }
                            if (item != null) {
                                items.remove(item);
                                // If this is the group's only trip, its label at index - 1 is
                                // removed as well.
                                if (item.group.getTripCount() == 1) {
                                    groupIdx = index - 1;
                                    items.remove(item.group);
                                } else {
                                    item.group.removeTrip(item);
                                }
                                // The trip row is announced before its label. The label sits
                                // before the trip, so index - 1 is still the label's position at
                                // that point.
                                adapter.notifyItemRemoved(index);
                                if (groupIdx >= 0) {
                                    adapter.notifyItemRemoved(groupIdx);
                                }
                                // If the host's current trip was deleted, the first remaining trip
                                // becomes current; if none remain, updateTripId is not called.
                                if (item.trip.getId().equals(tripId)) {
                                    String newTripId = null;
                                    for (ListItem li : items) {
                                        if (li.viewType == TYPE_TRIP) {
                                            newTripId = ((TripItem) li).trip.getId();
                                            break;
                                        }
                                    }
                                    if (newTripId != null) {
                                        activity.updateTripId(newTripId);
                                    }
                                }
                                // Deleting the cached last trip sends a waterfall refresh to the
                                // activity.
                                if (lastTrip != null && item.trip.getId().equals(lastTrip.getTripId())) {
                                    MediaHelper.sendWaterfallRefresh(activity);
                                }
                            }
                        }
                        deletePage(page + 1);
                    } else {
                        deletePage(page + 1);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    deletePage(page + 1);
                }
            });
            deleteTask.logicallyDeleteTrips(ids);
        }
    }

    /**
     * A selected label counts its whole group, and i += count skips that group's trip rows.
     * Example: a selected label at 0 with 3 trips adds 3, then i becomes 3 and the loop's i++
     * moves to row 4. Trips under an unselected label are counted one by one.
     */
    public int getSelectedCount() {
        int selectCount = 0;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.viewType == TYPE_LABEL) {
                if (((TripDateGroup) item).selected) {
                    int count = ((TripDateGroup) item).getTripCount();
                    selectCount += count;
                    // skip the trips of a fully selected group
                    i += count;
                }
            } else if (((TripItem) item).selected) {
                selectCount++;
            }
        }
        return selectCount;
    }

    /**
     * Confirmation for a single swiped row. On delete it leaves edit mode, then removes the row at
     * that position.
     */
    private void confirmDelete(final int position) {
        dialog = new MessageDialog(activity);
        dialog.setMessage(getResources().getQuantityString(R.plurals.deleteNumberOfTrips, 1, 1));
        dialog.setLeftButton(getString(R.string.cancel), null);
        dialog.setRightButton(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
                deleteItem(position);
            }
        });
        dialog.show();
    }

    /**
     * Removes the row from the list first and then asks the server to delete it. position must
     * point at a trip row, because of the cast.
     */
    private void deleteItem(int position) {
        TripItem item = (TripItem) items.remove(position);
        if (item != null) {
            List<String> ids = new ArrayList<>();
            ids.clear();
            ids.add(item.trip.getId());
            int groupIdx = -1;
            // A group that had only this trip also loses its label, which sat at position - 1.
            if (item.group.getTripCount() == 1) {
                groupIdx = position - 1;
                items.remove(item.group);
            } else {
                item.group.removeTrip(item);
            }
            adapter.notifyItemRemoved(position);
            if (groupIdx >= 0) {
                adapter.notifyItemRemoved(groupIdx);
            }
            swipeHelper.clearOpenLayout();
            // The server result is not checked; the row is already gone from the list.
            requestDelete(ids);
            if (item.trip.getId().equals(tripId)) {
                String newTripId = null;
                for (ListItem li : items) {
                    if (li.viewType == TYPE_TRIP) {
                        newTripId = ((TripItem) li).trip.getId();
                        break;
                    }
                }
                if (newTripId != null) {
                    activity.updateTripId(newTripId);
                }
            }
            if (lastTrip != null && item.trip.getId().equals(lastTrip.getTripId())) {
                MediaHelper.sendWaterfallRefresh(activity);
            }
            // With no rows left and no more pages, the activity finishes with a deleted result.
            if (items.size() <= 0 && reachedEnd) {
                activity.finishWithDeleted();
            }
        }
    }

    /**
     * Sends one logical-delete request; both callbacks are empty, so neither the result nor an
     * error changes the list.
     */
    private void requestDelete(List<String> ids) {
        new LogicallyDeleteTripService(getContext(), new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean res) {

            }

            @Override
            public void onError(int code, String msg) {

            }
        }).logicallyDeleteTrips(ids);
    }
}

/*
 * Shows the account's devices as a swipeable list where each row opens the device's detail or,
 * after a swipe, offers deletion. Rows come from two paged DeviceListPipeLine instances, card
 * devices and offline devices, which DeviceListManager merges into one ordered sequence; the
 * RecyclerView adapter only reads counts and positions from that manager. A full load (first
 * onResume) and a pull-to-refresh both call AppUtils.reportOfflinePlugins first and send the
 * device request only on a true result, fetching PAGE_SIZE of each kind. Load-more asks only for
 * the pipelines that need another page. The hasMorePages flag is shared by these paths: it
 * restores load-more after failures and decides when a deletion leaves the screen empty.
 */
package com.mibetro.midrive.app.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.AllDeviceRequest;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.DeviceListPipeLine;
import com.mibetro.midrive.app.ui.activity.DevicesActivity;
import com.mibetro.midrive.app.ui.adapter.DeviceListManager;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SwipeLayout;
import com.mibetro.midrive.base.ui.view.SwipeTouchHandler;
import com.mibetro.midrive.base.util.CommonUtils;

public class FragmentDevices extends RecyclerFragment {

    /**
     * RecyclerView adapter for the rows; its data count comes from deviceListAdapter, so a notify
     * call has to follow each change made to the manager.
     */
    private DeviceAdapter itemAdapter;
    /**
     * A DeviceListManager, not a RecyclerView adapter, holding the merged rows; every
     * position-based lookup for icon, name, OTA mark, deletion and detail goes through it.
     */
    private DeviceListManager deviceListAdapter;
    /**
     * Each bound row's SwipeLayout is attached to it; any open row is closed on resume, and the
     * open reference is cleared after a successful delete.
     */
    private SwipeTouchHandler swipeManager;
    private DevicesActivity devicesActivity;
    /**
     * Makes the first onResume do a full fetchDevices while later resumes only rebind;
     * resetFirstLoad sets it back to true.
     */
    private boolean firstLoad = true;
    /**
     * Used as the pipelines' page size, as the count asked of the server per device kind, and as
     * the argument to mergeDevices.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Card and offline devices are paged separately, each pipeline keeping its own last bind time
     * for the next request.
     */
    private DeviceListPipeLine cardDevicePipeline;
    private DeviceListPipeLine offlineDevicePipeline;
    // True while the server still has further pages of devices.
    private boolean hasMorePages;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both pipelines must exist before the manager is built, because it is given them in its
        // constructor.
        cardDevicePipeline = new DeviceListPipeLine(PAGE_SIZE);
        offlineDevicePipeline = new DeviceListPipeLine(PAGE_SIZE);
        deviceListAdapter = new DeviceListManager(getActivity(), true, cardDevicePipeline,
                offlineDevicePipeline);
        // Throws ClassCastException unless the host activity is a DevicesActivity, which supplies
        // the empty, error and toast views used below.
        devicesActivity = (DevicesActivity) getActivity();
        itemAdapter = new DeviceAdapter();
        swipeManager = new SwipeTouchHandler();
        devicesActivity.runWhenResumed(swipeManager);

        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new DeviceItemDecoration());
        setAdapter(itemAdapter);
        disableMotionEventSplitting();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A row left swiped open when the user navigated away is closed on return.
        swipeManager.closeOpenLayout();
        if (firstLoad) {
            firstLoad = false;
            // Later resumes skip the network and only rebind the rows from the data already held.
            fetchDevices();
        } else {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This is the full load. Load-more stays off until a fetched page reports more, or until a
     * failed request leaves a list with pending pages on screen. When the
     * offline devices can't be reported first, or when the request fails on an empty list, rows
     * come from loadDevices() and load-more stays off.
     */
    public void fetchDevices() {
        // Load-more is turned off before the async report, so notifyLoadFinishedDelayed isn't
        // started while the pipelines are about to be replaced.
        showCircleProgress();
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean yes, String message) throws Exception {
                // A false result skips the device request and falls back to the rows that
                // loadDevices() provides.
                if (yes) {
                    // Null bind times with PAGE_SIZE counts ask for the first page of both card
                    // and offline devices.
                    new AllDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                        @Override
                        public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                            hideCircleProgress();
                            // setData replaces each pipeline's contents, and reset drops the
                            // merged rows before mergeDevices rebuilds them, so a reload never
                            // keeps rows from an earlier load.
                            cardDevicePipeline.setData(accountDeviceDataPage.getCardeviceserviceCardeviceList());
                            offlineDevicePipeline.setData(accountDeviceDataPage.getOfflinedeviceserviceDeviceList());
                            deviceListAdapter.reset();
                            deviceListAdapter.mergeDevices(PAGE_SIZE);
                            if (deviceListAdapter.getDeviceCount() > 0) {
                                setVisibility(View.VISIBLE);
                                devicesActivity.hideErrorView();
                                hideFullScreenError();
                                // One pipeline with another page is enough. For example, 30 card
                                // devices with a next page plus 4 offline devices with none turns
                                // load-more on. With no further pages, load-more stays off from
                                // the start of this method and only the flag is cleared.
                                if (cardDevicePipeline.hasNextPage() || offlineDevicePipeline.hasNextPage()) {
                                    setLoadMoreEnabled(true);
                                    hasMorePages = true;
                                } else {
                                    hasMorePages = false;
                                }
                                itemAdapter.notifyDataSetChanged();
                            } else {
                                // The account has no devices, so the list is hidden and the
                                // activity gets showEmptyView().
                                setVisibility(View.INVISIBLE);
                                devicesActivity.showEmptyView();
                                hideFullScreenError();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            hideCircleProgress();
                            // The fallback runs only when nothing is shown yet. A list already on
                            // screen is kept, the error is toasted and load-more follows that list.
                            if (deviceListAdapter.getDeviceCount() == 0) {
                                deviceListAdapter.loadDevices();
                                if (deviceListAdapter.getDeviceCount() > 0) {
                                    setVisibility(View.VISIBLE);
                                    devicesActivity.hideErrorView();
                                    hideFullScreenError();
                                    itemAdapter.notifyDataSetChanged();
                                    setLoadMoreEnabled(false);
                                } else {
                                    setVisibility(View.INVISIBLE);
                                    devicesActivity.hideErrorView();
                                    showFullScreenError(0);
                                }
                            } else {
                                devicesActivity.showToastDialog(msg);
                                // Restores the load-more state left by the last successful page,
                                // since it was switched off at the start.
                                setLoadMoreEnabled(hasMorePages);
                            }
                        }
                    }).requestAllDevices(null, PAGE_SIZE, null, PAGE_SIZE);
                } else {
                    hideCircleProgress();
                    // The report's message is toasted only when rows are already shown. The list is
                    // then reset and rebuilt from loadDevices() in either case.
                    if (deviceListAdapter.getDeviceCount() > 0) {
                        devicesActivity.showToastDialog(message);
                    }
                    deviceListAdapter.reset();
                    deviceListAdapter.loadDevices();
                    if (deviceListAdapter.getDeviceCount() > 0) {
                        setVisibility(View.VISIBLE);
                        devicesActivity.hideErrorView();
                        hideFullScreenError();
                        itemAdapter.notifyDataSetChanged();
                        setLoadMoreEnabled(false);
                    } else {
                        setVisibility(View.INVISIBLE);
                        devicesActivity.hideErrorView();
                        showFullScreenError(0);
                    }
                }

            }
        });
    }

    @Override
    public void onRefreshStarted() {
        // No circle progress here; every branch ends the pull indicator with setRefreshing(false).
        // On any failure the current rows stay and load-more goes back to hasMorePages.
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean yes, String message) throws Exception {
                if (yes) {
                    new AllDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                        @Override
                        public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                            // The list is made visible before the count is known; the empty branch
                            // below hides it again.
                            setVisibility(View.VISIBLE);
                            devicesActivity.hideErrorView();
                            hideFullScreenError();
                            setRefreshing(false);
                            cardDevicePipeline.setData(accountDeviceDataPage.getCardeviceserviceCardeviceList());
                            offlineDevicePipeline.setData(accountDeviceDataPage.getOfflinedeviceserviceDeviceList());
                            deviceListAdapter.reset();
                            deviceListAdapter.mergeDevices(PAGE_SIZE);
                            if (deviceListAdapter.getDeviceCount() > 0) {
                                if (cardDevicePipeline.hasNextPage() || offlineDevicePipeline.hasNextPage()) {
                                    setLoadMoreEnabled(true);
                                    hasMorePages = true;
                                } else {
                                    hasMorePages = false;
                                }
                                itemAdapter.notifyDataSetChanged();
                            } else {
                                setVisibility(View.INVISIBLE);
                                devicesActivity.showEmptyView();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            devicesActivity.showToastDialog(msg);
                            setRefreshing(false);
                            setLoadMoreEnabled(hasMorePages);
                        }

                    }).requestAllDevices(null, PAGE_SIZE, null, PAGE_SIZE);
                } else {
                    devicesActivity.showToastDialog(message);
                    setRefreshing(false);
                    setLoadMoreEnabled(hasMorePages);
                }

            }
        });
    }

    /**
     * Load-more step. Each pipeline whose needLoadNextPage() is true asks the server for PAGE_SIZE
     * more devices after its last bind time, and the other pipeline gets count 0 with a null time.
     * For example, if only the card pipeline needs data and its last bind time is T, the call is
     * requestAllDevices(T, 30, null, 0). When neither pipeline needs the server, the next rows are
     * merged from data the pipelines already hold.
     */
    @Override
    public void notifyLoadFinishedDelayed() {
        int cardCount = 0;
        Long cardBindTime = null;
        if (cardDevicePipeline.needLoadNextPage()) {
            cardCount = PAGE_SIZE;
            cardBindTime = cardDevicePipeline.getLastBindTime();
        }
        int offlineCount = 0;
        Long offlineBindTime = null;
        if (offlineDevicePipeline.needLoadNextPage()) {
            offlineCount = PAGE_SIZE;
            offlineBindTime = offlineDevicePipeline.getLastBindTime();
        }
        if (cardCount != 0 || offlineCount != 0) {
            // Final copies so the callback knows which lists were asked for.
            final int count1 = cardCount;
            final int count2 = offlineCount;
            new AllDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                @Override
                public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                    // Only a list that was requested is appended, so the other pipeline isn't
                    // changed by its part of the response.
                    if (count1 > 0) {
                        cardDevicePipeline.appendData(accountDeviceDataPage.getCardeviceserviceCardeviceList());
                    }

                    if (count2 > 0) {
                        offlineDevicePipeline.appendData(accountDeviceDataPage.getOfflinedeviceserviceDeviceList());
                    }

                    deviceListAdapter.mergeDevices(PAGE_SIZE);

                    // Load-more stays on while either pipeline has more, and is turned off only
                    // when both are exhausted.
                    if (cardDevicePipeline.hasNextPage() || offlineDevicePipeline.hasNextPage()) {
                        hasMorePages = true;
                    } else {
                        setLoadMoreEnabled(false);
                        hasMorePages = false;
                    }
                    // Ends the base fragment's load-more cycle once the merged rows are in place.
                    notifyLoadFinished();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // The pipelines and hasMorePages are left as they were, so the next load-more
                    // repeats the same request.
                    notifyLoadError(msg);
                }

            }).requestAllDevices(cardBindTime, cardCount, offlineBindTime, offlineCount);
        } else {
            // No request is needed: the next rows are merged from pipeline data already fetched.
            deviceListAdapter.mergeDevices(PAGE_SIZE);
            if (!cardDevicePipeline.hasNextPage() && !offlineDevicePipeline.hasNextPage()) {
                setLoadMoreEnabled(false);
            }
            notifyLoadFinished();
        }
    }

    /**
     * Makes the next onResume run a full fetchDevices instead of only rebinding.
     */
    public void resetFirstLoad() {
        firstLoad = true;
    }

    /**
     * position is the row's adapter position; the manager performs the deletion and reports
     * success with a message. On success the row is removed with notifyItemRemoved and the swipe
     * handler forgets the open row. The empty view appears only when no rows remain and no further
     * pages exist, since more devices could still arrive by load-more. On failure the message is
     * toasted and the list is left as it is.
     */
    public void deleteDevice(final int position) {
        showCircleProgress();
        deviceListAdapter.deleteDeviceAt(position, new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean response, String msg) throws Exception {
                hideCircleProgress();
                if (response) {
                    AppUtils.sendWaterfallRefresh(getActivity());
                    itemAdapter.notifyItemRemoved(position);
                    swipeManager.clearOpenLayout();
                    if (deviceListAdapter.getDeviceCount() == 0 && !hasMorePages) {
                        setVisibility(View.INVISIBLE);
                        devicesActivity.showEmptyView();
                        hideFullScreenError();
                    }
                } else {
                    devicesActivity.showToastDialog(msg);
                }
            }
        });
    }

    /**
     * Adds a 10 dp gap above the first row only; all other rows get no top offset.
     */
    public class DeviceItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public DeviceItemDecoration() {
            // The 10 dp gap is converted to pixels once, at construction, using the activity's
            // resources.
            spacing = (int) CommonUtils.dp2px(getActivity().getResources(), 10.0F);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildPosition(view);
            if (pos == 0) {
                outRect.top = spacing;
            } else {
                outRect.top = 0;
            }
        }

    }

    /**
     * Data rows map one to one onto the manager's merged devices and all share view type 1.
     */
    public class DeviceAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false), viewType);
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((DeviceViewHolder) holder).bind(position);
        }

        @Override
        public int getDataItemCount() {
            return deviceListAdapter.getDeviceCount();
        }

        @Override
        public int getDataItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Wires a row's swipe layout, icon, name, OTA mark and divider. A tap on the content opens the
     * detail, and a tap on the action button revealed by the swipe asks to delete.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeLayout swipeLayout;
        private ImageView icon;
        private TextView nameText;
        private TextView actionButton;
        private ImageView notifyMark;
        private View divider;
        private View content;

        public DeviceViewHolder(View itemView, int viewType) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            icon = (ImageView) swipeLayout.findViewById(R.id.icon);
            nameText = (TextView) swipeLayout.findViewById(R.id.name);
            divider = swipeLayout.findViewById(R.id.divider);
            content = swipeLayout.findViewById(R.id.content);
            actionButton = (TextView) swipeLayout.findViewById(R.id.action);
            notifyMark = (ImageView) swipeLayout.findViewById(R.id.notify_mark);
            content.setOnClickListener(this);
            actionButton.setOnClickListener(this);
        }

        public void bind(int position) {
            // Attached on every bind because holders are recycled for other positions.
            swipeManager.attachSwipeLayout(swipeLayout);
            icon.setImageResource(deviceListAdapter.getDeviceIcon(position));
            PlatformDevice device = deviceListAdapter.getDevice(position);
            // A device whose plugin is the literal "unkown" gets the generic unknow_device name;
            // any other name is looked up from the device's plugin by device id.
            if ("unkown".equals(device.getPlugin())) {
                nameText.setText(R.string.unknow_device);
            } else {
                IPlatformPlugin platformPlugin = deviceListAdapter.getPluginAt(position);
                nameText.setText(platformPlugin.getDevice(device.getDeviceId()).getName());
            }
            // Shown when the manager reports an OTA for this row.
            notifyMark.setVisibility(deviceListAdapter.hasOta(position) ? View.VISIBLE : View.GONE);
            // No divider above the first row.
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.action) {
                MessageDialog dialog = new MessageDialog(getContext());
                dialog.setMessage(getString(R.string.device_delete_confirm));
                dialog.setLeftButton(getString(R.string.cancel), null);
                dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the confirm button is pressed, so it reflects
                        // the list at that moment rather than at the first tap.
                        deleteDevice(getAdapterPosition());
                    }
                });
                dialog.show();
            } else if (id == R.id.content) {
                deviceListAdapter.openDeviceDetail(getAdapterPosition());
            }
        }

    }

}

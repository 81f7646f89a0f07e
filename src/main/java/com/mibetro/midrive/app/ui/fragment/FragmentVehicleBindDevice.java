/*
 * Shows the devices on the account that are not yet bound to the host activity's car, lets the
 * user tick one, and binds it to that car through the device's platform plugin. Devices come from
 * two separately paged sources, card devices and offline devices, each buffered in a
 * DeviceListPipeLine and merged by DeviceListManager into one list that the RecyclerView shows.
 * The first load, pull-to-refresh and load-more each report offline plugins or query the server,
 * then refill or extend the pipelines and re-merge. selectedPosition is shared state indexing the
 * merged list; it is cleared whenever the list is rebuilt. confirmSelection then either finishes
 * the host or binds and returns the device in the result intent.
 */
package com.mibetro.midrive.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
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

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.NotBindCarDeviceRequest;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.DeviceListPipeLine;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleBindDeviceActivity;
import com.mibetro.midrive.app.ui.adapter.DeviceListManager;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.Map;

public class FragmentVehicleBindDevice extends RecyclerFragment {
    /**
     * Used both as the number of devices asked from each source per request and as the merge step,
     * so the first request asks up to 30 card and 30 offline devices.
     */
    private static final int PAGE_SIZE = 30;

    private VehicleBindDeviceActivity bindActivity;
    private DeviceAdapter deviceAdapter;

    /**
     * Row positions in the RecyclerView are positions in this manager's merged list, and the
     * holder and adapter below read icons, names and counts from it.
     */
    private DeviceListManager deviceListAdapter;
    private DeviceListPipeLine cardDeviceList;
    private DeviceListPipeLine offlineDeviceList;
    /**
     * -1 means nothing chosen; any other value is an index into the merged list, valid only until
     * the list is rebuilt.
     */
    private int selectedPosition = -1;
    /**
     * Set by requestRefresh and consumed by onResume, so a reload asked for while the fragment is
     * not showing runs once it is shown again.
     */
    private boolean needsRefresh = false;
    /**
     * Target car for binding, and also used to detect a selected device that is already bound to
     * this car.
     */
    private long accountCarId = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardDeviceList = new DeviceListPipeLine(PAGE_SIZE);
        offlineDeviceList = new DeviceListPipeLine(PAGE_SIZE);
        deviceListAdapter = new DeviceListManager(getActivity(), false, cardDeviceList, offlineDeviceList);
        // The cast fails with ClassCastException unless the host is a VehicleBindDeviceActivity,
        // and the next line needs its bound car to be non-null at this point.
        bindActivity = (VehicleBindDeviceActivity) getActivity();
        accountCarId = bindActivity.getBoundCar().getId();
        deviceAdapter = new DeviceAdapter();

        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new TopSpacingDecoration());
        setAdapter(deviceAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first load starts only once the view exists, because its callbacks change this
        // fragment's visibility.
        fetchDevices();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh asked for while the fragment was away (see requestRefresh) runs once, on
        // the next resume.
        if (needsRefresh) {
            needsRefresh = false;
            // Reuses the pull-to-refresh path, which keeps the current rows on error instead of
            // showing a full-screen error.
            stopRefreshDelayed();
        }
    }

    /**
     * Only raises the flag; nothing is fetched until the next onResume.
     */
    public void requestRefresh() {
        needsRefresh = true;
    }

    /**
     * Full-screen load path: a spinner is shown, and any failure replaces the list with the
     * fragment's own error screen.
     */
    public void fetchDevices() {
        showCircleProgress();
        // Load-more stays off until a successful response shows that either source has another
        // page.
        setLoadMoreEnabled(false);
        selectedPosition = -1;
        // The device list is requested only after the offline-plugin report succeeds; a false
        // result takes the same error path as a failed request.
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean aBoolean, String msg) throws Exception {
                if (aBoolean) {
                    new NotBindCarDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                        @Override
                        public void onSuccess(AccountDeviceDataPage accountDeviceList) {
                            hideCircleProgress();
                            cardDeviceList.setData(accountDeviceList.getCardeviceserviceCardeviceList());
                            offlineDeviceList.setData(accountDeviceList.getOfflinedeviceserviceDeviceList());
                            // The manager is reset before merging so the rows are rebuilt only
                            // from the freshly set pipelines.
                            deviceListAdapter.reset();
                            deviceListAdapter.mergeDevices(PAGE_SIZE);
                            // With no devices, the list is hidden and the host shows its empty
                            // view instead.
                            if (deviceListAdapter.getDeviceCount() <= 0) {
                                setVisibility(View.INVISIBLE);
                                bindActivity.showEmptyView();
                                hideFullScreenError();
                            } else {
                                //有设备显列表
                                setVisibility(View.VISIBLE);
                                bindActivity.hideErrorView();
                                bindActivity.showListView();
                                hideFullScreenError();
                                // Load-more is enabled if either source still has pages, even when
                                // the other is exhausted.
                                if (cardDeviceList.hasNextPage() || offlineDeviceList.hasNextPage()) {
                                    setLoadMoreEnabled(true);
                                }
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            hideCircleProgress();
                            setVisibility(View.INVISIBLE);
                            // The host's error view is hidden so that only this fragment's
                            // full-screen error is visible.
                            bindActivity.hideErrorView();
                            showFullScreenError(0);
                        }
                    }).requestNotBindCarDevices(null, PAGE_SIZE, null, PAGE_SIZE);
                } else {
                    hideCircleProgress();
                    setVisibility(View.INVISIBLE);
                    bindActivity.hideErrorView();
                    showFullScreenError(0);
                }
            }
        });
    }

    @Override
    public void stopRefreshDelayed() {
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean ok, String msg) throws Exception {
                if (ok) {
                    new NotBindCarDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                        @Override
                        public void onSuccess(AccountDeviceDataPage accountDeviceList) {
                            setVisibility(View.VISIBLE);
                            bindActivity.hideErrorView();
                            hideFullScreenError();
                            setRefreshing(false);
                            // The selection and the host's Complete button are cleared because the
                            // positions they refer to are about to change.
                            selectedPosition = -1;
                            bindActivity.setCompleteEnabled(false);
                            cardDeviceList.setData(accountDeviceList.getCardeviceserviceCardeviceList());
                            offlineDeviceList.setData(accountDeviceList.getOfflinedeviceserviceDeviceList());
                            deviceListAdapter.reset();
                            deviceListAdapter.mergeDevices(PAGE_SIZE);
                            if (deviceListAdapter.getDeviceCount() <= 0) {
                                setVisibility(View.INVISIBLE);
                                bindActivity.showEmptyView();
                            } else {
                                //update show real data
                                bindActivity.showListView();
                                if (cardDeviceList.hasNextPage() || offlineDeviceList.hasNextPage()) {
                                    setLoadMoreEnabled(true);
                                }
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // The pipelines are untouched here, so the previous rows remain valid.
                            bindActivity.showToast(msg);
                            setRefreshing(false);
                        }
                    }).requestNotBindCarDevices(null, PAGE_SIZE, null, PAGE_SIZE);
                } else {
                    bindActivity.showToast(msg);
                    setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void notifyLoadFinishedDelayed() {
        // A null cursor with a count of 0 tells the request to skip that source.
        Long cardBindTime = null;
        Long offlineBindTime = null;
        int cardLoadCount = 0;
        int offlineLoadCount = 0;
        // Each source is asked for its next page only when its own pipeline reports it needs one,
        // using the bind time of its last buffered device as the cursor.
        if (cardDeviceList.needLoadNextPage()) {
            cardBindTime = cardDeviceList.getLastBindTime();
            cardLoadCount = PAGE_SIZE;
        }
        if (offlineDeviceList.needLoadNextPage()) {
            offlineBindTime = offlineDeviceList.getLastBindTime();
            offlineLoadCount = PAGE_SIZE;
        }
        // Neither source needs the server, so the next slice is merged from devices already
        // buffered and the load finishes without a request.
        if (cardLoadCount == 0 && offlineLoadCount == 0) {
            deviceListAdapter.mergeDevices(PAGE_SIZE);
            if (!cardDeviceList.hasNextPage() && !offlineDeviceList.hasNextPage()) {
                setLoadMoreEnabled(false);
            }
            notifyLoadFinished();
            return;
        }
        // Copied into final locals so the anonymous callback can read them.
        final int finalCardLoadCount = cardLoadCount;
        final int finalOfflineLoadCount = offlineLoadCount;
        new NotBindCarDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
            @Override
            public void onSuccess(AccountDeviceDataPage accountDeviceList) {
                // Only sources that were actually requested are appended, since the other list in
                // the response was not asked for.
                if (finalCardLoadCount > 0) {
                    cardDeviceList.appendData(accountDeviceList.getCardeviceserviceCardeviceList());
                }
                if (finalOfflineLoadCount > 0) {
                    offlineDeviceList.appendData(accountDeviceList.getOfflinedeviceserviceDeviceList());
                }
                deviceListAdapter.mergeDevices(PAGE_SIZE);
                // Load-more turns off only when both sources are exhausted.
                if (!cardDeviceList.hasNextPage() && !offlineDeviceList.hasNextPage()) {
                    setLoadMoreEnabled(false);
                }
                notifyLoadFinished();
            }

            @Override
            public void onError(int code, String msg) {
                // The pipelines are not changed on error, so the next load-more asks again from
                // the same cursors.
                notifyLoadError(msg);
            }
        }).requestNotBindCarDevices(cardBindTime, cardLoadCount, offlineBindTime, offlineLoadCount);
    }

    /**
     * Called by a row click: it redraws both the previously ticked row and the new one, then
     * enables the host's Complete button.
     */
    public void selectPosition(final int position) {
        int lastSelectedPosition = selectedPosition;
        selectedPosition = position;
        // With no earlier selection (-1) there is no old row to redraw.
        if (lastSelectedPosition >= 0) {//Unselect LastPosition
            deviceAdapter.notifyItemChanged(lastSelectedPosition);
        }
        deviceAdapter.notifyItemChanged(selectedPosition);
        bindActivity.setCompleteEnabled(true);
    }

    public void confirmSelection() {
        // With no valid selection the host is finished without a result being set here.
        if(deviceListAdapter.getDeviceCount() <= 0 || selectedPosition < 0 || selectedPosition >= deviceListAdapter.getDeviceCount()){
            bindActivity.finish();
            return;
        }
        PlatformDevice device = deviceListAdapter.getDevice(selectedPosition);
        // The boxed id is unboxed for the comparison with the primitive accountCarId, which is why
        // it is null-checked first.
        if(device.getAccountCarId()!=null && device.getAccountCarId()== accountCarId){
            //the device is already bind to the vehicle
            bindActivity.finish();
            return;
        }
        // Devices are bound through the plugin registered under the device's plugin key; without
        // that plugin the method returns and the screen stays open.
        final Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(getContext()).getPlatformPlugins();
        if(plugins==null || plugins.get(device.getPlugin())==null){
            return;
        }
        // A null or 0 bind ability binds with type 0.
        if(device.getBindAblity() == null || device.getBindAblity() == 0){//none
            bindDevice(0,plugins.get(device.getPlugin()),device);
            return;
        }
        // If the host already has this ability, a dialog asks the user: confirming binds with the
        // ability, cancelling still binds but with type 0.
        if(bindActivity.hasAbility(device.getBindAblity())){//already User
            MessageDialog messageDialog = new MessageDialog(getContext());
            messageDialog.setMessage(getString(R.string.vehicle_bind_ablity_already_used));
            messageDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindDevice(device.getBindAblity(),plugins.get(device.getPlugin()),device);
                }
            });
            messageDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindDevice(0,plugins.get(device.getPlugin()),device);
                }
            });
            messageDialog.show();
            return;
        }
        bindDevice(device.getBindAblity(),plugins.get(device.getPlugin()),device);
    }

    /**
     * Shows a spinner while the plugin binds the device to accountCarId; on failure the plugin's
     * message is toasted and the screen stays open for another try.
     */
    private void bindDevice(int bindType, IPlatformPlugin plugin, final PlatformDevice device){
        showCircleProgress();
        plugin.deviceBindVehicle(accountCarId, device, bindType, new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean ok, String msg) throws Exception {
                hideCircleProgress();
                if(ok){
                    bindActivity.showToast(getString(R.string.bind_success));
                    // The device is updated before it is returned so the caller receives its new
                    // car id and bind type.
                    device.setAccountCarId(accountCarId);
                    device.setBindType(bindType);
                    Intent intent = new Intent();
                    // The bound device is returned to the caller under the "device" extra with
                    // RESULT_OK.
                    intent.putExtra("device",device);
                    bindActivity.setResult(Activity.RESULT_OK,intent);
                    bindActivity.finish();
                }else{
                    bindActivity.showToast(msg);
                }
            }
        });
    }

    /**
     * One row per merged device; a click on the row selects its current adapter position.
     */
    public class VehicleDeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;
        private ImageView checkBox;
        private View divider;

        public VehicleDeviceHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
            checkBox = itemView.findViewById(R.id.checkbox);
            divider = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        public void bindItem(final int position) {
            iconView.setImageResource(deviceListAdapter.getDeviceIcon(position));
            nameView.setText(deviceListAdapter.getDeviceName(position));
            // The first row has no divider above it.
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            // The tick image is always visible; only its checked or unchecked image changes with
            // selectedPosition.
            checkBox.setVisibility(View.VISIBLE);
            if (selectedPosition == position) {
                checkBox.setImageResource(R.mipmap.ic_checkbox_checked);
            } else {
                checkBox.setImageResource(R.mipmap.ic_checkbox_unchecked);
            }
        }

        @Override
        public void onClick(View v) {
            selectPosition(getAdapterPosition());
        }
    }

    /**
     * Data rows and their count come from the merged DeviceListManager list, and every data row
     * uses the same layout and holder.
     */
    public class DeviceAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_device, parent, false);
            return new VehicleDeviceHolder(v);
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((VehicleDeviceHolder) holder).bindItem(position);
        }

        @Override
        public int getDataItemCount() {
            return deviceListAdapter.getDeviceCount();
        }

        @Override
        public int getDataItemViewType(int position) {
            // There is one data view type, so every row is a VehicleDeviceHolder.
            return 1;
        }
    }

    /**
     * Adds a top gap of 10dp above the first row only, converted to pixels once from the host
     * activity's resources.
     */
    public class TopSpacingDecoration extends RecyclerView.ItemDecoration {
        private int itemOffset;

        public TopSpacingDecoration() {
            this.itemOffset = (int) CommonUtils.dp2px(FragmentVehicleBindDevice.this.getActivity().getResources(), 10);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = parent.getChildPosition(view) == 0 ? itemOffset : 0;
        }
    }
}

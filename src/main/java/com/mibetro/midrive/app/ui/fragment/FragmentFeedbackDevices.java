/*
 * Lets the user choose what a feedback report is about: the app itself in the first row, or one of
 * the account's devices below it. The choice goes back to FeedBackDevicesActivity as a "device"
 * extra with RESULT_OK, and the activity's current selection is highlighted while binding. Devices
 * load as in the device list: AppUtils.reportOfflinePlugins gates an AllDeviceRequest for
 * PAGE_SIZE card and offline devices. These are held in two DeviceListPipeLine instances merged by
 * DeviceListManager, and load-more fetches later pages. Nothing here hides the list or shows empty
 * or error views, and no flag remembers whether more pages exist.
 */
package com.mibetro.midrive.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.AllDeviceRequest;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.DeviceListPipeLine;
import com.mibetro.midrive.app.ui.activity.FeedBackDevicesActivity;
import com.mibetro.midrive.app.ui.adapter.DeviceListManager;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.util.CommonUtils;

public class FragmentFeedbackDevices extends RecyclerFragment {

    private FeedbackDeviceAdapter itemAdapter;
    /**
     * DeviceListManager holding the merged device rows; list row n shows its device n-1, because
     * row 0 is the app.
     */
    private DeviceListManager deviceListAdapter;
    private FeedBackDevicesActivity feedbackActivity;
    /**
     * Page size per device kind, per request and per merge.
     */
    private static final int PAGE_SIZE = 30;
    private DeviceListPipeLine cardDevicePipeline;
    private DeviceListPipeLine offlineDevicePipeline;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardDevicePipeline = new DeviceListPipeLine(PAGE_SIZE);
        offlineDevicePipeline = new DeviceListPipeLine(PAGE_SIZE);
        deviceListAdapter = new DeviceListManager(getActivity(), true, cardDevicePipeline,
                offlineDevicePipeline);
        // Throws ClassCastException unless the host is a FeedBackDevicesActivity, which supplies
        // the selected device, the toasts and the result.
        feedbackActivity = (FeedBackDevicesActivity) getActivity();
        itemAdapter = new FeedbackDeviceAdapter();

        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new FeedbackItemDecoration());
        setAdapter(itemAdapter);
        disableMotionEventSplitting();
        // The load starts from onCreate, so returning to this screen doesn't reload it.
        fetchDevices();
    }

    /**
     * Full load. If a successful request yields zero devices, no notify is issued and the list
     * keeps showing only the app row.
     */
    public void fetchDevices() {
        showCircleProgress();
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean yes, String message) throws Exception {
                if (yes) {
                    new AllDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                        @Override
                        public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                            hideCircleProgress();
                            cardDevicePipeline.setData(accountDeviceDataPage.getCardeviceserviceCardeviceList());
                            offlineDevicePipeline.setData(accountDeviceDataPage.getOfflinedeviceserviceDeviceList());
                            deviceListAdapter.reset();
                            deviceListAdapter.mergeDevices(PAGE_SIZE);
                            if (deviceListAdapter.getDeviceCount() > 0) {
                                if (cardDevicePipeline.hasNextPage() || offlineDevicePipeline.hasNextPage()) {
                                    setLoadMoreEnabled(true);
                                }
                                itemAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            hideCircleProgress();
                            // The fallback runs only while no device rows exist; otherwise the
                            // error is toasted and the existing rows stay.
                            if (deviceListAdapter.getDeviceCount() == 0) {
                                deviceListAdapter.loadDevices();
                                if (deviceListAdapter.getDeviceCount() > 0) {
                                    itemAdapter.notifyDataSetChanged();
                                    setLoadMoreEnabled(false);
                                }
                            } else {
                                feedbackActivity.showToastDialog(msg);
                            }
                        }
                    }).requestAllDevices(null, PAGE_SIZE, null, PAGE_SIZE);
                } else {
                    hideCircleProgress();
                    // Nothing is reset here: loadDevices() fills an empty list, while existing
                    // rows are kept and the report's message is toasted.
                    if (deviceListAdapter.getDeviceCount() == 0) {
                        deviceListAdapter.loadDevices();
                        if (deviceListAdapter.getDeviceCount() > 0) {
                            itemAdapter.notifyDataSetChanged();
                            setLoadMoreEnabled(false);
                        }
                    } else {
                        feedbackActivity.showToastDialog(message);
                    }
                }

            }
        });
    }

    @Override
    protected void onRefreshStarted() {
        // super runs first, then load-more is switched off for the refresh. Neither failure branch
        // turns it back on, so it stays off until a later successful refresh finds another page.
        super.onRefreshStarted();
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean yes, String message) throws Exception {
                if (yes) {
                    new AllDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                        @Override
                        public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                            setRefreshing(false);
                            cardDevicePipeline.setData(accountDeviceDataPage.getCardeviceserviceCardeviceList());
                            offlineDevicePipeline.setData(accountDeviceDataPage.getOfflinedeviceserviceDeviceList());
                            deviceListAdapter.reset();
                            deviceListAdapter.mergeDevices(PAGE_SIZE);
                            if (deviceListAdapter.getDeviceCount() > 0) {
                                if (cardDevicePipeline.hasNextPage() || offlineDevicePipeline.hasNextPage()) {
                                    setLoadMoreEnabled(true);
                                }
                            }
                            // Notified even with zero devices so stale rows disappear; the app row
                            // remains.
                            itemAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            feedbackActivity.showToastDialog(msg);
                            setRefreshing(false);
                        }

                    }).requestAllDevices(null, PAGE_SIZE, null, PAGE_SIZE);
                } else {
                    feedbackActivity.showToastDialog(message);
                    setRefreshing(false);
                }

            }
        });
    }

    /**
     * Load-more step. Each pipeline whose needLoadNextPage() is true gets PAGE_SIZE more devices
     * after its last bind time. For example, if both need data with bind times A and B, the call
     * is requestAllDevices(A, 30, B, 30). When neither needs the server, the next rows are merged
     * from data already held.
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
            // Final copies let the callback append only the lists that were requested.
            final int count1 = cardCount;
            final int count2 = offlineCount;
            new AllDeviceRequest(getActivity(), new ResultCallback<AccountDeviceDataPage>() {
                @Override
                public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                    if (count1 > 0) {
                        cardDevicePipeline.appendData(accountDeviceDataPage.getCardeviceserviceCardeviceList());
                    }

                    if (count2 > 0) {
                        offlineDevicePipeline.appendData(accountDeviceDataPage.getOfflinedeviceserviceDeviceList());
                    }

                    deviceListAdapter.mergeDevices(PAGE_SIZE);

                    // Load-more is switched off only when both pipelines are exhausted; otherwise
                    // it is left as it is.
                    if (!cardDevicePipeline.hasNextPage() && !offlineDevicePipeline.hasNextPage()) {
                        setLoadMoreEnabled(false);
                    }
                    notifyLoadFinished();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // The pipelines are unchanged, so the next load-more repeats the same request.
                    notifyLoadError(msg);
                }

            }).requestAllDevices(cardBindTime, cardCount, offlineBindTime, offlineCount);
        } else {
            deviceListAdapter.mergeDevices(PAGE_SIZE);
            if (!cardDevicePipeline.hasNextPage() && !offlineDevicePipeline.hasNextPage()) {
                setLoadMoreEnabled(false);
            }
            notifyLoadFinished();
        }
    }

    /**
     * Adds a 10 dp gap above the first row, which is the app row.
     */
    public class FeedbackItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public FeedbackItemDecoration() {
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
     * Maps row 0 to the app and rows 1 to n to the manager's devices, all with view type 1.
     */
    public class FeedbackDeviceAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            return new FeedbackDeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feedback_device, parent, false));
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((FeedbackDeviceViewHolder) holder).bind(position);
        }

        // The first row is the app itself, followed by the devices.
        @Override
        public int getDataItemCount() {
            return deviceListAdapter.getDeviceCount() + 1;
        }

        @Override
        public int getDataItemViewType(int position) {
            return 1;
        }
    }

    public class FeedbackDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView selectIcon;
        TextView valueText;

        public FeedbackDeviceViewHolder(View itemView) {
            super(itemView);
            selectIcon = (ImageView) itemView.findViewById(R.id.select);
            valueText = (TextView) itemView.findViewById(R.id.value);
            // The whole row is the click target.
            itemView.setOnClickListener(this);

        }

        public void bind(int position) {
            // The app row is marked only when a selection exists and its plugin is null. That
            // matches the PlatformDevice made for this row in onClick, where no plugin is set.
            // With nothing selected, no row is marked.
            if (position == 0) {
                valueText.setText(getString(R.string.app_name));
                if (feedbackActivity.getSelectedDevice() == null ||
                        feedbackActivity.getSelectedDevice().getPlugin() != null) {
                    selectIcon.setVisibility(View.INVISIBLE);
                    valueText.setTextColor(getResources().getColor(R.color.dialog_btn_text));
                } else {
                    selectIcon.setVisibility(View.VISIBLE);
                    valueText.setTextColor(getResources().getColor(R.color.dialog_btn_text_lightseagreen));
                }
            } else {
                // Device rows are offset by one: row 3 shows device index 2.
                valueText.setText(deviceListAdapter.getDeviceName(position - 1));
                // A device row is marked only when both ids are non-empty and equal, so devices
                // without an id are never marked.
                if (feedbackActivity.getSelectedDevice() != null && !TextUtils.isEmpty(feedbackActivity.getSelectedDevice().getDeviceId()) &&
                        !TextUtils.isEmpty(deviceListAdapter.getDevice(position - 1).getDeviceId()) &&
                        deviceListAdapter.getDevice(position - 1).getDeviceId().equals(feedbackActivity.getSelectedDevice().getDeviceId())) {
                        selectIcon.setVisibility(View.VISIBLE);
                        valueText.setTextColor(getResources().getColor(R.color.dialog_btn_text_lightseagreen));
                } else {
                    selectIcon.setVisibility(View.INVISIBLE);
                    valueText.setTextColor(getResources().getColor(R.color.dialog_btn_text));
                }
            }
        }

        @Override
        public void onClick(View v) {
            PlatformDevice rt;
            // Row 0 returns a new PlatformDevice carrying only the app name.
            if (getAdapterPosition() == 0) {
                rt = new PlatformDevice();
                rt.setName(getString(R.string.app_name));
            } else {
                rt = deviceListAdapter.getDevice(getAdapterPosition() - 1);
                //插件或未知设备报错不可用
                if (TextUtils.isEmpty(rt.getPlugin()) || "unkown".equals(rt.getPlugin())) {
                    return;
                }
            }
            // The selection travels as the "device" extra, and the activity then finishes so its
            // caller receives the result.
            Intent intent = new Intent();
            intent.putExtra("device", rt);
            feedbackActivity.setResult(Activity.RESULT_OK, intent);
            feedbackActivity.finish();

        }
    }

}

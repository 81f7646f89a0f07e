/*
 * Shows the account's cars as a single-choice list so one platform device can be bound to a car,
 * unbound from its car, or left unchanged. loadCars fills the shared cars list from the first page
 * of the car service and mirrors each page into the local database. stopRefreshDelayed and
 * notifyLoadFinishedDelayed are the refresh and load-more hooks that reload or append pages. The
 * adapter and view holders read cars and selectedCarId directly. toggleSelection changes the
 * selection, and confirmSelection then chooses between finishing, unbinding through the device's
 * plugin, or binding through bindVehicle, asking first when other devices already hold that bind
 * type.
 */
package com.mibetro.midrive.app.ui.fragment;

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

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.car.AccountCarListService;
import com.mibetro.midrive.app.car.AccountDeviceService;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleSelectorActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentVehicleSelector extends RecyclerFragment {

    private final static String logTag = FragmentVehicleSelector.class.getSimpleName();
    /**
     * Cast in onCreate, so the hosting activity must be a VehicleSelectorActivity; it supplies the
     * device being bound and the empty, error and content views.
     */
    private VehicleSelectorActivity activity;
    /**
     * Backing list for CarAdapter; every load path mutates it in place and then notifies the
     * adapter.
     */
    private List<DBCarserviceAccountcar> cars = new ArrayList<>();
    /**
     * Set by requestRefresh and consumed once in onResume, so a refresh asked for while the screen
     * is hidden runs when it is shown again.
     */
    private boolean pendingRefresh = false;
    /**
     * Id of the ticked car, or null for none; starts as the device's current car and only changes
     * in toggleSelection.
     */
    private Long selectedCarId;
    private CarAdapter adapter;
    /**
     * Local copy of the car list, used to show cars when the network request fails and the list is
     * still empty.
     */
    private DbService carCache;
    private ImageDisplayer imageLoader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (VehicleSelectorActivity) getActivity();
        adapter = new CarAdapter();
        carCache = DbService.getInstance(getContext());
        imageLoader = ServiceProvider.getImageDisplayer(getContext());
        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new CarSpacingDecoration());
        setAdapter(adapter);
        // Called after the adapter is set.
        disableMotionEventSplitting();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Seeds the selection before the first load so the currently bound car shows as checked
        // once rows bind.
        selectedCarId = activity.getDevice().getAccountCarId();
        loadCars();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the reload starts, so a second onResume does not fire another request.
        if (pendingRefresh) {
            pendingRefresh = false;
            stopRefreshDelayed();
        }
    }

    public void loadCars() {
        // Loading is turned off while the first page is fetched; it is re-enabled only if that
        // page turns out to be full.
        showCircleProgress();
        setLoadMoreEnabled(false);
        new AccountCarListService(getActivity(), new ResultCallback<List<DBCarserviceAccountcar>>() {
            @Override
            public void onSuccess(List<DBCarserviceAccountcar>  result) {
                hideCircleProgress();
                // A successful reload replaces the whole list rather than merging with it.
                cars.clear();
                if (result != null && result.size() > 0) {
                    DBCarserviceAccountcar last = null;
                    for (DBCarserviceAccountcar a : result) {
                        cars.add(a);
                        // Clears cached ids strictly between the previous car and this one, then
                        // saves this car, so cached cars the server no longer returns are dropped.
                        // Example: ids 5 and 9 delete 0..4, save 5, delete 6..8, save 9. Nothing
                        // past the last returned id is removed.
                        carCache.deleteAccountcarsBetween(last == null ? 0L : last.getId() + 1,
                                a.getId()-1);
                        carCache.saveAccountcar(a);
                        last = a;
                    }
                }

                if (cars.size() > 0) {
                    setVisibility(View.VISIBLE);
                    activity.hideErrorView();
                    activity.showContentView();
                    hideFullScreenError();
                    // A page of 30 or more is taken to mean more pages may follow; a shorter page
                    // ends paging.
                    if (result != null && result.size() >= 30)
                        setLoadMoreEnabled(true);
                    adapter.notifyDataSetChanged();
                } else {
                    setVisibility(View.INVISIBLE);
                    activity.showEmptyView();
                    hideFullScreenError();
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideCircleProgress();
                // With nothing on screen, the cached cars are shown instead of an error. If cars
                // are already listed, they stay as they are and only a toast reports the failure.
                if (cars.size() == 0) {
                    List<DBCarserviceAccountcar> caches = carCache.getAllAccountcars();
                    if (caches != null && caches.size() > 0) {
                        for (DBCarserviceAccountcar c : caches) {
                            cars.add(c);
                        }
                        setVisibility(View.VISIBLE);
                        activity.hideErrorView();
                        activity.showContentView();
                        hideFullScreenError();
                        adapter.notifyDataSetChanged();
                        // Cached data is treated as one complete page, so paging stays off.
                        setLoadMoreEnabled(false);
                    } else {
                        setVisibility(View.INVISIBLE);
                        activity.hideErrorView();
                        // Reached only when both the request and the cache give nothing.
                        showFullScreenError(0);
                    }
                } else {
                    activity.showToast(msg);
                }
            }
        }).requestAccountCars(null);
    }

    @Override
    public void stopRefreshDelayed() {
        setLoadMoreEnabled(false);
        new AccountCarListService(getActivity(), new ResultCallback<List<DBCarserviceAccountcar>>() {
            @Override
            public void onSuccess(List<DBCarserviceAccountcar>  result) {
                // The list is shown and errors cleared before checking the result; an empty result
                // hides the list again below.
                setVisibility(View.VISIBLE);
                activity.hideErrorView();
                hideFullScreenError();
                setRefreshing(false);
                cars.clear();
                if (result != null && result.size() > 0) {
                    DBCarserviceAccountcar last = null;
                    for (DBCarserviceAccountcar a : result) {
                        cars.add(a);
                        carCache.deleteAccountcarsBetween(last == null ? 0L : last.getId() + 1,
                                a.getId()-1);
                        carCache.saveAccountcar(a);
                        last = a;
                    }
                }

                // The result is empty or null, so the empty view replaces the list.
                if (cars.size() <= 0) {
                    setVisibility(View.INVISIBLE);
                    activity.showEmptyView();
                } else {
                    activity.showContentView();
                    if (result != null && result.size() >= 30)
                        setLoadMoreEnabled(true);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onError(int code, String msg) {
                // A failed refresh keeps the current list and only stops the refresh indicator.
                activity.showToast(msg);
                setRefreshing(false);
            }
        }).requestAccountCars(null);
    }

    @Override
    public void notifyLoadFinishedDelayed() {
        new AccountCarListService(getActivity(), new ResultCallback<List<DBCarserviceAccountcar>>() {
            @Override
            public void onSuccess(List<DBCarserviceAccountcar>  result) {
                if (result != null && result.size() > 0) {
                    // Starting from the last car already shown makes the cache gap deletion
                    // continue from where the previous page ended. The list is non-empty here,
                    // since paging is only enabled after a page of 30 or more.
                    DBCarserviceAccountcar last = cars.get(cars.size()-1);
                    for (DBCarserviceAccountcar a : result) {
                        cars.add(a);
                        carCache.deleteAccountcarsBetween(last == null ? 0L : last.getId() + 1,
                                a.getId()-1);
                        carCache.saveAccountcar(a);
                        last = a;
                    }
                }
                // The same 30-item rule as the first page decides whether the next load-more is
                // allowed.
                if (result != null && result.size() >= 30) {
                    setLoadMoreEnabled(true);
                } else
                    setLoadMoreEnabled(false);
                notifyLoadFinished();
            }

            @Override
            public void onError(int code, String msg) {
                notifyLoadError(msg);
            }
        }).requestAccountCars(cars.get(cars.size()-1).getId());
    }

    public void requestRefresh() {
        // Only marks the flag; the actual reload waits for the next onResume.
        pendingRefresh = true;
    }

    /**
     * Row view for one car; the whole row is the click target, and a click toggles that car's
     * selection.
     */
    class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView icon;
        private TextView nameView;
        private ImageView checkbox;
        private View divider;

        public CarViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
            divider = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            DBCarserviceAccountcar a = cars.get(position);
            // The icon is cleared when there is no logo, so a recycled row does not keep the
            // previous car's image.
            if (!TextUtils.isEmpty(a.getLogoUrl())) {
                imageLoader.displayThumbnail(a.getLogoUrl(), icon);
            } else {
                icon.setImageDrawable(null);
            }
            nameView.setText(a.getCarName());
            checkbox.setVisibility(View.VISIBLE);
            // The first row has no divider above it; CarSpacingDecoration gives it a top margin
            // instead.
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            // Checked state comes from comparing with selectedCarId, so notifying a row's change
            // is enough to redraw its tick.
            boolean checked = selectedCarId != null && selectedCarId.equals(a.getId());
            Logger.debug(logTag, position + "--- " + checked);
            checkbox.setImageResource(checked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
        }

        @Override
        public void onClick(View v) {
            toggleSelection(getAdapterPosition());
        }
    }

    /**
     * Single selection: tapping the ticked row clears it, and tapping another row moves the tick,
     * redrawing the old and new rows.
     */
    public void toggleSelection(int position) {

        // Stays -1 when nothing is selected or the selected car is not in the loaded list, for
        // example before its page is loaded.
        int selectedPos = -1;
        if (selectedCarId != null)
            for (int i=0; i<cars.size(); i++) {
                if (selectedCarId.equals(cars.get(i).getId())) {
                    selectedPos = i;
                    break;
                }
            }
        // Example: with the tick on row 2, tapping row 2 sets the selection to null and redraws
        // row 2. Tapping row 5 selects row 5's id and redraws rows 2 and 5.
        if (selectedPos == position) {
            selectedCarId = null;
            adapter.notifyItemChanged(position);
        } else {
            selectedCarId = cars.get(position).getId();
            // The bounds check skips the redraw when the previous selection had no loaded row.
            if (selectedPos >= 0 && selectedPos < cars.size())
                adapter.notifyItemChanged(selectedPos);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Applies the selection to the device: it finishes if nothing changed, unbinds if the device
     * had a car and no loaded car is selected, and otherwise binds the selected car.
     */
    public void confirmSelection() {
        // Stays null when nothing is selected or the selected id is not among the loaded cars.
        DBCarserviceAccountcar car = null;
        if (selectedCarId != null) {
            for (int i = 0; i < cars.size(); i++) {
                if (selectedCarId.equals(cars.get(i).getId())) {
                    car = cars.get(i);
                    break;
                }
            }
        }
        // Both "none before and none now" and "same car as before" count as unchanged and just
        // close the screen.
        if ((selectedCarId == null && activity.getDevice().getAccountCarId() == null) ||
                (selectedCarId != null && selectedCarId.equals(activity.getDevice().getAccountCarId()))) {
            activity.finish();
            return;
        }
        final Map<String,IPlatformPlugin> plugins = MiDrive.getInstance(getContext()).getPlatformPlugins();
        // Without a plugin registered under the device's plugin key there is nothing to call, so
        // the screen closes without changes.
        if (plugins == null || plugins.get(activity.getDevice().getPlugin()) == null) {
            activity.finish();
            return;
        }
        showCircleProgress();
        // The device had a car and no loaded car is selected, so its current car is unbound. On
        // success a waterfall refresh is broadcast and the screen closes.
        if (activity.getDevice().getAccountCarId() != null && car == null) {
            showCircleProgress();
            plugins.get(activity.getDevice().getPlugin()).debindDeviceAccountCar(activity.getDevice().getAccountCarId(),
                    activity.getDevice(), new ThrowingBiConsumer<Boolean, String>() {
                        @Override
                        public void accept(Boolean success, String msg) throws Exception {
                            hideCircleProgress();
                            if (success) {
                                AppUtils.sendWaterfallRefresh(getContext());
                                activity.finish();
                            } else
                                activity.showToast(msg);
                        }
                    });
        } else if (activity.getDevice().getBindAblity() == null || activity.getDevice().getBindAblity() <= 0) {
            // A missing or non-positive bind ability binds with mode 0 and skips the device check.
            bindVehicle(0, plugins.get(activity.getDevice().getPlugin()), activity.getDevice(), selectedCarId);
        } else {
            // Asks which devices already use this car with the same bind ability. If any are
            // found, the user chooses before binding.
            new AccountDeviceService(getContext(), new ResultCallback<AccountDeviceDataPage>() {
                @Override
                public void onSuccess(AccountDeviceDataPage accountDeviceDataPage) {
                    boolean hasDevice = accountDeviceDataPage != null && ((accountDeviceDataPage.getCardeviceserviceCardeviceList() != null &&
                            accountDeviceDataPage.getCardeviceserviceCardeviceList().size() > 0) ||
                            (accountDeviceDataPage.getOfflinedeviceserviceDeviceList() != null &&
                                    accountDeviceDataPage.getOfflinedeviceserviceDeviceList().size() > 0));
                    if (hasDevice) {
                        hideCircleProgress();
                        MessageDialog dialog = new MessageDialog(getContext());
                        // Replace binds with the device's bind ability. The left button still
                        // binds, but with mode 0. Both show progress again, because it was hidden
                        // before the dialog.
                        dialog.setMessage(getString(R.string.vehicle_selector_bind_replace));
                        dialog.setRightButton(getString(R.string.replace), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCircleProgress();
                                bindVehicle(activity.getDevice().getBindAblity(), plugins.get(activity.getDevice().getPlugin())
                                        , activity.getDevice(), selectedCarId);
                            }
                        });
                        dialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCircleProgress();
                                bindVehicle(0, plugins.get(activity.getDevice().getPlugin())
                                        , activity.getDevice(), selectedCarId);
                            }
                        });
                        dialog.show();
                    } else {
                        // No other device holds this bind type, so the bind goes ahead with the
                        // device's ability directly.
                        bindVehicle(activity.getDevice().getBindAblity(), plugins.get(activity.getDevice().getPlugin())
                            , activity.getDevice(), selectedCarId);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    hideCircleProgress();
                    activity.showToast(s);
                }
            }).requestDevicesByBindType(selectedCarId, activity.getDevice().getBindAblity());
        }
    }

    /**
     * Binds the device to the car through the plugin with the given mode. The caller has already
     * shown the circle progress, and this method hides it when the plugin answers.
     */
    private void  bindVehicle(int model, IPlatformPlugin plugin, PlatformDevice device, long accountCarId) {
        plugin.deviceBindVehicle(accountCarId, device, model, new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean success, String msg) throws Exception {
                hideCircleProgress();
                if (success) {
                    // On success, other screens are told to refresh, and a non-cancelable dialog
                    // makes the user acknowledge before the screen closes.
                    AppUtils.sendWaterfallRefresh(getContext());
                    MessageDialog dialog = new MessageDialog(getContext());
                    dialog.setTitle(getString(R.string.bind_success));
                    dialog.setMessage(getString(R.string.vehicle_selector_bind_success_info));
                    dialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.finish();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else
                    activity.showToast(msg);
            }
        });
    }

    /**
     * Feeds cars to the load-more base adapter; every data row uses the same layout and view type.
     */
    public class CarAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            return new CarViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_selector,
                    parent, false));
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder vh, int position) {
            ((CarViewHolder)vh).bind(position);
        }

        @Override
        public int getDataItemCount() {
            // Read live from the shared list, so every change to cars must be followed by an
            // adapter notification.
            return cars.size();
        }

        @Override
        public int getDataItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Adds a 10dp gap above the first row only.
     */
    public class CarSpacingDecoration extends RecyclerView.ItemDecoration {

        private int topOffset;

        public CarSpacingDecoration() {
            // Uses getActivity(), so it must be built while the fragment is attached, as it is in
            // onCreate.
            topOffset = (int) CommonUtils.dp2px(getActivity().getResources(), 10);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = parent.getChildPosition(view) == 0 ? topOffset : 0;
        }
    }
}

/*
 * Shows the user's account cars in a swipeable list with pull-to-refresh and load-more, and keeps
 * a local database copy of the cars in step with the server. Every load first calls
 * AppUtils.reportOfflinePlugins, and only when that succeeds does it ask AccountCarListService for
 * cars. Each returned car is then saved to the cache, and the cache id range between consecutive
 * cars is passed to deleteAccountcarsBetween. If reporting or the request fails while the list is
 * empty, cached cars are shown instead; if the list already has cars, only a toast appears. The
 * vehicles, lastVehicle and hasMore fields are shared by the loaders, the adapter and the unbind
 * path.
 */
package com.mibetro.midrive.app.ui.fragment;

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
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.car.AccountCarDeleteService;
import com.mibetro.midrive.app.car.AccountCarListService;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleDetailActivity;
import com.mibetro.midrive.app.ui.activity.vehicle.VehiclesActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.SwipeLayout;
import com.mibetro.midrive.base.ui.view.SwipeTouchHandler;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentVehicles extends RecyclerFragment {

    /**
     * Backing list for the adapter. The offline fallback replaces it with the cached list, so the
     * adapter and holders read this field each time instead of keeping their own reference.
     */
    private List<DBCarserviceAccountcar> vehicles = new ArrayList<>();

    private VehicleAdapter adapter;
    private SwipeTouchHandler swipeManager;

    /**
     * Last car appended by the most recent load. Its id is the lower bound of the next cache range
     * and the argument of the next load-more request. Full loads and refreshes reset it to null.
     */
    private DBCarserviceAccountcar lastVehicle;

    private VehiclesActivity activity;

    private DbService vehicleCache;
    private ImageDisplayer imageLoader;
    /**
     * True only when the latest page delivered 30 or more cars. unbindVehicle checks it before
     * showing the empty view.
     */
    private boolean hasMore;

    /**
     * Starts true so the first onResume loads. markNeedsRefresh sets it again so that a later
     * resume reloads.
     */
    private boolean needsRefresh = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a VehiclesActivity. Its error view, empty view and
        // toast methods are used by every load path.
        activity = (VehiclesActivity) getActivity();

        adapter = new VehicleAdapter();
        swipeManager = new SwipeTouchHandler();
        // The same handler is also called directly here to close or clear the open row.
        activity.runWhenResumed(swipeManager);
        vehicleCache = DbService.getInstance(getContext());
        imageLoader = ServiceProvider.getImageDisplayer(getContext());

        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new VehicleItemDecoration());
        setAdapter(adapter);
        disableMotionEventSplitting();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any row left swiped open is closed on every resume, before the optional reload.
        swipeManager.closeOpenLayout();
        if (needsRefresh) {
            // The flag is cleared before loading, so another resume does not start a second load
            // unless markNeedsRefresh runs in between.
            needsRefresh = false;
            loadVehicles();
        }
    }

    /**
     * Full load with the spinner shown. Load-more is switched off while the request runs and is
     * switched back on only if 30 or more cars arrive.
     */
    public void loadVehicles() {
        showCircleProgress();
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean success, String errorMsg) throws Exception {
                if (success) {
                    new AccountCarListService(getActivity(), new ResultCallback<List<DBCarserviceAccountcar>>() {
                        @Override
                        public void onSuccess(List<DBCarserviceAccountcar> result) {
                            hideCircleProgress();
                            // List and lastVehicle are reset so the first car's cache range starts
                            // at 0.
                            vehicles.clear();
                            lastVehicle = null;
                            if (null != result && result.size() > 0) {
                                // Cars are walked in the order returned. For ids 3, 7 and 8, the
                                // ranges passed are 0..2, 4..6 and 8..7.
                                for (DBCarserviceAccountcar car : result) {
                                    vehicles.add(car);
                                    // drop cached cars whose ids lie between the previous car and this one
                                    vehicleCache.deleteAccountcarsBetween(lastVehicle != null ? (lastVehicle.getId() + 1) : 0, car.getId() - 1);
                                    vehicleCache.saveAccountcar(car);
                                    lastVehicle = car;
                                }
                            }
                            if (vehicles.size() > 0) {
                                setVisibility(View.VISIBLE);
                                activity.hideErrorView();
                                hideFullScreenError();
                                // Thirty or more cars turn load-more on. Otherwise it stays off,
                                // as set at the top of loadVehicles.
                                if (result != null && result.size() >= 30) {
                                    setLoadMoreEnabled(true);
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty server result shows the activity's empty view, not the
                                // error page.
                                setVisibility(View.INVISIBLE);
                                activity.showEmptyView();
                                hideFullScreenError();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            hideCircleProgress();
                            // The cache is used only when nothing is on screen yet. With cars
                            // already listed, the list is kept and only the message is toasted.
                            if (vehicles.size() == 0) {
                                List<DBCarserviceAccountcar> cachedCars = vehicleCache.getAllAccountcars();
                                if (cachedCars != null && cachedCars.size() > 0) {
                                    // The field now points at the cached list. getDataItemCount
                                    // and bind read it through the field, so the notify below
                                    // shows the cached cars.
                                    vehicles = cachedCars;
                                    setVisibility(View.VISIBLE);
                                    activity.hideErrorView();
                                    hideFullScreenError();
                                    adapter.notifyDataSetChanged();
                                    setLoadMoreEnabled(false);
                                } else {
                                    setVisibility(View.INVISIBLE);
                                    activity.hideErrorView();
                                    // With no cached cars either, the full-screen error replaces
                                    // the list.
                                    showFullScreenError(0);
                                }

                            } else {
                                activity.showToast(msg);
                            }
                            hasMore = false;
                        }
                    }).requestAccountCars(null);
                } else {
                    // A failed offline-plugin report takes the same fallback as a failed car
                    // request, but toasts the report's own error message.
                    hideCircleProgress();
                    if (vehicles.size() == 0) {
                        List<DBCarserviceAccountcar> cachedCars = vehicleCache.getAllAccountcars();
                        if (cachedCars != null && cachedCars.size() > 0) {
                            vehicles = cachedCars;
                            setVisibility(View.VISIBLE);
                            activity.hideErrorView();
                            hideFullScreenError();
                            adapter.notifyDataSetChanged();
                            setLoadMoreEnabled(false);
                        } else {
                            setVisibility(View.INVISIBLE);
                            activity.hideErrorView();
                            showFullScreenError(0);
                        }

                    } else {
                        activity.showToast(errorMsg);
                    }
                    hasMore = false;
                }
            }
        });
    }

    @Override
    protected void onRefreshStarted() {
        super.onRefreshStarted();
        setLoadMoreEnabled(false);
        AppUtils.reportOfflinePlugins(getContext(), new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean success, String errorMsg) throws Exception {
                if (success) {
                    new AccountCarListService(getActivity(), new ResultCallback<List<DBCarserviceAccountcar>>() {
                        @Override
                        public void onSuccess(List<DBCarserviceAccountcar> result) {
                            // The list and error views are made visible before the result is
                            // checked. An empty result hides the list again below.
                            setVisibility(View.VISIBLE);
                            activity.hideErrorView();
                            hideFullScreenError();
                            setRefreshing(false);
                            vehicles.clear();
                            lastVehicle = null;
                            if (null != result && result.size() > 0) {
                                for (DBCarserviceAccountcar car : result) {
                                    vehicles.add(car);
                                    vehicleCache.deleteAccountcarsBetween(lastVehicle != null ? (lastVehicle.getId() + 1) : 0, car.getId() - 1);
                                    vehicleCache.saveAccountcar(car);
                                    lastVehicle = car;
                                }
                            }

                            if (vehicles.size() > 0) {
                                if (result != null && result.size() >= 30) {
                                    setLoadMoreEnabled(true);
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                setVisibility(View.INVISIBLE);
                                activity.showEmptyView();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            activity.showToast(msg);
                            setRefreshing(false);
                        }
                    }).requestAccountCars(null);
                } else {
                    activity.showToast(errorMsg);
                    setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void notifyLoadFinishedDelayed() {
        new AccountCarListService(getActivity(), new ResultCallback<List<DBCarserviceAccountcar>>() {
            @Override
            public void onSuccess(List<DBCarserviceAccountcar> result) {
                // Nothing is cleared here. Cache ranges continue from the last car of the previous
                // page, so the gap between pages is passed too.
                if (null != result && result.size() > 0) {
                    for (DBCarserviceAccountcar car : result) {
                        vehicles.add(car);
                        vehicleCache.deleteAccountcarsBetween(lastVehicle != null ? (lastVehicle.getId() + 1) : 0, car.getId() - 1);
                        vehicleCache.saveAccountcar(car);
                        lastVehicle = car;
                    }
                }
                // Unlike the full load, load-more is switched off explicitly when fewer than 30
                // cars arrive.
                if (result != null && result.size() >= 30) {
                    setLoadMoreEnabled(true);
                    hasMore = true;
                } else {
                    setLoadMoreEnabled(false);
                    hasMore = false;
                }
                notifyLoadFinished();
            }

            @Override
            public void onError(int errorCode, String msg) {
                notifyLoadError(msg);
            }
        }).requestAccountCars(lastVehicle.getId());
    }

    /**
     * Only sets the flag; the reload happens on the next onResume.
     */
    public void markNeedsRefresh() {
        needsRefresh = true;
    }

    /**
     * Unbinds the car at the given adapter position through AccountCarDeleteService. On success it
     * shows a toast, then updates the cache and the list.
     */
    public void unbindVehicle(final int position) {
        showCircleProgress();
        // The id is read before the request. On success the cache entry is deleted by this id, and
        // the row currently holding this id is removed.
        final long carId = vehicles.get(position).getId();
        new AccountCarDeleteService(getActivity(), new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideCircleProgress();
                activity.showToast(getString(R.string.debind_success));
                vehicleCache.deleteAccountcarByKey(carId);
                // The row is looked up again by id because a refresh or load-more can change the
                // list while the delete request runs. If the car is no longer listed, nothing is
                // removed from the list.
                int index = -1;
                for (int i = 0; i < vehicles.size(); i++) {
                    if (vehicles.get(i).getId() == carId) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    vehicles.remove(index);
                    adapter.notifyItemRemoved(index);
                }
                swipeManager.clearOpenLayout();
                // The empty view appears only when no cars remain and no further page is expected.
                // With hasMore true, an empty list stays so load-more can still fetch.
                if (vehicles.size() == 0 && !hasMore) {
                    setVisibility(View.INVISIBLE);
                    activity.showEmptyView();
                    hideFullScreenError();
                }
                AppUtils.sendWaterfallRefresh(getActivity());
            }

            @Override
            public void onError(int errorCode, String msg) {
                hideCircleProgress();
                activity.showToast(msg);
            }
        }).deleteAccountCar(carId);
    }

    /**
     * Row holder: a click on the content area opens the car's detail screen, and a click on the
     * action view unbinds the car.
     */
    class VehicleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeLayout swipeLayout;
        private ImageView icon;
        private TextView name;
        private View divider;
        private View content;
        private TextView action;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            icon = swipeLayout.findViewById(R.id.icon);
            name = swipeLayout.findViewById(R.id.name);
            divider = swipeLayout.findViewById(R.id.divider);
            content = swipeLayout.findViewById(R.id.content);
            action = swipeLayout.findViewById(R.id.action);
            content.setOnClickListener(this);
            action.setOnClickListener(this);
        }

        public void bind(int position) {
            // Registered on every bind, because a recycled holder can be reused for a different
            // car.
            swipeManager.attachSwipeLayout(swipeLayout);
            DBCarserviceAccountcar car = vehicles.get(position);
            if (!TextUtils.isEmpty(car.getLogoUrl())) {
                imageLoader.displayThumbnail(car.getLogoUrl(), icon);
            } else {
                // Cleared when there is no logo, so a recycled row does not keep the previous
                // car's image.
                icon.setImageDrawable(null);
            }
            name.setText(car.getCarName());
            // The first row has no divider. VehicleItemDecoration adds a top gap above that row
            // instead.
            if (position == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index, so clicks made after removals
            // still reach the right car.
            if (v.getId() == R.id.action) {
                unbindVehicle(getAdapterPosition());
            } else if (v.getId() == R.id.content) {
                Intent intent = new Intent(getActivity(), VehicleDetailActivity.class);
                intent.putExtra("carId", vehicles.get(getAdapterPosition()).getId());
                // Started from the activity rather than the fragment, so the result for request
                // code 1 goes to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 1);
            }
        }


    }


    /**
     * Supplies data rows to LoadMoreAdapter from the current vehicles field, using a single view
     * type.
     */
    public class VehicleAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            return new VehicleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false));
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((VehicleViewHolder) holder).bind(position);

        }

        @Override
        public int getDataItemCount() {
            return vehicles.size();
        }

        @Override
        public int getDataItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Adds a 10 dp gap above the first row only. The pixel size is computed once when the
     * decoration is built, which needs the fragment to be attached to an activity.
     */
    public class VehicleItemDecoration extends RecyclerView.ItemDecoration {

        private int offset;

        {
            offset = (int) CommonUtils.dp2px(getActivity().getResources(), 10);
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = parent.getChildPosition(view) == 0 ? offset : 0;
        }
    }
}

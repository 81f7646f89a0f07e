/*
 * Lists the series of the chosen brand, grouped under brand-type headers, and opens the trim step
 * through the host's showTrimList when a series is tapped. The host must call setSelection before
 * the view is built, because loadSeries reads brand.getId(). The success callback builds items as
 * headers, each followed by its series sorted by car name, and calls showList to set a new
 * SeriesAdapter. In items, a String entry is a header row and a VehicleSeries entry is a series
 * row.
 */
package com.mibetro.midrive.app.ui.fragment.carselect;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.car.VehicleSeriesService;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.app.ui.BaseAppActivity;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeriesSelectFragment extends BaseAppActivity {
    private CarSelectActivity activity;

    private RecyclerView recyclerView;
    private VehicleBrand brand;
    /**
     * Header Strings interleaved with VehicleSeries rows; the adapter chooses the row type only by
     * instanceof String.
     */
    private List<Object> items = new ArrayList<>();
    private boolean needsReload;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CarSelectActivity) getActivity();
    }

    public void setSelection(VehicleBrand brand, boolean needsReload) {
        this.brand = brand;
        this.needsReload = needsReload;
    }

    @Override public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setTitle(R.string.select_vehicle_series);
        View view = inflater.inflate(R.layout.list, container);
        initViews(view);
        // Cleared first because the callback only appends to items.
        if (needsReload) {
            items.clear();
            loadSeries();
        }
    }

    public void loadSeries() {
        showCircleProgress();
        VehicleSeriesService carSeriesService = new VehicleSeriesService(getActivity(), new ResultCallback<List<VehicleSeries>>() {
            @Override public void onSuccess(List<VehicleSeries> carSerieses) {
                hideCircleProgress();
                // An empty or null result shows error 1, unlike error 0 for a failed request.
                if (carSerieses != null && carSerieses.size() > 0) {
                    // Group series by brand type, each group sorted by car name
                    List<String> types = new ArrayList<>();

                    // Types keep the order in which they first appear in the response; unlike the
                    // brand list, the headers themselves are never sorted.
                    for (VehicleSeries series : carSerieses) {
                        String type = series.getBrandType();
                        if (!types.contains(type)) {
                            types.add(type);
                        }
                    }
                    List<Object> recordItems = new ArrayList<>();
                    for (String s : types) {
                        for (VehicleSeries series : carSerieses) {
                            if (s.equals(series.getBrandType())) {
                                recordItems.add(series);
                            }
                        }
                        items.add(s);
                        // This sort runs after the header is added and before the group is
                        // appended, so it reorders series only within one type. For example, X5
                        // and 3 Series under one type become "3 Series", X5.
                        Collections.sort(recordItems, new Comparator() {
                            @Override public int compare(Object o1, Object o2) {
                                VehicleSeries seriesOne = (VehicleSeries) o1;
                                VehicleSeries seriesTwo = (VehicleSeries) o2;
                                return seriesOne.getCarName().compareTo(seriesTwo.getCarName());
                            }
                        });
                        items.addAll(recordItems);
                        recordItems.clear();
                    }
                    showList();
                    // Cleared only after a non-empty result is shown, so an empty or failed
                    // response is requested again the next time the view is created.
                    needsReload = false;
                } else {
                    showFullScreenError(1);
                }

            }

            @Override public void onError(int code, String msg) {
                hideCircleProgress();
                showFullScreenError(0);
            }
        });
        carSeriesService.requestSeries(brand.getId());
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    public void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        showList();
    }

    /**
     * Does nothing until initViews has set recyclerView; each call replaces the adapter so that
     * new items are shown.
     */
    public void showList() {
        if (recyclerView == null || items == null) {
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new SeriesAdapter());
    }

    public class SeriesAdapter extends RecyclerView.Adapter {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_LABEL = 1;

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SeriesViewHolder seriesViewHolder = (SeriesViewHolder) holder;
            bindItem(seriesViewHolder, position);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSeriesViewHolder(parent, viewType);
        }

        public SeriesViewHolder createSeriesViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_LABEL) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_select_label, parent, false);
                return new SeriesViewHolder(v, viewType);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_series_select, parent, false);
                return new SeriesViewHolder(v, viewType);
            }
        }

        /**
         * Position 0 is always a header here. A series row hides its divider when a header follows
         * it or when it is the last row; for [Sedan, A, B, SUV, C], B and C hide their dividers
         * and A keeps it.
         */
        public void bindItem(SeriesViewHolder holder, int positon) {
            if (positon == 0) {
                holder.bindLabel((String) items.get(positon), View.VISIBLE);
            } else {
                if (getItemViewType(positon) == TYPE_LABEL) {
                    holder.bindLabel((String) items.get(positon), View.VISIBLE);
                } else if (getItemViewType(positon) == TYPE_ITEM && positon < getItemCount() - 1) {
                    // Hide the divider of the last series before a new label
                    if (getItemViewType(positon + 1) == TYPE_LABEL) {
                        holder.bindSeries((VehicleSeries) items.get(positon), View.INVISIBLE);
                        Logger.debug("Series pos =" + positon);
                    } else {
                        holder.bindSeries((VehicleSeries) items.get(positon), View.VISIBLE);
                    }
                } else if (positon == getItemCount() - 1) {
                    holder.bindSeries((VehicleSeries) items.get(positon), View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof String ? TYPE_LABEL : TYPE_ITEM;
        }

        @Override public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    public class SeriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView labelView;
        private TextView nameView;
        private View labelLine;
        private View itemLine;
        private VehicleSeries series;

        /**
         * Only series rows get the click listener, so tapping a header does nothing.
         */
        public SeriesViewHolder(View itemView, int viewType) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.label);
            nameView = (TextView) itemView.findViewById(R.id.text);
            labelLine = itemView.findViewById(R.id.label_line);
            itemLine = itemView.findViewById(R.id.item_line);
            switch (viewType) {
                case SeriesAdapter.TYPE_ITEM:
                    itemView.setOnClickListener(this);
                    break;
            }
        }

        /**
         * Every caller here passes VISIBLE, so the header line is always shown.
         */
        public void bindLabel(String label, int line) {
            labelView.setText(label);
            if (line == View.INVISIBLE) {
                labelLine.setVisibility(View.INVISIBLE);
            } else {
                labelLine.setVisibility(View.VISIBLE);
            }
        }

        public void bindSeries(VehicleSeries series, int line) {
            this.series = series;
            nameView.setText(series.getCarName());
            if (line == View.INVISIBLE) {
                itemLine.setVisibility(View.INVISIBLE);
            } else {
                itemLine.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // Checks the fragment's brand, not the row's series; series comes from the last
            // bindSeries on this holder.
            if (brand != null) {
                activity.showTrimList(brand, series, true);
            }
        }
    }
}

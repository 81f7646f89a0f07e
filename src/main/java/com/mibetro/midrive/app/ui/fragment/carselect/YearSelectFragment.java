/*
 * Shows the model years for the chosen series and displacement, and ends the selection chain by
 * passing brand, series, displacement and year to the host's returnSelection. The host must call
 * setSelection before the view is built, because loadYears reads series.getId() and
 * displacementName. The skip button, or a null response, returns the selection without a year. The
 * response's value string is parsed into years, sorted, and shown through a new YearAdapter.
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
import com.mibetro.midrive.app.car.VehicleYearService;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.app.model.VehicleYear;
import com.mibetro.midrive.app.ui.BaseAppActivity;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YearSelectFragment extends BaseAppActivity {
    private CarSelectActivity activity;

    private RecyclerView recyclerView;
    private VehicleBrand brand;
    private VehicleSeries series;
    private String displacementName;
    private List<String> years = new ArrayList<>();
    private boolean needsReload;
    private String displacementId;
    /**
     * Id of the year record from the response, sent with the chosen year.
     */
    private String yearId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CarSelectActivity) getActivity();

    }

    public void setSelection(VehicleBrand brand, VehicleSeries series, String displacementId, String displacementName, boolean needsReload) {
        this.brand = brand;
        this.series = series;
        this.displacementName = displacementName;
        this.needsReload = needsReload;
        this.displacementId = displacementId;

    }

    @Override public void onDestroy() {
        super.onDestroy();

    }

    @Override public void onDestroyView() {
        super.onDestroyView();

    }

    @Override public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setTitle(R.string.select_vehicle_year);
        // Skip button that returns the displacement already chosen, with no year.
        activity.setNextButton(getString(R.string.jump), new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.returnSelection(brand, series, displacementId, displacementName, null, null);
            }
        });
        View view = inflater.inflate(R.layout.list, container);
        initViews(view);
        // Cleared first because the callback only appends to years.
        if (needsReload) {
            years.clear();
            loadYears();
        }
    }


    public void loadYears() {
        showCircleProgress();
        VehicleYearService carYearService = new VehicleYearService(getActivity(), new ResultCallback<VehicleYear>() {
            @Override public void onSuccess(VehicleYear carYearBean) {
                hideCircleProgress();
                // A null result ends the selection with no year rather than showing an error.
                if (carYearBean == null) {
                    activity.returnSelection(brand, series, displacementId, displacementName, null, null);
                    return;
                }
                yearId = carYearBean.getId();

                // The values come as a JSON-like array string, e.g. ["2015","2016"]
                String[] strings = carYearBean.getYears().substring(1, carYearBean.getYears().length() - 1).replace("\"", "").split(",");
                for (String string : strings) {
                    years.add(string);
                }
                // Plain string order, which matches numeric order for years of equal length, for
                // example "2015" before "2016".
                Collections.sort(years, new Comparator() {
                    @Override public int compare(Object object1, Object object2) {
                        String year1 = (String) object1;
                        String year2 = (String) object2;
                        return year1.compareTo(year2);
                    }
                });
                showList();
                needsReload = false;

            }


            @Override public void onError(int code, String msg) {
                hideCircleProgress();
                showFullScreenError(0);
            }
        });
        // The request uses the displacement name, not displacementId.
        carYearService.requestYear(series.getId(), displacementName);
    }


    public void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        showList();
    }

    public void showList() {
        if (recyclerView == null || years == null) {
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new YearAdapter());
    }

    public class YearAdapter extends RecyclerView.Adapter {
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            YearViewHolder yearViewHolder = (YearViewHolder) holder;
            bindItem(yearViewHolder, position);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createYearViewHolder(parent, viewType);
        }

        public YearViewHolder createYearViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_displacement_year, parent, false);
            return new YearViewHolder(v);
        }

        public void bindItem(YearViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override public int getItemCount() {
            return years.size();
        }
    }

    public class YearViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        private String year;
        private View itemLine;
        private View labelLine;

        public YearViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            itemLine = itemView.findViewById(R.id.item_line);
            labelLine = itemView.findViewById(R.id.label_line);
            itemView.setOnClickListener(this);
        }

        /**
         * The first row shows the top label line and no divider; every other row shows the divider
         * and no label line.
         */
        public void bind(int position) {
            labelLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            itemLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            year = years.get(position);
            textView.setText(year);

        }

        @Override public void onClick(View v) {
            // The years list cannot be empty while a bound row exists, so this passes the row's
            // year and the shared yearId to the host.
            if (years.size() != 0) {
                Logger.debug("mCarBrand" + brand + "mCarSeries" + series + "mDisplacement" + displacementName + "mYear" + year);
                activity.returnSelection(brand, series, displacementId, displacementName, yearId, year);
            }
        }
    }

}

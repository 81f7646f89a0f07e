/*
 * Shows the engine displacements available for the chosen series, and opens the year step through
 * the host's showYearList when one is tapped. The host must call setSelection before the view is
 * built, because loadDisplacements reads series.getId(). A "jump" button in the host, or a null
 * response, ends the selection early by calling returnSelection with only the brand and series.
 * The callback parses the response's value string into displacements, sorts it, and rebuilds the
 * adapter through showList.
 */
package com.mibetro.midrive.app.ui.fragment.carselect;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.car.VehicleDisplacementService;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleDisplacement;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.app.ui.BaseAppActivity;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DisplacementSelectFragment extends BaseAppActivity {
    private CarSelectActivity activity;

    private RecyclerView recyclerView;
    private VehicleBrand brand;
    private VehicleSeries series;
    private List<String> displacements = new ArrayList<>();
    private boolean needsReload;
    /**
     * Id of the displacement record from the response; it is passed with the chosen value to the
     * year step.
     */
    private String displacementId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CarSelectActivity) getActivity();
        Log.i("DisplacementSelect", "onCreate");
    }

    public void setSelection(VehicleBrand brand, VehicleSeries series, boolean needsReload) {
        this.brand = brand;
        this.series = series;
        this.needsReload = needsReload;
    }

    @Override public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setTitle(R.string.select_vehicle_displacement);
        // Skip button that returns the selection without displacement or year; onDestroyView
        // removes it again.
        activity.setNextButton(getString(R.string.jump), new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.returnSelection(brand, series, null, null, null, null);
            }
        });
        View view = inflater.inflate(R.layout.list, container);
        Log.i("DisplacementSelect", "createView");
        initViews(view);
        // Cleared first because the callback only appends to displacements.
        if (needsReload) {
            displacements.clear();
            loadDisplacements();
        }
    }

    public void loadDisplacements() {
        showCircleProgress();
        VehicleDisplacementService carDisplacementService = new VehicleDisplacementService(getActivity(), new ResultCallback<VehicleDisplacement>() {
            @Override public void onSuccess(VehicleDisplacement carDisplacement) {
                hideCircleProgress();
                // A null result is not treated as an error: the selection finishes with just the
                // brand and series.
                if (carDisplacement == null) {
                    activity.returnSelection(brand, series, null, null, null, null);
                    return;
                }
                displacementId = carDisplacement.getId();

                // The values come as a JSON-like array string, e.g. ["1.6","2.0"]
                String[] strings = carDisplacement.getPaiLiangs().substring(1, carDisplacement.getPaiLiangs().length() - 1).replace("\"", "").split(",");
                for (String string : strings) {
                    displacements.add(string);
                }
                // A plain string comparison, so "1.6" sorts before "2.0" but "10" would sort
                // before "9".
                Collections.sort(displacements, new Comparator() {
                    @Override public int compare(Object object1, Object object2) {
                        String displacement1 = (String) object1;
                        String displacement2 = (String) object2;
                        return displacement1.compareTo(displacement2);
                    }
                });
                showList();
                // Cleared only on success, so an error leaves a reload pending for the next
                // createView.
                needsReload = false;

            }

            @Override public void onError(int code, String msg) {
                hideCircleProgress();
                Log.i("yyy","error"+code+"msg"+msg+"mCarSeries"+series);
                showFullScreenError(0);
            }
        });
        carDisplacementService.requestDisplacement(series.getId());
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the skip button added in createView, so it does not stay on the host after this view
     * is gone.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        activity.hideNextButton();
    }

    public void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        showList();
    }

    public void showList() {
        if (recyclerView == null || displacements == null) {
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new DisplacementAdapter());
    }

    public class DisplacementAdapter extends RecyclerView.Adapter {
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DisplacementViewHolder displacementViewHolder = (DisplacementViewHolder) holder;
            bindItem(displacementViewHolder, position);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDisplacementViewHolder(parent, viewType);
        }

        public DisplacementViewHolder createDisplacementViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_displacement_year, parent, false);
            return new DisplacementViewHolder(v);
        }

        public void bindItem(DisplacementViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override public int getItemCount() {
            return displacements.size();
        }
    }

    public class DisplacementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private String displacement;
        private View itemLine;
        private View labelLine;

        public DisplacementViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.text);
            itemLine = itemView.findViewById(R.id.item_line);
            labelLine = itemView.findViewById(R.id.label_line);
            itemView.setOnClickListener(this);
        }

        /**
         * Only the first row shows the top label line and hides its own divider; every other row
         * shows the divider and hides the label line.
         */
        public void bind(int position) {
            itemLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            labelLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            displacement = displacements.get(position);
            nameView.setText(displacement);
        }

        @Override
        public void onClick(View view) {
            // Skips the empty value produced when the response holds "[]".
            if (displacement.length() != 0) {
                activity.showYearList(brand, series, displacementId, displacement, true);
            }
        }
    }

}

/*
 * Collects a new car for the account on a fixed five-row list and sends it through
 * AccountCarAddService. The head row shows the chosen brand. Tapping the series row opens
 * CarSelectActivity, whose result fills the brand, series, engine and year fields. The plate,
 * mileage and buy-time rows open dialogs that write straight into the activity's fields. After
 * each edit, notifyItemChanged on that row makes bindItem redraw it from those fields, and
 * updateCompleteButton runs. The complete button calls submitVehicle, which posts the car and on
 * success finishes with RESULT_OK and the new car id in the "id" extra.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.car.AccountCarAddService;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.DateDialog;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.ui.view.LicenseInputDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddVehicleActivity extends BaseActivity {

    /**
     * Request code for CarSelectActivity; onActivityResult only acts on results that carry this
     * code together with RESULT_OK.
     */
    public static final int REQUEST_SELECT_SERIES = 1;

    /**
     * Row positions double as row types: bindItem and onClick switch on the adapter position, so
     * these values must follow the list order, and ITEM_COUNT must stay one past the last row.
     */
    public static final int ITEM_HEAD = 0;
    public static final int ITEM_SERIES = 1;
    public static final int ITEM_PLATE = 2;
    public static final int ITEM_MILEAGE = 3;
    public static final int ITEM_BUY_TIME = 4;
    public static final int ITEM_COUNT = 5;

    private RecyclerView recyclerView;
    private ImageDisplayer imageLoader;
    private VehicleBrand vehicleBrand;
    private VehicleSeries vehicleSeries;
    /**
     * Ids returned by CarSelectActivity; either may be null or empty, which lowers the level that
     * submitVehicle submits.
     */
    private String engineId;
    private String displacement;
    private String yearId;
    private String year;
    private String plate;
    /**
     * -1 marks mileage as not entered. bindItem shows the empty text for any negative value, and
     * submitVehicle passes -1 on if the user never set it. Entered values are stored times 1000,
     * so a typed 120 becomes 120000.
     */
    private Long mileage = -1l;
    /**
     * Null until a date is picked; then holds the epoch milliseconds built in onDateSelected.
     */
    private Long buyTime;
    private View completeButton;
    private VehicleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        setTitle(R.string.usercenter_device_add_car);
        imageLoader = ServiceProvider.getImageDisplayer(this);
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new VehicleAdapter();
        recyclerView.setAdapter(adapter);

        completeButton = findViewById(R.id.complete_button);
        // Stays disabled until both a brand and a series are chosen. updateCompleteButton re-evaluates it
        // after every edit.
        completeButton.setEnabled(false);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVehicle();
            }
        });
    }

    public void submitVehicle() {

        UserTokenStore.getInstance(this).getUserToken();
        // The complete button is only enabled when both are set, but this guard still stops the
        // calls below from dereferencing a null brand or series.
        if (vehicleSeries == null || vehicleBrand == null) {
            return;
        }

        showLoading();

        // the most specific selection decides which id is sent: series (2), displacement (3) or model year (4)
        String itemId;
        int itemType;
        // Example: engineId "e1" with an empty yearId gives itemId "e1" and itemType 3. A year id
        // is only used when an engine id is also present.
        if (TextUtils.isEmpty(engineId)) {
            itemId = vehicleSeries.getId();
            itemType = 2;
        } else if (TextUtils.isEmpty(yearId)) {
            itemId = engineId;
            itemType = 3;
        } else {
            itemId = yearId;
            itemType = 4;
        }

        // Both callbacks hide the loading dialog opened above. Only success closes the screen; an
        // error shows the message and keeps the entered values so the user can submit again.
        AccountCarAddService carAddService = new AccountCarAddService(AddVehicleActivity.this, new ResultCallback<Long>() {
            @Override
            public void onSuccess(Long carId) {
                hideLoadingDialog();
                showToast(getString(R.string.vehicle_add_success));
                Intent intent = new Intent();
                // VehiclesActivity and VehicleSelectorActivity refresh their lists only when this
                // screen ends with RESULT_OK.
                intent.putExtra("id", carId);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        });
        // The brand and series display texts are built from the current fields at this moment.
        // Mileage and buyTime go out as -1 and null when they were never entered.
        carAddService.addAccountCar(vehicleSeries.getVehicle(), vehicleBrand.getBrand(), itemType, itemId, buildBrandText(), buildSeriesText(), vehicleBrand.getLogoUrl(), displacement, year, plate, mileage, buyTime);
    }

    /**
     * Builds the label from the car name, then two spaces and the displacement, then two spaces,
     * the year and the car_type string, skipping empty parts. With displacement "1.6T" and no year
     * it yields "<car name>  1.6T".
     */
    private String buildSeriesText() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(vehicleSeries.getCarName());
        if (!TextUtils.isEmpty(displacement)) {
            stringBuilder
                    .append("  ");
            stringBuilder.append(displacement);
        }
        if (!TextUtils.isEmpty(year)) {
            stringBuilder
                    .append("  ");
            stringBuilder.append(year);
            stringBuilder.append(getString(R.string.car_type));
        }
        return stringBuilder.toString();
    }

    private String buildBrandText() {
        // the series brand is stored as "<prefix>-<brand name>"
        String brandName = vehicleSeries.getBrand().trim().split("-")[1];
        String series = vehicleSeries.getCarName();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(brandName);
        // The series name follows after one space, so the head row reads as brand plus series.
        if (!TextUtils.isEmpty(series)) {
            stringBuilder
                    .append(" ");
            stringBuilder.append(series);
        }
        return stringBuilder.toString();
    }

    /**
     * Only brand and series decide the state; plate, mileage and buy time are optional and never
     * disable the button.
     */
    public void updateCompleteButton() {
        if (vehicleBrand == null || vehicleSeries == null) {
            completeButton.setEnabled(false);
            return;
        }
        completeButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_SERIES && resultCode == RESULT_OK) {
            // Extras missing from the result come back null. Null engine and year ids make
            // submitVehicle fall back to the series id.
            vehicleBrand = data.getParcelableExtra("vehicleBrand");
            vehicleSeries = data.getParcelableExtra("veHicleSeries");
            engineId = data.getStringExtra("paiLiangId");
            displacement = data.getStringExtra("displacement");
            yearId = data.getStringExtra("yearId");
            year = data.getStringExtra("year");
            completeButton.setEnabled(true);
            // Only the head and series rows read these fields, so only they are redrawn.
            adapter.notifyItemChanged(ITEM_HEAD);
            adapter.notifyItemChanged(ITEM_SERIES);
            updateCompleteButton();
        }
    }

    /**
     * Fixed five-row adapter with no data list of its own; every row reads its state from the
     * enclosing activity's fields.
     */
    public class VehicleAdapter extends RecyclerView.Adapter<VehicleHolder> {
        @Override
        public VehicleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VehicleHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return ITEM_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 uses the head layout and every other row shares the edit layout. Holders
            // for rows 1 to 4 can therefore be recycled into each other, so bindItem must reset
            // each view it uses for every row.
            if (position == ITEM_HEAD) {
                return 0;
            }
            return 1;
        }

        public VehicleHolder createHolder(ViewGroup viewGroup, int type) {
            if (type == 0) {
                return new VehicleHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_vehicle_head, viewGroup, false));
            }
            return new VehicleHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_vehicle_edit, viewGroup, false));
        }

        public void bindHolder(VehicleHolder holder, int position) {
            holder.bindItem(position);
        }
    }

    /**
     * Handles taps on the whole row. The row is identified by its adapter position, not by any
     * stored data.
     */
    class VehicleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;
        private TextView nameView;
        private TextView subNameView;
        private TextView valueView;
        private View dividerView;

        public VehicleHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            subNameView = (TextView) itemView.findViewById(R.id.name_sub);
            valueView = (TextView) itemView.findViewById(R.id.value);
            dividerView = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        /**
         * type is the adapter position. Each edit case sets subName and divider visibility
         * explicitly, because a recycled holder still carries the previous row's settings.
         */
        private void bindItem(int type) {
            switch (type) {
                case ITEM_HEAD:
                    // Before a brand is chosen, the head row keeps the layout's default icon and
                    // text.
                    if (vehicleBrand != null) {
                        if (!TextUtils.isEmpty(vehicleBrand.getLogoUrl())) {
                            imageLoader.displayThumbnail(vehicleBrand.getLogoUrl(), iconView);
                        }
                        nameView.setText(buildBrandText());
                    }
                    dividerView.setVisibility(View.GONE);
                    break;
                case ITEM_SERIES:
                    nameView.setText(R.string.vehicle_series);
                    subNameView.setVisibility(View.VISIBLE);
                    if (vehicleSeries != null) {
                        valueView.setText(buildSeriesText());
                    } else {
                        valueView.setText(R.string.edit_empty);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case ITEM_PLATE:
                    nameView.setText(R.string.vehicle_plate);
                    subNameView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(plate)) {
                        valueView.setText(plate);
                    } else {
                        valueView.setText(R.string.edit_empty);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case ITEM_MILEAGE:
                    nameView.setText(R.string.vehicle_mile);
                    subNameView.setVisibility(View.GONE);
                    if (mileage != null && mileage >= 0) {
                        // Integer division drops the remainder: a stored 120500 would show
                        // "120km". Values entered through the dialog are always whole thousands.
                        valueView.setText(mileage / 1000 + "km");
                    } else {
                        valueView.setText(R.string.edit_empty);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case ITEM_BUY_TIME:
                    nameView.setText(R.string.vehicle_buy_time);
                    subNameView.setVisibility(View.GONE);
                    if (buyTime != null) {
                        // Formats the epoch milliseconds with the pattern from the
                        // urgent_video_year_format resource, in the device's default locale.
                        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.urgent_video_year_format));
                        valueView.setText(format.format(new Date(buyTime)));
                    } else {
                        valueView.setText(R.string.edit_empty);
                    }
                    dividerView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Taps on the head row match no case and are ignored, as are taps on a row whose
            // position is no longer known (NO_POSITION, -1).
            int position = getAdapterPosition();
            switch (position) {
                case ITEM_SERIES:
                    Intent intent = new Intent(AddVehicleActivity.this, CarSelectActivity.class);
                    startActivityForResult(intent, REQUEST_SELECT_SERIES);
                    break;
                case ITEM_PLATE:
                    LicenseInputDialog dialog = new LicenseInputDialog(AddVehicleActivity.this);
                    dialog.setLicenseInputListener(new LicenseInputDialog.LicenseInputListener() {
                        @Override
                        public void onLicenseInput(String licenseInfo) {
                            // Stored as entered; an empty string leaves the row showing the empty
                            // text.
                            plate = licenseInfo;
                            adapter.notifyItemChanged(ITEM_PLATE);
                            updateCompleteButton();
                        }
                    });
                    dialog.show();
                    break;
                case ITEM_MILEAGE:
                    InputDialog inputDialog = new InputDialog(AddVehicleActivity.this);
                    inputDialog.setTitle(getString(R.string.vehicle_mile));
                    inputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Digits only, one to six of them, so at most 999999 is accepted before
                    // scaling.
                    inputDialog.setMaxLength(6);
                    inputDialog.setMinLength(1);
                    inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                        @Override
                        public void onInputConfirmed(String inputValue) {
                            // If parsing fails the value stays -1, which the check below rejects,
                            // so the previous mileage is kept.
                            int value = -1;
                            try {
                                value = Integer.parseInt(inputValue);
                            } catch (Exception ignore) {
                            }
                            if (value >= 0) {
                                // The long literal makes the multiplication long: 999999 becomes
                                // 999999000.
                                mileage = value * 1000l;
                                adapter.notifyItemChanged(ITEM_MILEAGE);
                                updateCompleteButton();
                            }
                        }
                    });
                    inputDialog.show();
                    break;
                case ITEM_BUY_TIME:
                    DateDialog dateDialog = new DateDialog(AddVehicleActivity.this);
                    // The picker opens on the current day.
                    dateDialog.setDate(System.currentTimeMillis());
                    dateDialog.setListener(new DateDialog.OnDateSelectedListener() {
                        @Override
                        public void onDateSelected(int year, int month, int dayOfMonth) {
                            Calendar calendar = Calendar.getInstance();
                            // Resetting to the epoch first fixes the time-of-day and millisecond
                            // fields, which set() leaves alone, so the same date always gives the
                            // same timestamp. The code treats the dialog's month as 1-based, while
                            // Calendar's month is 0-based, so month 3 becomes index 2.
                            calendar.setTimeInMillis(0);
                            calendar.set(year, month - 1, dayOfMonth);
                            buyTime = calendar.getTimeInMillis();
                            adapter.notifyItemChanged(ITEM_BUY_TIME);
                            updateCompleteButton();
                        }
                    });
                    dateDialog.show();
                    break;
            }
        }
    }
}

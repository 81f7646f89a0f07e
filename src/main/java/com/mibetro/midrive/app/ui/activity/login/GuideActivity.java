/*
 * Collects a new user's vehicle details on a four-row list and submits them as the account's car.
 * Each row's click opens a picker (car selection activity, plate dialog, mileage dialog or date
 * dialog). The chosen value lands in an activity field, the row is rebound from that field through
 * notifyItemChanged, and refreshCompleteButton re-evaluates the button. The complete button is
 * enabled only once a brand and a series are held. Pressing it sends everything through
 * AccountCarAddService, and on success the stored token is marked with guide status 1 before the
 * main screen opens.
 */
package com.mibetro.midrive.app.ui.activity.login;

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
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.DateDialog;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.ui.view.LicenseInputDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 新用户车辆状态引导页
 */
public class GuideActivity extends BaseActivity {
    /**
     * Row positions in the adapter; bindItem and the click handler switch on them, so each
     * constant's value is also its place in the list.
     */
    public static final int ITEM_CAR = 0;
    public static final int ITEM_PLATE = 1;
    public static final int ITEM_MILEAGE = 2;
    public static final int ITEM_BUY_TIME = 3;

    /**
     * Row count that getItemCount reports; it must match the number of row constants above.
     */
    public static final int ITEM_COUNT = 4;

    /**
     * Request code matched in onActivityResult for the result coming back from CarSelectActivity.
     */
    public static final int CAR_SELECT_REQUEST = 0x01;

    private RecyclerView recyclerView;
    private GuideAdapter adapter;

    //车辆信息
    private String modelId;
    /**
     * Together with modelId above, decides the level and id sent in submitVehicle; an empty value
     * drops the request to a coarser level.
     */
    private String yearId;
    private VehicleBrand vehicleBrand;
    private VehicleSeries vehicleSeries;
    private String displacement;
    private String year;
    /**
     * -1 marks mileage as not entered; bindItem shows the empty text for null or any negative
     * value, and an entered value is stored as the typed number times 1000.
     */
    private Long mileage = -1L;
    private String plate;
    /**
     * Null until a date is chosen, then epoch milliseconds built from the dialog's year, month and
     * day.
     */
    private Long buyTime;

    /**
     * Disabled in initViews and kept in step with the chosen car by refreshCompleteButton.
     */
    private View completeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        hideTitleBar();
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GuideAdapter();
        recyclerView.setAdapter(adapter);

        completeButton = findViewById(R.id.complete_button);
        completeButton.setEnabled(false);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVehicle();
            }
        });
    }

    /**
     * Joins the car name with displacement and year, each added only when non-empty and preceded
     * by two spaces, with the car_type string after the year. For name A, displacement B and year
     * C it gives "A  B  C" followed by that string; with only a name it is just the name. Requires
     * vehicleSeries to be set.
     */
    private String buildSeriesDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(vehicleSeries.getCarName());
        if (!TextUtils.isEmpty(displacement)) {
            builder.append("  ");
            builder.append(displacement);
        }
        if (!TextUtils.isEmpty(year)) {
            builder.append("  ");
            builder.append(year);
            builder.append(getString(R.string.car_type));
        }
        return builder.toString();
    }

    /**
     * Takes the trimmed brand text's second hyphen-separated piece, then adds a space and the car
     * name when that is non-empty. The brand text must contain a hyphen, since the code reads
     * index 1 of the split.
     */
    private String buildBrandTitle() {
        String b = vehicleSeries.getBrand().trim().split("-")[1];
        String s = vehicleSeries.getCarName();

        StringBuilder builder = new StringBuilder();
        builder.append(b);
        if (!TextUtils.isEmpty(s)) {
            builder.append(" ");
            builder.append(s);
        }
        return builder.toString();
    }

    public void submitVehicle() {
        final UserToken token = UserTokenStore.getInstance(this).getUserToken();
        // Nothing is sent until a car has been chosen, the same condition under which
        // refreshCompleteButton enables the button.
        if (vehicleSeries == null || vehicleBrand == null) {
            return;
        }
        showLoading();
        int level;
        String id;
        // Sends the most specific id known: level 2 with the series id when there is no model id,
        // level 3 with the model id when there is no year id, otherwise level 4 with the year id.
        // For example, a model id with an empty year id sends level 3 and the model id.
        if (TextUtils.isEmpty(modelId)) {
            level = 2;
            id = vehicleSeries.getId();
        } else if (TextUtils.isEmpty(yearId)) {
            level = 3;
            id = modelId;
        } else {
            level = 4;
            id = yearId;
        }
        new AccountCarAddService(GuideActivity.this, new ResultCallback<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                hideLoadingDialog();
                // The token read before the request is updated and saved, so LoginActivity later
                // sees guide status 1 and goes straight to MainActivity.
                token.setGuideStatus((short) 1);
                UserTokenStore.getInstance(GuideActivity.this).saveUserToken(token);
                openMain();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoadingDialog();
                showToast(errorMessage);
            }
        }).addAccountCar(vehicleSeries.getVehicle(), vehicleBrand.getBrand(),
                level, id, buildBrandTitle(), buildSeriesDescription(), vehicleBrand.getLogoUrl(),
                displacement, year, plate, mileage, buyTime);
    }

    /**
     * Passes the login-flow activity class names to sendFinishActivityBroadcast before
     * MainActivity is opened.
     */
    public void openMain() {
        sendFinishActivityBroadcast(GuideActivity.this, true, LoginActivity.class.getName(), BindPhoneActivity.class.getName(),
        		QuickLoginActivity.class.getName());
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the guide from the back stack, so leaving MainActivity does not return
        // here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled selection, leaves the previous choice untouched.
        if (requestCode == CAR_SELECT_REQUEST && resultCode == RESULT_OK) {
            // A missing parcelable or string extra yields null for that field; a null brand or
            // series leaves the button disabled after refreshCompleteButton below.
            vehicleBrand = data.getParcelableExtra("vehicleBrand");
            vehicleSeries = data.getParcelableExtra("veHicleSeries");
            modelId = data.getStringExtra("paiLiangId");
            displacement = data.getStringExtra("displacement");
            yearId = data.getStringExtra("yearId");
            year = data.getStringExtra("year");
            completeButton.setEnabled(true);
            // Only the car row shows these fields, so only position 0, ITEM_CAR, is rebound.
            adapter.notifyItemChanged(0);
            refreshCompleteButton();
        }
    }

    /**
     * Called after every edit; only brand and series count, so plate, mileage and purchase date
     * are optional for submitting.
     */
    public void refreshCompleteButton() {
        if (vehicleBrand != null && vehicleSeries != null) {
            completeButton.setEnabled(true);
        } else {
            completeButton.setEnabled(false);
        }
    }

    /**
     * One view type with a fixed four rows; every row's content is read from the activity's fields
     * at bind time.
     */
    public class GuideAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // createHolder always builds a VehicleEditHolder, so the cast holds.
            bindHolder((VehicleEditHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return ITEM_COUNT;
        }

        public VehicleEditHolder createHolder(ViewGroup parent, int viewType) {
            VehicleEditHolder holder = new VehicleEditHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vehicle_edit, parent, false));
            return holder;
        }

        public void bindHolder(VehicleEditHolder holder, int position) {
            holder.bindItem(position);
        }

    }

    /**
     * Row view for item_vehicle_edit; the holder is its own click listener and dispatches on its
     * current adapter position.
     */
    class VehicleEditHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;
        private TextView subNameView;
        private TextView valueView;
        private View dividerView;

        public VehicleEditHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            subNameView = (TextView) itemView.findViewById(R.id.name_sub);
            valueView = (TextView) itemView.findViewById(R.id.value);
            dividerView = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        /**
         * Holders are recycled between rows, so each case sets the sub-name and divider visibility
         * explicitly; the sub-name shows and the divider hides only on the car row.
         */
        private void bindItem(int position) {
            switch (position) {
                case ITEM_CAR:
                    nameView.setText(R.string.vehicle_series);
                    subNameView.setVisibility(View.VISIBLE);
                    if (vehicleSeries != null) {
                        // Puts the second hyphen-separated piece of vehicleBrand's brand text in
                        // front of the series description.
                        String b = vehicleBrand.getBrand().trim().split("-")[1];
                        valueView.setText(b + "  " + buildSeriesDescription());
                    } else {
                        valueView.setText(R.string.edit_empty);
                    }
                    dividerView.setVisibility(View.GONE);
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
                    // A stored 123000 shows as "123km"; integer division drops any remainder.
                    if (mileage != null && mileage >= 0) {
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
                        // The pattern comes from a string resource and is applied in the default
                        // locale.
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
            // getAdapterPosition returns -1 while the row has no bound position; no case matches
            // then and the click is ignored.
            switch (getAdapterPosition()) {
                case ITEM_CAR:
                    Intent intent = new Intent(GuideActivity.this, CarSelectActivity.class);
                    // The outcome arrives in onActivityResult under CAR_SELECT_REQUEST.
                    startActivityForResult(intent, CAR_SELECT_REQUEST);
                    break;
                case ITEM_PLATE:
                    LicenseInputDialog dialog = new LicenseInputDialog(GuideActivity.this);
                    dialog.setLicenseInputListener(new LicenseInputDialog.LicenseInputListener() {
                        @Override
                        public void onLicenseInput(String s) {
                            plate = s;
                            adapter.notifyItemChanged(ITEM_PLATE);
                            refreshCompleteButton();
                        }
                    });
                    dialog.show();
                    break;
                case ITEM_MILEAGE:
                    InputDialog inputDialog = new InputDialog(GuideActivity.this);
                    inputDialog.setTitle(getString(R.string.vehicle_mile));
                    inputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // At most six digits, so the parsed value stays well inside int range before
                    // it is widened to long.
                    inputDialog.setMaxLength(6);
                    inputDialog.setMinLength(1);
                    inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                        @Override
                        public void onInputConfirmed(String s) {
                            // The -1 survives a failed parse, and the check below then ignores the
                            // input instead of storing it. Typing "250" stores 250000.
                            int i = -1;
                            try {
                                i = Integer.parseInt(s);
                            } catch (Exception e) {
                            }
                            if (i >= 0) {
                                mileage = i * 1000L;
                                adapter.notifyItemChanged(ITEM_MILEAGE);
                                refreshCompleteButton();
                            }
                        }
                    });
                    inputDialog.show();
                    break;
                case ITEM_BUY_TIME:
                    DateDialog dateDialog = new DateDialog(GuideActivity.this);
                    // The dialog opens on the current date.
                    long b = System.currentTimeMillis();
                    dateDialog.setDate(b);
                    dateDialog.setListener(new DateDialog.OnDateSelectedListener() {
                        @Override
                        public void onDateSelected(int year, int month, int day) {
                            Calendar calendar = Calendar.getInstance();
                            // Starting from epoch zero means the fields not set below (hour,
                            // minute, second, millisecond) come from that instant rather than the
                            // current time, so the same chosen date always gives the same value.
                            calendar.setTimeInMillis(0);
                            // the dialog's month is 1-based, Calendar's is 0-based
                            calendar.set(year, month - 1, day);
                            buyTime = calendar.getTimeInMillis();
                            adapter.notifyItemChanged(ITEM_BUY_TIME);
                            refreshCompleteButton();
                        }
                    });
                    dateDialog.show();
                    break;
            }
        }
    }
}

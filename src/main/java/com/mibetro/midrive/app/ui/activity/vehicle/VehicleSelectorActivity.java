/*
 * Hosts FragmentVehicleSelector and keeps the device and a hide-back flag across recreation. The
 * complete button forwards to the fragment's confirmSelection. The toolbar icon and the
 * empty-state button both start AddVehicleActivity. showEmptyView and showContentView switch the
 * complete and info views between the empty and content states.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.FragmentVehicleSelector;
import com.mibetro.midrive.base.service.PlatformDevice;

/**
 * Chooses an account car for the device passed in EXTRA_DEVICE. The list fragment reads that
 * device through getDevice.
 */
public class VehicleSelectorActivity extends BaseActivity {

    public static final String EXTRA_DEVICE = "device";
    /**
     * When set, the return button is hidden. The flag is saved so a recreated screen keeps it.
     */
    public static final String EXTRA_HIDE_BACK = "hide_back";
    public static final int REQUEST_ADD_VEHICLE = 0;
    private PlatformDevice device;
    private boolean hideBack;
    private View completeView;
    private View infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            device = savedInstanceState.getParcelable(EXTRA_DEVICE);
            // Saved values take precedence over the intent, so a recreated screen keeps its
            // original device and back-button choice.
            hideBack = savedInstanceState.getBoolean(EXTRA_HIDE_BACK);
        } else {
            device = getIntent().getParcelableExtra(EXTRA_DEVICE);
            hideBack = getIntent().getBooleanExtra(EXTRA_HIDE_BACK, false);
        }
        setContentView(R.layout.activity_vehicle_selector);
        setTitle(R.string.vehicle_selector_title);

        if (hideBack) {
            hideReturnButton();
        }
        
        setMoreButton(R.drawable.ic_home_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addVehicle();
            }
        });

        completeView = findViewById(R.id.complete);
        infoView = findViewById(R.id.info);
        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on each tap; if no fragment is attached, the tap is ignored.
                FragmentVehicleSelector fragmentVehicleSelector = (FragmentVehicleSelector) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
                if (fragmentVehicleSelector != null) {
                    fragmentVehicleSelector.confirmSelection();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_DEVICE, device);
        outState.putBoolean(EXTRA_HIDE_BACK, hideBack);
    }

    public PlatformDevice getDevice() {
        return device;
    }

    /**
     * Opens AddVehicleActivity. When it returns RESULT_OK, onActivityResult calls requestRefresh
     * on the list fragment.
     */
    public void addVehicle() {
        Intent intent = new Intent(this, AddVehicleActivity.class);
        startActivityForResult(intent, REQUEST_ADD_VEHICLE);
    }

    /**
     * Besides showing the empty state, this hides both the complete button and the info view;
     * showContentView is the only method here that shows them again.
     */
    public void showEmptyView() {
        completeView.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        showErrorDetails(getResources().getDrawable(R.mipmap.ic_vehicles_empty), getString(R.string.vehicle_empty),
                null, getResources().getString(R.string.usercenter_device_add_car),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addVehicle();
                    }
                });
    }

    public void showContentView() {
        completeView.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled adds and other request codes leave the list unchanged.
        if (requestCode == REQUEST_ADD_VEHICLE
                && resultCode == RESULT_OK) {
            FragmentVehicleSelector fragmentVehicleSelector = (FragmentVehicleSelector) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
            if (fragmentVehicleSelector != null) {
                fragmentVehicleSelector.requestRefresh();
            }
        }
    }
}

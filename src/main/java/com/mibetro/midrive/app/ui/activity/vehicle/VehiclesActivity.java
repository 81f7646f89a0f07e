/*
 * Hosts FragmentVehicles for the account's cars and opens AddVehicleActivity to add one. When an
 * add or an edit returns RESULT_OK, the fragment is marked to refresh.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.FragmentVehicles;

/**
 * Screen for the account's cars. Adding from the toolbar icon and from the empty-state button both
 * go through addVehicle.
 */
public class VehiclesActivity extends BaseActivity {

    public static final int REQUEST_ADD_VEHICLE = 0;
    /**
     * Handled in onActivityResult the same way as an add; no method of this class starts a request
     * with this code.
     */
    public static final int REQUEST_EDIT_VEHICLE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_vehicles);
        setTitle(R.string.my_car);
        setMoreButton(R.drawable.ic_home_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addVehicle();
            }
        });
    }

    public void addVehicle() {
        // AddVehicleActivity returns RESULT_OK, with the new car id, only after
        // AccountCarAddService reports success.
        Intent intent = new Intent(this, AddVehicleActivity.class);
        startActivityForResult(intent, REQUEST_ADD_VEHICLE);
    }

    public void showEmptyView() {
        showErrorDetails(getResources().getDrawable(R.mipmap.ic_vehicles_empty), getString(R.string.vehicle_empty),
                null,
                getResources().getString(R.string.usercenter_device_add_car),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addVehicle();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add or edit calls markNeedsRefresh on the list fragment. Cancelled results
        // do nothing.
        if ((requestCode == REQUEST_EDIT_VEHICLE
                || requestCode == REQUEST_ADD_VEHICLE)
                && resultCode == RESULT_OK) {
            // If no fragment is attached, the result is dropped.
            FragmentVehicles fragmentVehicles = (FragmentVehicles) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
            if (fragmentVehicles != null) {
                fragmentVehicles.markNeedsRefresh();
            }
        }
    }
}

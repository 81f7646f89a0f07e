/*
 * Hosts FragmentVehicleBindDevice for binding devices to one account car. Its public methods
 * expose the car, the list of used ability codes and the complete button's state. When the screen
 * is recreated, the car id and the ability list come from saved state; otherwise they come from
 * the launching intent. In both cases the car is reloaded from DbService by id. The complete
 * button starts disabled and, when tapped, asks the fragment to confirm its selection. The toolbar
 * and empty-state buttons open PluginSelecterActivity.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.PluginSelecterActivity;
import com.mibetro.midrive.app.ui.fragment.FragmentVehicleBindDevice;

import java.util.ArrayList;

public class VehicleBindDeviceActivity extends BaseActivity {

    private static final int REQUEST_PLUGIN_SELECT = 0;
    /**
     * Both keys serve for the launching intent and for saved state, so onCreate reads the same
     * names from either source.
     */
    public static final String EXTRA_CAR_ID = "carId";
    public static final String EXTRA_USED_ABILITY = "usedAblity";
    private DBCarserviceAccountcar boundCar;
    private DbService carManager;
    private ArrayList<Integer> usedAbilities;
    private View completeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        carManager = DbService.getInstance(this);
        if (savedInstanceState != null) {
            // A missing id reads as 0 and is passed to getAccountcar as it is.
            boundCar = carManager.getAccountcar(savedInstanceState.getLong(EXTRA_CAR_ID, 0));
            usedAbilities = savedInstanceState.getIntegerArrayList(EXTRA_USED_ABILITY);
        } else {
            boundCar = carManager.getAccountcar(getIntent().getLongExtra(EXTRA_CAR_ID, 0));
            usedAbilities = getIntent().getIntegerArrayListExtra(EXTRA_USED_ABILITY);
        }
        setContentView(R.layout.activity_vehicle_bind_device);
        setTitle(R.string.vehicle_bind_device);
        setMoreButton(R.drawable.ic_home_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPlugin();
            }
        });

        completeButton = findViewById(R.id.complete);
        // Stays disabled until setCompleteEnabled turns it on.
        completeButton.setEnabled(false);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is looked up on each tap; if none is attached, the tap does
                // nothing.
                FragmentVehicleBindDevice fragmentVehicleBindDevice = (FragmentVehicleBindDevice) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
                if (fragmentVehicleBindDevice != null) {
                    fragmentVehicleBindDevice.confirmSelection();
                }
            }
        });
    }

    public void setCompleteEnabled(Boolean enabled) {
        completeButton.setEnabled(enabled);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are saved. A restore without them gives id 0 and a null ability
        // list, the same as an intent that lacks the extras.
        if (boundCar != null) {
            outState.putLong(EXTRA_CAR_ID, boundCar.getId());
        }
        if (usedAbilities != null) {
            outState.putIntegerArrayList(EXTRA_USED_ABILITY, usedAbilities);
        }
    }

    /**
     * Scans the ability codes in order; a null list answers false. Each element is unboxed for the
     * comparison.
     */
    public boolean hasAbility(int ability) {
        if (usedAbilities != null) {
            for (Integer usedAbility : usedAbilities) {
                if (usedAbility == ability) {
                    return true;
                }
            }
        }
        return false;
    }

    public DBCarserviceAccountcar getBoundCar() {
        return boundCar;
    }

    /**
     * Opens the plugin picker. On RESULT_OK, onActivityResult calls requestRefresh on the list
     * fragment.
     */
    public void selectPlugin() {
        Intent intent = new Intent(this, PluginSelecterActivity.class);
        startActivityForResult(intent, REQUEST_PLUGIN_SELECT);
    }

    /**
     * Hides the complete button and shows the empty state, whose action opens the plugin picker.
     * showListView only brings the button back.
     */
    public void showEmptyView() {
        completeButton.setVisibility(View.GONE);
        showErrorDetails(getResources().getDrawable(R.mipmap.ic_devices_empty), getString(R.string.vehicle_bind_device_empty),
                null, getResources().getString(R.string.add_device),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPlugin();
                    }
                });
    }

    public void showListView() {
        completeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes leave the list unchanged.
        if (requestCode == REQUEST_PLUGIN_SELECT && resultCode == RESULT_OK) {
            FragmentVehicleBindDevice fragmentVehicleBindDevice = (FragmentVehicleBindDevice) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
            if (fragmentVehicleBindDevice != null) {
                fragmentVehicleBindDevice.requestRefresh();
            }
        }
    }
}

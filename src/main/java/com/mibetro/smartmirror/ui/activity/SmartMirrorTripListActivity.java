/*
 * Hosts a TripListFragment for one device and trip, and tells the caller which trip is current or
 * that a trip was deleted. The ids come from saved state or the launching intent and are passed to
 * the fragment as arguments. The title-bar buttons switch the fragment in and out of edit mode.
 * The public show, update and finish methods adjust the bar and set the result for whoever calls
 * them.
 */
package com.mibetro.smartmirror.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.fragment.TripListFragment;

public class SmartMirrorTripListActivity extends BaseActivity implements View.OnClickListener, TripListFragment.TripListListener {
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String TRIP_ID_KEY = "tripId";
    private TripListFragment tripListFragment;
    private String deviceId;
    private String tripId;
    private View deleteView;
    /**
     * RESULT_TRIP_CHANGED carries the new id in the tripId extra; RESULT_TRIP_DELETED carries no
     * data.
     */
    public static final int RESULT_TRIP_CHANGED = 1;
    public static final int RESULT_TRIP_DELETED = 2;
    /**
     * Set by updateTripId and read in onBackPressed, which clears it once the result is set.
     */
    private boolean tripChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ids are read before super.onCreate; saved state wins over the intent, so a recreated
        // activity keeps a trip id set by updateTripId.
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString(DEVICE_ID_KEY);
            tripId = savedInstanceState.getString(TRIP_ID_KEY);
        } else {
            deviceId = getIntent().getStringExtra(DEVICE_ID_KEY);
            tripId = getIntent().getStringExtra(TRIP_ID_KEY);
        }

        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.sm_trip_list));
        setContentView(R.layout.activity_sm_trip_list);
        deleteView = findViewById(R.id.trip_delete);
        deleteView.setOnClickListener(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // After recreation the fragment manager restores the fragment, so it is looked up first
        // and only needs its listener again; a new one is added with the ids only when none
        // exists.
        tripListFragment = (TripListFragment) fragmentManager.findFragmentById(R.id.trip_content);
        if (tripListFragment == null) {
            tripListFragment = new TripListFragment();
            Bundle data = new Bundle();
            data.putString(DEVICE_ID_KEY, deviceId);
            data.putString(TRIP_ID_KEY, tripId);
            tripListFragment.setArguments(data);
            tripListFragment.setListener(this);
            transaction.add(R.id.trip_content, tripListFragment);
        } else {
            tripListFragment.setListener(this);
        }
        // Committed in both branches; with a restored fragment the transaction is empty.
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DEVICE_ID_KEY, deviceId);
        outState.putString(TRIP_ID_KEY, tripId);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the two title-bar buttons, which includes the delete view, deletes the
        // selection.
        if (v.getId() == R.id.title_bar_more) {
            tripListFragment.enterEditMode();
        } else if (v.getId() == R.id.title_bar_next) {
            tripListFragment.exitEditMode();
        } else {
            tripListFragment.deleteSelected();
        }
    }

    public void showEditMode() {
        hideMoreButton();
        setNextButton(getString(R.string.complete), this);
        deleteView.setVisibility(View.VISIBLE);
    }

    public void showNormalMode() {
        hideNextButton();
        setMoreButton(R.drawable.ic_home_edit, this);
        deleteView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The changed id is returned only through back navigation; the flag is cleared after the
        // result is set.
        if (tripChanged) {
            Intent intent = new Intent();
            intent.putExtra(TRIP_ID_KEY, tripId);
            setResult(RESULT_TRIP_CHANGED, intent);
            tripChanged = false;
        }
        super.onBackPressed();
    }

    public void finishWithDeleted() {
        setResult(RESULT_TRIP_DELETED);
        finish();
    }

    public void updateTripId(String tripId) {
        tripChanged = true;
        this.tripId = tripId;
    }

    public void finishWithTrip(String tripId) {
        // The result is set only when the chosen trip differs from the current one; a null tripId
        // makes equals throw NullPointerException.
        if (!tripId.equals(this.tripId)) {
            Intent intent = new Intent();
            intent.putExtra(TRIP_ID_KEY, tripId);
            setResult(RESULT_TRIP_CHANGED, intent);
        }
        finish();
    }

    @Override
    public void onLoadFinished() {
        // The edit button is offered only while hasTrips() returns true.
        if (tripListFragment.hasTrips())
            setMoreButton(R.drawable.ic_home_edit, this);
        else
            hideMoreButton();
    }
}

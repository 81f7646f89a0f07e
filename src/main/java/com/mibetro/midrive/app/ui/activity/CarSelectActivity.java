/*
 * Hosts a four-step vehicle picker of brand, series, displacement and year, showing one fragment
 * at a time in base_content. Each show method first gives the next fragment the choices made so
 * far through setSelection, then replaces the container and pushes the step onto the back stack,
 * so Back returns to the previous step. The brand list is the root and is never stacked.
 * returnSelection hands all six chosen values back to the caller as RESULT_OK extras and closes
 * the picker.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.carselect.BrandSelectFragment;
import com.mibetro.midrive.app.ui.fragment.carselect.DisplacementSelectFragment;
import com.mibetro.midrive.app.ui.fragment.carselect.SeriesSelectFragment;
import com.mibetro.midrive.app.ui.fragment.carselect.YearSelectFragment;

public class CarSelectActivity extends BaseActivity {

    private BrandSelectFragment brandFragment;
    private SeriesSelectFragment seriesFragment;
    private DisplacementSelectFragment trimFragment;
    private YearSelectFragment yearFragment;

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // New fragment instances are made on every creation, so no selection carries over from an
        // earlier instance.
        brandFragment = new BrandSelectFragment();
        seriesFragment = new SeriesSelectFragment();
        trimFragment = new DisplacementSelectFragment();
        yearFragment = new YearSelectFragment();
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // After recreation the restored back stack is popped entirely, so the flow restarts at
            // the brand list with the new fragments instead of restored steps that hold no
            // selection.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        showBrandList();
    }

    public void showBrandList() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The brand list is told to reload each time it is shown.
        brandFragment.setNeedsReload(true);
        transaction.replace(R.id.base_content, brandFragment);
        transaction.commit();
    }

    public void showSeriesList(VehicleBrand brand, boolean needsReload) {
        // The selection is set before the transaction is committed, so the fragment has it by the
        // time it is attached.
        seriesFragment.setSelection(brand, needsReload);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.base_content, seriesFragment);
        // Stacked so Back returns to the brand list; the same holds for the later steps.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void showTrimList(VehicleBrand brand, VehicleSeries series, boolean needsReload) {
        trimFragment.setSelection(brand, series, needsReload);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.base_content, trimFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void showYearList(VehicleBrand brand, VehicleSeries series, String displacementId, String displacement, boolean needsReload) {
        yearFragment.setSelection(brand, series, displacementId, displacement, needsReload);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.base_content, yearFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callers read the results by these exact key strings, including their odd spellings; brand
     * and series must be Parcelable or Serializable to go into the intent.
     */
    public void returnSelection(VehicleBrand brand, VehicleSeries series, String displacementId, String displacement, String yearId, String year) {
        Intent intent = new Intent();
        intent.putExtra("vehicleBrand", brand);
        intent.putExtra("veHicleSeries", series);
        intent.putExtra("paiLiangId", displacementId);
        intent.putExtra("displacement", displacement);
        intent.putExtra("yearId", yearId);
        intent.putExtra("year", year);
        setResult(RESULT_OK, intent);
        finish();
    }
}

/*
 * Shows the device settings list and chooses a menu adapter and matching presenter by platform.
 * Four named platform strings use HisiMenuAdapter with SettingPresenterImpl; every other platform
 * uses SettingsAdapter with AdvancedSettingPresenter. Activity results are forwarded to whichever
 * presenter was chosen.
 */
package com.mibetro.dashcam.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.adapter.HisiMenuAdapter;
import com.mibetro.dashcam.ui.adapter.SettingsAdapter;
import com.mibetro.dashcam.ui.presenter.ActivityResultPresenter;
import com.mibetro.dashcam.ui.presenter.impl.AdvancedSettingPresenter;
import com.mibetro.dashcam.ui.presenter.impl.SettingPresenterImpl;

public class DeviceSettingActivity extends BaseDeviceActivity {
    /**
     * Only one of these two adapters is created, depending on the platform; the other stays null.
     */
    private SettingsAdapter menuAdapter;
    private HisiMenuAdapter hisiAdapter;

    /**
     * Created in initList during onCreate, so onResume and onActivityResult rely on onCreate
     * having run first.
     */
    private ActivityResultPresenter presenter;

    public RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_setting);
        setTitle(getString(R.string.dc_setting));
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The presenter receives every result unfiltered and decides from requestCode and
        // resultCode what to do.
        presenter.handleResult(requestCode, resultCode, intent);
    }

    private void initList() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // A platform string not in this list, including null, falls to the else branch.
        if ("MAIHisiDashCam".equals(getPlatform())
                || "MAIHisiMirrorDashCam".equals(getPlatform())
                || "MAIHisiDashCam2".equals(getPlatform())
                || "MAIStreamMediaDashCam".equals(getPlatform())) {
            hisiAdapter = new HisiMenuAdapter(DeviceSettingActivity.this);
            presenter = new SettingPresenterImpl(DeviceSettingActivity.this, hisiAdapter);
            recyclerView.setAdapter(hisiAdapter);
        } else {
            menuAdapter = new SettingsAdapter(DeviceSettingActivity.this);
            presenter = new AdvancedSettingPresenter(this, menuAdapter);
            recyclerView.setAdapter(menuAdapter);
        }
    }
}

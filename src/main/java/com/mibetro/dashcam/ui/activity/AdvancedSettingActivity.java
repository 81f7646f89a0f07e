/*
 * Lets the user edit a device's advanced menu, which arrives as JSON in one of two forms and goes
 * back to the caller as JSON on a back press. onCreate reads the Wi-Fi value and both JSON strings
 * and parses them with fastjson. setupList then picks an adapter and presenter for whichever menu
 * parsed, trying the HisiMenu form first. Results of screens opened from the list are forwarded to
 * the presenter in onActivityResult. The edited objects are written to the saved state and to the
 * result, so edits survive recreation and reach the caller.
 */
package com.mibetro.dashcam.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.ui.adapter.HisiMenuAdapter;
import com.mibetro.dashcam.ui.adapter.SettingsAdapter;
import com.mibetro.dashcam.ui.presenter.ActivityResultPresenter;
import com.mibetro.dashcam.ui.presenter.impl.AdvancedSettingPresenter;
import com.mibetro.dashcam.ui.presenter.impl.SettingPresenterImpl;

public class AdvancedSettingActivity extends BaseDeviceActivity {

    public RecyclerView recyclerView;

    public static final String WIFI_EXTRA = "wifi";
    public static final String MENU_EXTRA = "menu";
    public static final String HISI_MENU_EXTRA = "hisi_menu";

    private String wifi;
    private String hisiMenuJson;
    private String menuJson;
    private HisiMenu hisiMenu;
    private MenuSettings menuSettings;
    private HisiMenuAdapter hisiAdapter;
    private SettingsAdapter menuAdapter;
    private ActivityResultPresenter presenter;
    private Intent resultIntent = new Intent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_setting);
        setTitle(getString(R.string.dc_advanced_setting_title));

        // Saved state wins over the intent, so a recreated screen keeps the menu as last edited
        // instead of the one first passed in.
        if (savedInstanceState != null) {
            wifi = savedInstanceState.getString(WIFI_EXTRA);
            hisiMenuJson = savedInstanceState.getString(HISI_MENU_EXTRA);
            menuJson = savedInstanceState.getString(MENU_EXTRA);
        } else {
            wifi = getIntent().getStringExtra(WIFI_EXTRA);
            hisiMenuJson = getIntent().getStringExtra(HISI_MENU_EXTRA);
            menuJson = getIntent().getStringExtra(MENU_EXTRA);
        }
        // With no menu of either kind, no list or presenter is set up, so the screen stays empty
        // and onActivityResult ignores results.
        if (TextUtils.isEmpty(menuJson) && TextUtils.isEmpty(hisiMenuJson)) {
            return;
        }
        hisiMenu= JSON.parseObject(hisiMenuJson, HisiMenu.class);
        menuSettings= JSON.parseObject(menuJson, MenuSettings.class);
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WIFI_EXTRA, wifi);
        // Serializes the live objects so edits made through the adapters survive recreation; the
        // raw JSON is kept when parsing gave nothing.
        outState.putString(HISI_MENU_EXTRA, hisiMenu != null ? JSON.toJSONString(hisiMenu) : hisiMenuJson);
        outState.putString(MENU_EXTRA, menuSettings != null ? JSON.toJSONString(menuSettings) : menuJson);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (presenter != null) {
            presenter.handleResult(requestCode, resultCode, data);
        }
    }

    private void setupList() {
        recyclerView = (RecyclerView) findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // The HisiMenu form takes precedence when both were passed; the other menu is then parsed
        // but not shown.
        if (hisiMenu != null) {
            hisiAdapter = new HisiMenuAdapter(this);
            presenter = new SettingPresenterImpl(this, hisiAdapter);
            recyclerView.setAdapter(hisiAdapter);
            hisiAdapter.setMenus(hisiMenu, null, wifi);
        }else if(menuSettings != null){
            menuAdapter = new SettingsAdapter(this);
            presenter = new AdvancedSettingPresenter(this, menuAdapter);
            recyclerView.setAdapter(menuAdapter);
            menuAdapter.setSettings(menuSettings, wifi);
        }
    }

    public String getWifi() {
        return wifi;
    }

    public HisiMenu getHisiMenu() {
        return hisiMenu;
    }

    public MenuSettings getMenuSettings() {
        return menuSettings;
    }

    @Override
    public void onBackPressed() {
        // Both menu kinds go back under MENU_EXTRA, so the caller tells them apart by what it
        // sent. setResult must run before super, which finishes the activity. With no menu,
        // RESULT_OK is returned with no extra.
        if(hisiMenu != null) {
            resultIntent.putExtra(MENU_EXTRA, JSON.toJSONString(hisiMenu));
        }else if(menuSettings != null){
            resultIntent.putExtra(MENU_EXTRA, JSON.toJSONString(menuSettings));
        }
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }
}

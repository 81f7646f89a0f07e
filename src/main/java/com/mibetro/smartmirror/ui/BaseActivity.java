/*
 * Base activity that keeps a device id and plugin name across re-creation, filling them from the
 * saved bundle or the launching intent and writing them back in onSaveInstanceState. The device
 * getters look up details for that id in DeviceCacheManager on each call. getPlugin fills in a
 * missing plugin from MediaHelper and caches it, and createIntent forwards both values as extras
 * so the next activity starts with the same device.
 */
package com.mibetro.smartmirror.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.util.MediaHelper;

public class BaseActivity extends BaseProjectActivity {

    public static final String EXTRA_DEVICE_ID = "baseDeviceId";
    public static final String EXTRA_PLUGIN = "basePlugin";

    private String deviceId;
    private String plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation the saved bundle takes precedence over the launching intent; on first
        // creation the intent extras supply both values, and either is null if the extra is
        // absent.
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
            plugin = savedInstanceState.getString(EXTRA_PLUGIN);

        } else {
            deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
            plugin = getIntent().getStringExtra(EXTRA_PLUGIN);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the plugin field as it stands, including a value filled in lazily by getPlugin.
        outState.putString(EXTRA_DEVICE_ID, deviceId);
        outState.putString(EXTRA_PLUGIN, plugin);
    }

    public String getCurrentDeviceId() {
        return deviceId;
    }

    public Long getDeviceChannel() {
        // Each of these three getters does a fresh cache lookup and returns null when
        // DeviceCacheManager has no detail for deviceId.
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(this).getDeviceDetail(deviceId);
        return deviceDetail != null ? deviceDetail.getChannel() : null;
    }

    public Integer getDeviceModule() {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(this).getDeviceDetail(deviceId);
        return deviceDetail != null ? deviceDetail.getModule() : null;
    }

    public Integer getDeviceType() {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(this).getDeviceDetail(deviceId);
        return deviceDetail != null ? deviceDetail.getType() : null;
    }

    public String getPlugin() {
        // When plugin is null or empty it is looked up through MediaHelper and kept, so later
        // calls skip the lookup; if no match is found, the empty value is returned unchanged.
        if(TextUtils.isEmpty(plugin) && MediaHelper.findPluginForDevice(this,deviceId)!=null) {
            this.plugin = MediaHelper.findPluginForDevice(this, deviceId).getPlugin();
        }
        return plugin;
    }

    public Intent createIntent(Class cls) {
        Intent intent = new Intent(BaseActivity.this, cls);
        intent.putExtra(BaseActivity.EXTRA_DEVICE_ID, BaseActivity.this.getCurrentDeviceId());
        // Goes through getPlugin so the lazily resolved plugin, rather than a possibly empty
        // field, is forwarded.
        intent.putExtra(BaseActivity.EXTRA_PLUGIN, getPlugin());
        return intent;
    }

}

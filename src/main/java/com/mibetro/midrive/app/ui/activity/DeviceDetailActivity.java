/*
 * Shows the details of one platform device passed as the "device" extra, and puts a delete button
 * in the title bar. The detail body is a fragment supplied by the plugin that the device names,
 * looked up in the application's plugin map. Deleting asks for confirmation and then calls the
 * plugin; on success it requests a waterfall refresh, sends a local device-deleted broadcast and
 * closes, and on failure it shows the plugin's error message.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.Map;

public class DeviceDetailActivity extends BaseActivity {
    private static final String TAG = DeviceDetailActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_device);
        // Plugins are keyed by the name that each device returns from getPlugin.
        Map<String, IPlatformPlugin> plugins = BaseApplication.fromContext(this).getPlatformPlugins();
        final PlatformDevice device = getIntent().getParcelableExtra("device");
        // Without a device the screen can't work, so creation stops with an exception after
        // logging.
        if (device == null) {
            Logger.log(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }
        final IPlatformPlugin plugin = plugins.get(device.getPlugin());
        // Added only on first creation, because after recreation the fragment manager restores the
        // fragment it already holds, and adding it again would stack a second copy.
        if (savedInstanceState == null && plugin.getDeviceDetailFragment(device) != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.base_content, plugin.getDeviceDetailFragment(device));
            transaction.commit();
        }
        setMoreButton(R.drawable.ic_home_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dialog = new MessageDialog(DeviceDetailActivity.this);
                dialog.setMessage(getString(R.string.device_delete_confirm));
                dialog.setLeftButton(getString(R.string.cancel), null);
                dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDevice(plugin, device);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including when returning from other screens.
        CommonUtils.unbindProcessFromNetwork(this);
    }

    /**
     * The loading dialog stays up until the plugin answers, and it is hidden on both success and
     * failure.
     */
    private void deleteDevice(IPlatformPlugin plugin, PlatformDevice device) {
        showLoading();
        plugin.deleteDevice(device, new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean success, String errorMsg) throws Exception {
                hideLoadingDialog();
                if (success) {
                    AppUtils.sendWaterfallRefresh(DeviceDetailActivity.this);
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(DeviceDetailActivity.this);
                    Intent intent = new Intent();
                    intent.setAction("com.mibetro.midrive.app.delete.device");
                    // sendBroadcastSync runs the registered receivers before it returns, so they
                    // have handled the deletion before this screen finishes.
                    manager.sendBroadcastSync(intent);
                    finish();
                } else {
                    showToast(errorMsg);
                }
            }
        });
    }
}

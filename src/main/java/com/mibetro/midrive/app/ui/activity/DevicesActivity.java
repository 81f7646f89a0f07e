/*
 * Shows the user's bound devices through the FragmentDevices list in this layout and keeps that
 * list current. Both a local "delete device" broadcast and a successful return from the add-device
 * flow call resetFirstLoad on the fragment. The title-bar add button and the empty view's button
 * start the same PluginSelecterActivity request. The receiver is registered in onCreate and
 * unregistered in onDestroy on the same LocalBroadcastManager, so those two steps must stay
 * paired.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.FragmentDevices;

/**
 * 绑定设备列表
 */
public class DevicesActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult; the list is refreshed only when a result with this
     * code comes back OK.
     */
    private static final int REQUEST_ADD_DEVICE = 0;

    private LocalBroadcastManager broadcastManager;

    /**
     * 监听设备删除事件
     */
    private BroadcastReceiver deleteDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must equal the one added to the filter in onCreate, or deletions never
            // reach this branch.
            String action = intent.getAction();
            if ("com.mibetro.midrive.app.delete.device".equals(action)) {
                FragmentDevices fragmentDevices = (FragmentDevices) getSupportFragmentManager()
                        .findFragmentById(R.id.list_fragment);
                // findFragmentById returns null if the layout holds no fragment with that id; the
                // refresh is then skipped.
                if (fragmentDevices != null) {
                    fragmentDevices.resetFirstLoad();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_devices);
        setTitle(R.string.my_device);
        setMoreButton(R.drawable.ic_home_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddDevice();
            }
        });
        //注册本地删除设备广播接收
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mibetro.midrive.app.delete.device");
        broadcastManager.registerReceiver(deleteDeviceReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the manager stored in onCreate; without this the receiver would outlive the
        // activity.
        broadcastManager.unregisterReceiver(deleteDeviceReceiver);
    }

    public void startAddDevice() {
        Intent intent = new Intent(DevicesActivity.this, PluginSelecterActivity.class);
        startActivityForResult(intent, REQUEST_ADD_DEVICE);
    }

    /**
     * Empty-state screen whose button starts the same add-device request as the title bar's add
     * button.
     */
    public void showEmptyView() {
        showErrorDetails(getResources().getDrawable(R.mipmap.ic_devices_empty), getString(R.string.device_empty), null, getResources().getString(R.string.add_device), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddDevice();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add, or any other request code, leaves the list as it is.
        if (requestCode == REQUEST_ADD_DEVICE && resultCode == RESULT_OK) {
            FragmentDevices fragmentDevices = (FragmentDevices) getSupportFragmentManager()
                    .findFragmentById(R.id.list_fragment);
            if (fragmentDevices != null) {
                fragmentDevices.resetFirstLoad();
            }
        }
    }
}

/*
 * Lets the user open the SD status screen or format the dashcam's SD card from a settings list. A
 * confirmed format sends a storage request. If the device accepts, the handler polls a value
 * lookup every two seconds until it reads READY or ERROR, and a ten-second timeout message ends
 * the wait as a failure. The loading dialog and keep-screen-on flag stay set from the start of
 * formatting until success, failure or timeout clears them.
 */
package com.mibetro.dashcam.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.network.api.StorageStatusRequest;
import com.mibetro.dashcam.network.api.ValueLookupRequest;
import com.mibetro.dashcam.ui.adapter.SettingAdapter;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;

public class DeviceSDCardActivity extends BaseDeviceActivity {
    /**
     * Handler message ids matched against msg.what in onHandleMessage, so they must stay distinct
     * from each other.
     */
    private static final int formatPollMessage = 1;
    private static final int formatTimeoutMessage = 2;

    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    /**
     * Set when polling starts and cleared only by the timeout, so lookup replies arriving after
     * the timeout stop rescheduling polls.
     */
    private boolean formatPolling;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_sdcard);
        setTitle(getString(R.string.dc_sd));
        initList();
    }

    private void initList() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        adapter = new SettingAdapter(new SettingAdapter.SettingClickListener() {
            @Override
            public void onSdStatusClick() {
                Intent intent = createDeviceIntent(DeviceSDStatusActivity.class);
                startActivity(intent);
            }

            @Override
            public void onSdFormatClick() {
                // Formatting starts only from the right button; cancel has no listener and leaves
                // the card untouched.
                final MessageDialog dialog = new MessageDialog(DeviceSDCardActivity.this);
                dialog.setMessage(getString(R.string.dc_sd_format_msg));
                dialog.setLeftButton(getString(R.string.cancel), null);
                dialog.setRightButton(getString(R.string.dc_format), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        formatSdCard();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void formatSdCard() {
        showLoadingDialog(getString(R.string.dc_sd_formating));
        // Keeps the screen awake during the wait; the READY branch and showFormatFailed each turn
        // it off again.
        recyclerView.setKeepScreenOn(true);
        new StorageStatusRequest(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    formatPolling = true;
                    // First poll at 2 s and failure at 10 s, so with quick replies polls run near
                    // 2, 4, 6 and 8 s before the timeout fires.
                    handler.sendEmptyMessageDelayed(formatPollMessage, 2000);
                    handler.sendEmptyMessageDelayed(formatTimeoutMessage, 10000);
                } else {
                    showFormatFailed();
                }
            }

            @Override
            public void onError(int code, String msg) {
                showFormatFailed();
            }
        }).sendRequest();
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);

        if (msg.what == formatPollMessage) {
            new ValueLookupRequest(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // READY cancels the pending timeout so it cannot report failure after the
                    // success toast.
                    if ("READY".equals(s)) {
                        handler.removeMessages(formatTimeoutMessage);
                        hideLoadingDialog();
                        recyclerView.setKeepScreenOn(false);
                        showToast(getString(R.string.dc_sd_format_success));
                    } else if ("ERROR".equals(s)) {
                        handler.removeMessages(formatTimeoutMessage);
                        showFormatFailed();
                    } else if (formatPolling) {
                        handler.sendEmptyMessageDelayed(formatPollMessage, 2000);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (formatPolling) {
                        handler.sendEmptyMessageDelayed(formatPollMessage, 2000);
                    }
                }
            }).sendRequest();
        } else if (msg.what == formatTimeoutMessage) {
            formatPolling = false;
            // Both kinds of pending message are removed so no poll or second timeout runs after
            // the failure is shown.
            handler.removeMessages(formatPollMessage);
            handler.removeMessages(formatTimeoutMessage);
            showFormatFailed();
        }
    }

    /**
     * Shared end path for rejection, request error, ERROR reply and timeout: closes the loading
     * dialog, releases keep-screen-on and shows a one-button failure dialog.
     */
    private void showFormatFailed() {
        hideLoadingDialog();
        recyclerView.setKeepScreenOn(false);
        MessageDialog dialog = new MessageDialog(DeviceSDCardActivity.this);
        dialog.setMessage(getString(R.string.dc_sd_format_fail));
        dialog.setSingleButton(getString(R.string.know), null);
        dialog.show();
    }
}

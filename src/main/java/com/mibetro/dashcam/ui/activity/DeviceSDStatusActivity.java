/*
 * Shows the SD card's space breakdown and status in a fragment and offers formatting when the
 * status allows it. loadStatus fetches the device's menu settings, fills an SDSpace, and updates
 * the fragment and the format button. A CHECKING status starts a two-second poll that runs until
 * the card leaves the Optimizing state. Formatting uses a request, then a two-second poll with a
 * ten-second timeout. The queued timeout message serves as its in-progress flag, and the status is
 * reloaded after success. All polling runs through the base activity's handler, told apart by
 * three message ids.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.network.api.MenuSettingsFetcher;
import com.mibetro.dashcam.network.api.ParamValueRequest;
import com.mibetro.dashcam.network.api.StorageStatusRequest;
import com.mibetro.dashcam.network.api.ValueLookupRequest;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.SDSpace;
import com.mibetro.dashcam.ui.fragment.FragmentDeviceSDStatus;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;

public class DeviceSDStatusActivity extends BaseDeviceActivity {

    private FragmentDeviceSDStatus statusFragment;
    private static final int formatPollMessage = 1;
    private static final int formatTimeoutMessage = 2;
    /**
     * Own id for the optimizing poll, so removing the format messages never cancels it.
     */
    private static final int statusPollMessage = 3;
    private TextView formatButton;
    private SDSTATUS sdStatus;
    /**
     * True only while a CHECKING status is being polled; replies that arrive after it is cleared
     * are ignored.
     */
    private boolean statusChecking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_sdcard_status);
        setTitle(getString(R.string.dc_sd_status));
        formatButton = (TextView) findViewById(R.id.sdcard_format);
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialog dialog = new MessageDialog(DeviceSDStatusActivity.this);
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
        statusFragment = (FragmentDeviceSDStatus) getSupportFragmentManager().
                findFragmentById(R.id.fragment_content);
        // The first load passes true so a loading view shows while settings are fetched.
        loadStatus(true);
    }

    /**
     * absoluateError true shows the loading view; false, used for the refresh after a successful
     * format, skips it. Both reply paths hide the loading dialog, which is also what closes the
     * format progress dialog after READY.
     */
    public void loadStatus(boolean absoluateError) {
        if (absoluateError) {
            showLoading();
        }
        new MenuSettingsFetcher(this, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings menuSettings) {
                hideLoadingDialog();
                // Also clears the keep-screen-on set by formatSdCard, since the reload after a
                // successful format ends here.
                formatButton.setKeepScreenOn(false);
                // A null settings object is handled like a request error: an error view whose
                // retry reloads with the loading view shown.
                if (menuSettings != null) {
                    hideErrorView();
                    sdStatus = DashCamUtils.parseSdStatus(menuSettings.getApkTFStatus());
                    SDSpace sdSpace = new SDSpace();
                    sdSpace.setTotalSpace(menuSettings.getApkStorage());
                    sdSpace.setPhotoSpace(menuSettings.getApkPhotoStorageAvailable());
                    sdSpace.setEventSpace(menuSettings.getApkEventStorageAvailable());
                    sdSpace.setNormalSpace(menuSettings.getApkNormalStorageAvailable());
                    sdSpace.setParkSpace(menuSettings.getApkParkStorageAvailable());
                    // The capacity label depends only on the platform string: "16" for the one
                    // named platform, "8" for every other.
                    statusFragment.setCapacity("MAIDashCam1s".equals(getPlatform()) ? "16" : "8");
                    statusFragment.updateSpace(sdSpace, sdStatus);
                    updateFormatButton(sdStatus);
                    // CHECKING means the card is still being optimized, so the status is
                    // re-queried every two seconds through statusPollMessage.
                    if (SDSTATUS.CHECKING == sdStatus) {
                        statusChecking = true;
                        handler.sendEmptyMessageDelayed(statusPollMessage, 2000);
                    }
                } else {
                    showErrorMessage(getResources().getDrawable(R.mipmap.ic_base_net_error),
                            getString(R.string.dc_connect_device_error),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadStatus(true);
                                }
                            });
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                formatButton.setKeepScreenOn(false);
                showErrorMessage(getResources().getDrawable(R.mipmap.ic_base_net_error),
                        getString(R.string.dc_connect_device_error),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadStatus(true);
                            }
                        });
            }
        }).execute();
    }

    private void formatSdCard() {
        showLoadingDialog(getString(R.string.dc_sd_formating));
        // The screen stays on until showFormatFailed or the reload after success in loadStatus
        // turns it off.
        formatButton.setKeepScreenOn(true);
        new StorageStatusRequest(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    // No polling flag is set here; the queued timeout message itself marks the
                    // format as in progress until it fires or is removed.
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

    public void updateFormatButton(SDSTATUS sdstatus) {
        // The button is hidden for six statuses, such as CHECKING while the card is optimizing.
        // Any other status shows it, including null, since every equals check on null is false.
        if (SDSTATUS.NONO.equals(sdstatus)
                || SDSTATUS.CHECKING.equals(sdstatus)
                || SDSTATUS.LOWCAP.equals(sdstatus)
                || SDSTATUS.BREAKEN.equals(sdstatus)
                || SDSTATUS.LOWCLASS.equals(sdstatus)
                || SDSTATUS.AGED.equals(sdstatus)) {
            formatButton.setVisibility(View.GONE);
        } else {
            formatButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);

        if (msg.what == formatPollMessage) {
            new ValueLookupRequest(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // Drop replies that arrive once the format flow has ended.
                    if (!handler.hasMessages(formatTimeoutMessage)) {
                        return;
                    }
                    // READY removes the timeout first, so any later lookup reply is dropped by the
                    // check above, then refreshes the screen after 100 ms.
                    if ("READY".equals(s)) {
                        showToast(getString(R.string.dc_sd_format_success));
                        handler.removeMessages(formatTimeoutMessage);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadStatus(false);
                            }
                        }, 100);
                    } else if ("ERROR".equals(s)) {
                        handler.removeMessages(formatTimeoutMessage);
                        showFormatFailed();
                    } else {
                        // Any other value, like an error below, schedules another poll two seconds
                        // later while the timeout is still queued.
                        handler.sendEmptyMessageDelayed(formatPollMessage, 2000);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (!handler.hasMessages(formatTimeoutMessage)) {
                        return;
                    }
                    handler.sendEmptyMessageDelayed(formatPollMessage, 2000);
                }
            }).sendRequest();
        } else if (msg.what == formatTimeoutMessage) {
            // Removing the timeout here also makes any in-flight lookup reply return early.
            handler.removeMessages(formatPollMessage);
            handler.removeMessages(formatTimeoutMessage);
            showFormatFailed();
        } else if (msg.what == statusPollMessage) {
            // Keep polling while the card is still being optimized
            new ParamValueRequest(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    if (!statusChecking) {
                        return;
                    }
                    // Any value other than Optimizing is final: it is parsed into a status, shown,
                    // and polling stops.
                    if (!"Optimizing".equals(s)) {
                        statusChecking = false;
                        statusFragment.updateStatus(DashCamUtils.parseSdStatus(s));
                    } else {
                        handler.sendEmptyMessageDelayed(statusPollMessage, 2000);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (!statusChecking) {
                        return;
                    }
                    handler.sendEmptyMessageDelayed(statusPollMessage, 2000);
                }
            }).execute();
        }
    }

    /**
     * Common end for rejection, request error, ERROR and timeout. It does not reload status, so
     * the shown space stays as it was before the attempt.
     */
    private void showFormatFailed() {
        hideLoadingDialog();
        formatButton.setKeepScreenOn(false);
        MessageDialog dialog = new MessageDialog(DeviceSDStatusActivity.this);
        dialog.setMessage(getString(R.string.dc_sd_format_fail));
        dialog.setSingleButton(getString(R.string.know), null);
        dialog.show();
    }
}

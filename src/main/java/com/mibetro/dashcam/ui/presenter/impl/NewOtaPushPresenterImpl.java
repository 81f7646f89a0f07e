/*
 * Pushes a firmware file to the camera and walks the user through the upgrade with dialogs.
 * startPush calls prepareUpload, whose reply either stops the flow (firmware already present, or a
 * device error) or calls uploadFile with a starting segment. A finished upload calls
 * confirmUpgrade, and a positive reply leads through showSuccessDialog to requestShutdown. Each
 * step is started from the previous step's callback, and all of them share the progressDialog and
 * alertDialog fields. The cancelled flag and the uploader field connect the progress dialog's
 * cancel handling to the running upload.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.LifecycleOwner;
import android.content.DialogInterface;
import android.view.View;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.network.api.OkCheckRequest;
import com.mibetro.dashcam.network.api.IntegerValueRequest;
import com.mibetro.dashcam.network.api.SegmentUploader;
import com.mibetro.dashcam.network.api.SuccessFlagRequest;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.presenter.OtaPushPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;

public class NewOtaPushPresenterImpl implements OtaPushPresenter {

    /**
     * Firmware image and its version string, fixed at construction; the version is passed to the
     * prepare request, the uploader and the confirm request.
     */
    private File firmwareFile;
    private String version;
    private FWUpgradeActivity activity;
    /**
     * Baseline sample for the transfer-rate estimate in onProgress; uploadFile sets lastBytes to
     * -1 so the first progress call only records a starting point.
     */
    private long lastTime;
    private long lastBytes;
    /**
     * Single slot for message dialogs: every place that shows a new one first dismisses the one
     * still showing, so this presenter keeps at most one visible.
     */
    private MessageDialog alertDialog;
    /**
     * Shared by the prepare, upload and confirm steps; a step that ends the flow dismisses it and
     * sets it to null, so the next step builds a fresh one.
     */
    private HorizontalProgressDialog progressDialog;
    private SegmentUploader uploader;
    /**
     * Set by cancelUpload so progress callbacks arriving after a cancel leave the dialog alone;
     * reset at the start of each upload.
     */
    private boolean cancelled;

    public NewOtaPushPresenterImpl(FWUpgradeActivity activity, File firmwareFile, String version) {
        this.activity = activity;
        this.firmwareFile = firmwareFile;
        this.version = version;
    }

    @Override
    public void startPush() {
        // Only the first step is started here; the upload, confirm, reboot prompt and shutdown are
        // each started from a callback of the step before.
        prepareUpload(firmwareFile, version);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {

    }

    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    /**
     * Leaving the screen closes both dialogs; the progress dialog is cancelled rather than
     * dismissed so the cancel listener set in uploadFile runs and stops an upload in progress.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(LifecycleOwner owner) {

    }

    private void prepareUpload(final File file, final String version) {
        // Reuses a progress dialog that is already showing instead of stacking a second one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.dc_device_ota_push_progress_uploading));
            progressDialog.setPercentMessageAndProgress("", 0);
            progressDialog.show();
        }
        CommonUtils.bindProcessToWifi(activity);
        // Asks the device, for this version, where the upload should begin; the reply decides
        // between stopping and calling uploadFile.
        IntegerValueRequest prepare = new IntegerValueRequest(activity, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer info) {
                // -1: firmware already on the device, -2: device error, otherwise the segment to start from
                if (info != null && info >= -2) {
                    if (info == -1) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        if (null != alertDialog && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        alertDialog = new MessageDialog(activity);
                        alertDialog.setMessage(activity.getString(R.string.dc_device_ota_push_already_exist));
                        alertDialog.setSingleButton(activity.getString(R.string.know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.finish();
                            }
                        });
                        alertDialog.show();
                    } else if (info == -2) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        activity.showToast(activity.getString(R.string.dc_device_ota_push_error_info));
                    } else {
                        uploadFile(file, version, info);
                    }
                } else {
                    // A null reply or one below -2 falls back to a full upload from segment 0; a
                    // reply of 3, by contrast, takes the branch above and resumes at segment 3.
                    uploadFile(file, version, 0);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed request ends the flow with a toast, and no upload is started.
                progressDialog.dismiss();
                progressDialog = null;
                activity.showToast(activity.getString(R.string.dc_device_ota_push_error_info));
            }
        });
        prepare.execute(version);
    }

    public void uploadFile(final File file, final String version, int startSeg) {
        cancelled = false;
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.dc_device_ota_push_progress_uploading));
            progressDialog.setPercentMessageAndProgress("", 0);
            progressDialog.show();
        }
        // Two cancel paths: a cancel of the dialog itself stops the upload directly, while the
        // dialog's own cancel control first asks the user to confirm.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelUpload();
            }
        });
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                if (null != alertDialog && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new MessageDialog(activity);
                alertDialog.setMessage(activity.getString(R.string.dc_device_ota_push_cancel));
                alertDialog.setLeftButton(activity.getString(R.string.cancel), null);
                alertDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling rather than dismissing routes through the OnCancelListener
                        // above into cancelUpload.
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                    }
                });
                alertDialog.show();
            }
        });
        // -1 means no baseline exists yet, so the first onProgress call records one instead of
        // computing a rate.
        lastBytes = -1;
        lastTime = System.currentTimeMillis();
        cancelled = false;
        // Marks the activity as uploading; onCancelled and onFinished clear the mark.
        activity.setUploading(true);
        uploader = new SegmentUploader(activity, new SegmentUploader.UploadListener() {
            @Override
            public void onProgress(long total, long current) {
                if (cancelled) {
                    return;
                }
                // The multiplication is done in long arithmetic, so large files do not overflow
                // before the division; current 512 of total 2048 gives 25.
                int percent = (int) (100 * current / total);
                long rate = 0;
                if (lastBytes < 0) {
                    lastBytes = current;
                    lastTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastTime > 300) {
                    long time = System.currentTimeMillis() - lastTime;
                    long bytes = current - lastBytes;
                    rate = bytes < 0 ? 0 : bytes * 1000 / time;
                    lastBytes = current;
                    lastTime = System.currentTimeMillis();
                }
                // The rate only chooses which setter runs: after a sample with a positive rate the
                // percent text is reset along with the bar, otherwise only the bar moves.
                if (rate > 0) {
                    progressDialog.setPercentMessageAndProgress("", percent);
                } else {
                    progressDialog.setProgress(percent);
                }
            }

            @Override
            public void onCancelled() {
                activity.setUploading(false);
            }

            @Override
            public void onFinished(boolean success) {
                activity.setUploading(false);
                if (success) {
                    // Only a successful transfer goes on to ask the device to accept the new
                    // firmware.
                    confirmUpgrade(version);
                } else {
                    progressDialog.dismiss();
                    progressDialog = null;
                    activity.showToast(activity.getString(R.string.dc_device_ota_push_error_info));
                }
            }
        });
        // The remote file name depends on the activity's platform; startSeg carries the resume
        // point chosen in prepareUpload.
        uploader.upload(file, DashCamUtils.getFirmwareFileName(activity.getPlatform()), version, startSeg);
    }

    /**
     * Asks the device to confirm the uploaded firmware for the given version; the progress dialog
     * is closed on either a reply or an error.
     */
    public void confirmUpgrade(String variable) {
        SuccessFlagRequest confirm = new SuccessFlagRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean info) {
                progressDialog.dismiss();
                progressDialog = null;
                // On true the user chooses between deferring, which only shows an information
                // dialog, and proceeding, which leads to the shutdown prompt.
                if (info) {
                    if (null != alertDialog && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new MessageDialog(activity);
                    alertDialog.setMessage(activity.getString(R.string.dc_70mai_device_ota_push_success_reboot));
                    alertDialog.setLeftButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != alertDialog && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            alertDialog = new MessageDialog(activity);
                            alertDialog.setMessage(activity.getString(R.string.dc_device_ota_push_success_info));
                            alertDialog.setSingleButton(activity.getString(R.string.confirm), null);
                            alertDialog.show();
                        }
                    });
                    alertDialog.setRightButton(activity.getString(R.string.dc_70mai_upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSuccessDialog();
                        }
                    });
                    alertDialog.show();
                } else {
                    // A false reply ends the flow with a toast; the progress dialog was already
                    // closed above.
                    activity.showToast(activity.getString(R.string.dc_device_ota_push_error_info));
                }
            }

            @Override
            public void onError(int code, String msg) {
                progressDialog.dismiss();
                progressDialog = null;
                activity.showToast(activity.getString(R.string.dc_device_ota_push_error_info));
            }
        });
        confirm.execute(variable);
    }

    /**
     * Final prompt before shutdown; touching outside does not close it, and its confirm button
     * sends the shutdown request.
     */
    private void showSuccessDialog() {
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new MessageDialog(activity);
        alertDialog.setMessage(activity.getString(R.string.dc_device_hisi_ota_push_success_info));
        alertDialog.setSingleButton(activity.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestShutdown();
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void requestShutdown() {
        // The loading indicator stays up until the request answers; success closes the screen,
        // while failure keeps it open with an error dialog.
        activity.showLoading();
        OkCheckRequest request = new OkCheckRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // Null or false replies take the same path as a request error by calling onError
                // directly.
                if (!Boolean.TRUE.equals(success)) {
                    onError(0, null);
                    return;
                }
                activity.hideLoadingDialog();
                activity.finish();
            }

            @Override
            public void onError(int code, String msg) {
                activity.hideLoadingDialog();
                if (null != alertDialog && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new MessageDialog(activity);
                alertDialog.setTitle(activity.getString(R.string.dc_70mai_device_ota_push_shutdown_error));
                alertDialog.setMessage(activity.getString(R.string.dc_device_ota_push_success_info));
                alertDialog.setSingleButton(activity.getString(R.string.confirm), null);
                alertDialog.show();
            }
        });
        request.execute();
    }

    /**
     * The flag is set before the uploader is cancelled, so progress callbacks that race with the
     * cancel are ignored.
     */
    private void cancelUpload() {
        cancelled = true;
        if (null != uploader) {
            uploader.cancel();
        }
    }
}

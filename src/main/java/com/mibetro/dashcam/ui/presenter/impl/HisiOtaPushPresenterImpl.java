/*
 * Pushes a firmware file to a dashcam in numbered segments, resuming from the segment count the
 * device reports. startPush shows a progress dialog and asks the device for its status through
 * HisiOtaTask, sending the file's segment count rather than its byte size. An "uploadfinished"
 * reply offers to go straight to the final check, and any error text other than "md5check" leads
 * to a retry dialog. Otherwise a SegmentUploader starts one segment before the count the device
 * reports as received. A successful upload ends in finishUpload, which queries the status again
 * and shows either failure or success, and pausing the screen tears the shared dialogs down.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.LifecycleOwner;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.command.HisiOtaTask;
import com.mibetro.dashcam.command.SegmentUploader;
import com.mibetro.dashcam.model.hisi.HisiOtaStatus;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.presenter.OtaPushPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;

public class HisiOtaPushPresenterImpl implements OtaPushPresenter {
    /**
     * Raised by cancelUpload and reset before each upload, so late progress callbacks are ignored.
     */
    private boolean cancelled;
    private long lastTime;
    /**
     * A value of -1 means the first progress callback of an upload should only record a baseline
     * for the speed sample.
     */
    private long lastBytes;

    private FWUpgradeActivity activity;
    private File file;
    private String md5;
    private String version;
    private long fileSize;
    private HorizontalProgressDialog progressDialog;
    private MessageDialog alertDialog;

    private SegmentUploader uploader;

    public HisiOtaPushPresenterImpl(FWUpgradeActivity activity, File file, String md5, String version) {
        this.activity = activity;
        this.file = file;
        this.md5 = md5;
        this.version = version;
        // A null or missing file yields a size of 0, so segmentCount is then computed from 0.
        fileSize = this.file != null && this.file.exists() ? this.file.length() : 0;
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

    @Override
    public void onPause(LifecycleOwner owner) {
        // Pausing closes any prompt. Cancelling the progress dialog triggers the listener set in
        // uploadFromOffset, which stops a running upload.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.cancel();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public void startPush() {
        // Reuses a progress dialog that is still showing, as on a retry from the failure dialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.dc_device_ota_push_progress_uploading));
            progressDialog.setPercentMessageAndProgress("", 0);
            progressDialog.show();
        }
        // The process is bound to Wi-Fi before the first device request.
        CommonUtils.bindProcessToWifi(activity);

        new HisiOtaTask(activity, new ResultCallback<HisiOtaStatus>() {
            @Override
            public void onSuccess(HisiOtaStatus status) {
                // The device reports the complete image as received, so confirming skips the
                // transfer and runs the final status check.
                if (status != null && "uploadfinished".equals(status.getWrong())) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new MessageDialog(activity);
                    alertDialog.setMessage(activity.getString(R.string.dc_device_hisi_ota_push_already_exist));
                    alertDialog.setLeftButton(activity.getString(R.string.cancel), null);
                    alertDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showLoading();
                            finishUpload();
                        }
                    });
                    alertDialog.show();
                } else if (status != null && !TextUtils.isEmpty(status.getWrong()) && !"md5check".equals(status.getWrong())) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    showFailDialog();
                } else {
                    // A null status, an empty error text or "md5check" all arrive here and resume
                    // from the count in recv.
                    int i = 0;
                    if (status != null && !TextUtils.isEmpty(status.getRecv())) {
                        try {
                            // Integer.valueOf accepts only a plain decimal number; anything else
                            // is caught, leaving i at 0.
                            i = Integer.valueOf(status.getRecv());
                        } catch (Exception e) {
                            // non-numeric value: start from the first segment
                        }
                    }
                    // Resumes one segment before the reported count: a recv of 5 gives offset 4,
                    // while 1, 0 or an unparsable value start at segment 0.
                    uploadFromOffset(i <= 1 ? 0 : i - 1);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                progressDialog.dismiss();
                progressDialog = null;
                showFailDialog();
            }
        }).request(getModelCode(), version, md5, SegmentUploader.segmentCount(fileSize));
    }

    /**
     * Starts a SegmentUploader at the given segment index and wires progress, result and cancel
     * handling to the shared dialogs. Called only from startPush.
     */
    private void uploadFromOffset(int offset) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.dc_device_ota_push_progress_uploading));
            progressDialog.setPercentMessageAndProgress("", 0);
            progressDialog.show();
        }
        // Cancelling the progress dialog, whether from onPause or from the confirmation below, is
        // what calls cancelUpload.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelUpload();
            }
        });
        // The dialog's own cancel action asks for confirmation first; only the confirm button
        // cancels the dialog.
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new MessageDialog(activity);
                alertDialog.setMessage(activity.getString(R.string.dc_device_ota_push_cancel));
                alertDialog.setLeftButton(activity.getString(R.string.cancel), null);
                alertDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                    }
                });
                alertDialog.show();
            }
        });
        // The sample state and cancel flag are reset because a retry from the failure dialog
        // reuses this presenter.
        lastBytes = -1;
        lastTime = System.currentTimeMillis();
        cancelled = false;
        // The busy flag stays set until onResult or onCancelled clears it.
        activity.setUploading(true);
        uploader = new SegmentUploader(activity, new SegmentUploader.SegmentUploadListener() {
            @Override
            public void onProgress(long totalBytes, long currentBytes) {
                if (cancelled) {
                    return;
                }
                // 100L forces long arithmetic before the division: 3000 of 12000 bytes gives
                // 300000 / 12000 = 25, without int overflow on large files.
                int percent = (int) (100L * currentBytes / totalBytes);
                long speed = 0;
                if (lastBytes < 0) {
                    lastBytes = currentBytes;
                    lastTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastTime > 300) {
                    long msTotal = System.currentTimeMillis() - lastTime;
                    long bytesTotal = currentBytes - lastBytes;
                    // A count below the previous sample is clamped to 0 instead of producing a
                    // negative speed.
                    if (bytesTotal < 0) {
                        bytesTotal = 0;
                    }
                    speed = bytesTotal * 1000 / msTotal;
                    lastBytes = currentBytes;
                    lastTime = System.currentTimeMillis();
                }
                // The speed only picks which dialog method sets the percentage. Between samples it
                // stays 0, so setProgress is used.
                if (speed > 0) {
                    progressDialog.setPercentMessageAndProgress("", percent);
                } else {
                    progressDialog.setProgress(percent);
                }
            }

            @Override
            public void onResult(boolean success) {
                activity.setUploading(false);
                // A successful transfer still needs the device's answer from finishUpload before
                // anything is announced.
                if (success) {
                    finishUpload();
                } else {
                    progressDialog.dismiss();
                    progressDialog = null;
                    showFailDialog();
                }
            }

            @Override
            public void onCancelled() {
                // Cancelling only clears the busy flag; no dialog follows.
                activity.setUploading(false);
            }
        });
        // The uploader receives a segment index, not a byte offset, and the remote file name comes
        // from the platform through DashCamUtils.
        uploader.start(file, DashCamUtils.getFirmwareFileName(activity.getPlatform()), md5, offset);
    }

    /**
     * Runs the final status query, either after an upload or after the user confirms an already
     * received image. It is sent once through requestWithoutRetry with the same segment count as
     * startPush. The progress and loading dialogs are closed before the outcome is shown.
     */
    private void finishUpload() {
        new HisiOtaTask(activity, new ResultCallback<HisiOtaStatus>() {
            @Override
            public void onSuccess(HisiOtaStatus status) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                activity.hideLoadingDialog();
                // Only a non-empty error text other than "uploadfinished" counts as failure. A
                // null status or an empty text leads to the success dialog.
                if (status != null && (!TextUtils.isEmpty(status.getWrong())) && !"uploadfinished".equals(status.getWrong())) {
                    showFailDialog();
                } else {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new MessageDialog(activity);
                    alertDialog.setTitle(activity.getString(R.string.dc_device_ota_push_success));
                    alertDialog.setMessage(activity.getString(R.string.dc_device_hisi_ota_push_success_info));
                    alertDialog.setSingleButton(activity.getString(R.string.know), null);
                    alertDialog.show();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                activity.hideLoadingDialog();
                showFailDialog();
            }
        }).requestWithoutRetry(getModelCode(), version, md5, SegmentUploader.segmentCount(fileSize));
    }

    /**
     * Shows the failure prompt; retry reruns startPush, which asks the device again where to
     * resume.
     */
    private void showFailDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new MessageDialog(activity);
        alertDialog.setTitle(activity.getString(R.string.dc_device_hisi_ota_push_fail));
        alertDialog.setMessage(activity.getString(R.string.dc_device_hisi_ota_push_fail_info));
        alertDialog.setLeftButton(activity.getString(R.string.cancel), null);
        alertDialog.setRightButton(activity.getString(R.string.dc_device_hisi_ota_push_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPush();
            }
        });
        alertDialog.show();
    }

    /**
     * The flag is set before cancel, so progress callbacks stop touching the dialog right away.
     */
    private void cancelUpload() {
        cancelled = true;
        if (uploader != null) {
            uploader.cancel();
        }
    }

    /**
     * Maps the platform string to the model code used in status requests; any unlisted platform
     * falls back to the same code as the first case.
     */
    private String getModelCode() {
        if ("MAIHisiDashCam".equals(activity.getPlatform())) {
            return "DR0005";
        } else if ("MAIHisiMirrorDashCam".equals(activity.getPlatform())) {
            return "DR0006";
        } else if ("MAIHisiDashCam2".equals(activity.getPlatform())) {
            return "DR0007";
        }
        return "DR0005";
    }
}

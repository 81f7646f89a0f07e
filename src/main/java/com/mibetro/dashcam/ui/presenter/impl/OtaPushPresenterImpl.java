/*
 * Pushes a firmware file to the camera and shows progress, retry, cancel and shutdown dialogs.
 * startPush() sends a .zip to uploadZip(), which unpacks on a background thread, keeps one image
 * and posts back to the activity handler to call uploadFile(); other files go straight to
 * uploadFile(), which runs UploadTask and reacts to its progress and finish callbacks. The single
 * dialog field holds whichever message dialog is current, so each new one first dismisses the one
 * showing. Both upload paths count retries from 0 and finish the activity once an attempt with
 * count 3 fails, that is on the fourth failure. The lifecycle callbacks dismiss dialogs on pause
 * and delete the unpacked file on destroy.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.LifecycleOwner;
import android.content.DialogInterface;
import android.view.View;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.net.request.DeviceShutdownRequest;
import com.mibetro.dashcam.network.api.UploadTask;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.presenter.OtaPushPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;
import java.util.List;

public class OtaPushPresenterImpl implements OtaPushPresenter {

    private FWUpgradeActivity activity;
    /**
     * The file passed in, either a zip or a firmware image; it is never deleted here.
     */
    private File file;

    /**
     * Set only by uploadZip(), so onDestroy() deletes only unpacked images, never a file passed in
     * directly.
     */
    private File firmwareFile;

    /**
     * Shared by both upload paths; uploadFile() reuses it when it is still showing, so the dialog
     * opened for unzipping carries on into the upload.
     */
    private HorizontalProgressDialog progressDialog;
    private MessageDialog dialog;

    private long lastTime;
    /**
     * lastBytes of -1 means no sample has been taken yet for the current upload.
     */
    private long lastBytes;

    private UploadTask uploader;

    private boolean cancelled;

    public OtaPushPresenterImpl(FWUpgradeActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    /**
     * Cancelling, rather than dismissing, the progress dialog reaches the OnCancelListener set in
     * uploadFile(), which stops the upload.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (firmwareFile != null && firmwareFile.exists()) {
            // Deletion runs on its own thread and any exception is ignored.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        firmwareFile.delete();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }).start();
        }
    }

    @Override
    public void startPush() {
        // The suffix check is case-sensitive: "fw.ZIP" is uploaded as it is, without unpacking.
        if (file.getName().endsWith(".zip")) {
            uploadZip(0, file);
        } else {
            uploadFile(0, file);
        }
    }

    private void uploadZip(final int retryCount, final File zipFile) {
        cancelled = false;
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.dc_device_ota_push_progress_uploading));
        progressDialog.setPercentMessageAndProgress("", 0);
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {

            }
        });

        progressDialog.show();

        // Unpacking runs on a new thread; every dialog change and the hand-off to uploadFile() are
        // posted back through activity.handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> fileList = CommonUtils.unzipFile(zipFile);
                    File selectedFile = null;
                    // keep an SD_CarDV image if there is one, otherwise the largest file
                    for (File tmp : fileList) {
                        if (!tmp.exists()) {
                            continue;
                        }

                        // Example with A (10 bytes), B (20), SD_CarDV_x (5), C (30) in that order:
                        // B replaces A, SD_CarDV_x replaces B despite being smaller, C is deleted
                        // because the kept file is an SD_CarDV image. Every file not kept is
                        // deleted.
                        if (selectedFile == null || tmp.getName().contains("SD_CarDV") || (tmp.length() > selectedFile.length() && !selectedFile.getName().contains("SD_CarDV"))) {
                            if (selectedFile != null) {
                                //noinspection ResultOfMethodCallIgnored
                                selectedFile.delete();
                            }
                            selectedFile = tmp;
                        } else {
                            //noinspection ResultOfMethodCallIgnored
                            tmp.delete();
                        }
                    }
                    firmwareFile = selectedFile;

                    // The upload starts with a fresh retry count of 0, separate from the unzip
                    // retries.
                    if (firmwareFile != null) {
                        activity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadFile(0, firmwareFile);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached when unzipping throws or no listed file exists; it closes the progress
                // dialog and offers a retry that unpacks the zip again with the count raised by
                // one.
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog = null;

                        if (retryCount > 2) {
                            activity.finish();
                            return;
                        }

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = new MessageDialog(activity);
                        dialog.setMessage(activity.getString(R.string.dc_device_ota_push_error_info));
                        dialog.setLeftButton(activity.getString(R.string.cancel), null);
                        dialog.setRightButton(activity.getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                uploadZip(retryCount + 1, zipFile);
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @Override
    public void onCreate(LifecycleOwner owner) {

    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }

    public void uploadFile(final int retryCount, final File firmware) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.dc_device_ota_push_progress_uploading));
            progressDialog.setPercentMessageAndProgress("", 0);

            progressDialog.show();
        }

        // Both listeners are set again on each call, so a reused dialog from uploadZip() also gets
        // them.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelUpload();
            }
        });
        // The dialog's cancel control only asks for confirmation; confirming cancels the progress
        // dialog, which reaches cancelUpload() through the listener above.
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new MessageDialog(activity);
                dialog.setMessage(activity.getString(R.string.dc_device_ota_push_cancel));
                dialog.setLeftButton(activity.getString(R.string.cancel), null);
                dialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                    }
                });
                dialog.show();
            }
        });

        // Sampling is reset for every attempt; the first progress callback only records a
        // baseline.
        lastBytes = -1;
        lastTime = System.currentTimeMillis();

        cancelled = false;
        // Cleared again in onCancelled() and onFinished().
        activity.setUploading(true);

        CommonUtils.bindProcessToWifi(activity);
        uploader = new UploadTask(activity, new UploadTask.UploadListener() {
            @Override
            public void onProgress(long total, long current) {
                if (cancelled) {
                    return;
                }

                // Percent is current * 100 / total: 512 of 2048 bytes gives 25.
                int progress = (int) (current * 100 / total);

                long speed = 0;
                if (lastBytes < 0) {
                    lastBytes = current;
                    lastTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastTime > 300) {
                    long timeUse = System.currentTimeMillis() - lastTime;
                    long bytesChange = current - lastBytes;
                    if (bytesChange < 0) {
                        bytesChange = 0;
                    }
                    speed = bytesChange * 1000 / timeUse;

                    lastBytes = current;
                    lastTime = System.currentTimeMillis();
                }

                // Speed only selects setPercentMessageAndProgress or setProgress. Between samples it stays 0.
                if (speed > 0) {
                    progressDialog.setPercentMessageAndProgress("", progress);
                } else {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void onCancelled() {
                activity.setUploading(false);
            }

            @Override
            public void onFinished(boolean isSuccess) {
                // The progress dialog is closed and cleared on both success and failure, so a
                // retry builds a new one.
                activity.setUploading(false);
                progressDialog.dismiss();
                progressDialog = null;

                if (isSuccess) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    dialog = new MessageDialog(activity);
                    // Only the "MAIDashCam" platform offers a shutdown step; its cancel button
                    // shows the plain success note instead.
                    if ("MAIDashCam".equals(activity.getPlatform())) {
                        dialog.setMessage(activity.getString(R.string.dc_70mai_device_ota_push_success_reboot));
                        dialog.setLeftButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = new MessageDialog(activity);
                                dialog.setMessage(activity.getString(R.string.dc_device_ota_push_success_info));
                                dialog.setSingleButton(activity.getString(R.string.confirm), null);
                                dialog.show();
                            }
                        });
                        dialog.setRightButton(activity.getString(R.string.dc_70mai_upgrade), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showShutdownDialog();
                            }
                        });
                    } else {
                        dialog.setTitle(activity.getString(R.string.dc_device_ota_push_success));
                        dialog.setMessage(activity.getString(R.string.dc_device_ota_push_success_info));
                        dialog.setSingleButton(activity.getString(R.string.confirm), null);
                    }
                    dialog.show();
                } else {
                    // A failed upload offers a retry with the same file and the count raised by
                    // one.
                    if (retryCount > 2) {
                        activity.finish();
                        return;
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new MessageDialog(activity);
                    dialog.setMessage(activity.getString(R.string.dc_device_ota_push_error_info));
                    dialog.setLeftButton(activity.getString(R.string.cancel), null);
                    dialog.setRightButton(activity.getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadFile(retryCount + 1, firmware);
                        }
                    });
                    dialog.show();
                }
            }
        });

        // The remote file name comes from the platform.
        uploader.pushNamed(firmware, DashCamUtils.getFirmwareFileName(activity.getPlatform()));
    }

    private void showShutdownDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new MessageDialog(activity);
        dialog.setMessage(activity.getString(R.string.dc_70mai_device_ota_push_shutdown));
        dialog.setSingleButton(activity.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shutDownDevice();
            }
        });
        // Touching outside does not close this dialog; the confirm button is the way on to
        // shutDownDevice().
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void cancelUpload() {
        // The flag is set before cancel so progress callbacks that are already queued are
        // ignored.
        cancelled = true;
        if (uploader != null) {
            uploader.cancel();
        }
    }

    private void shutDownDevice() {
        activity.showLoading();
        // A false or null result goes to onError; only true hides the loading view and finishes
        // the activity.
        new DeviceShutdownRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                if (!Boolean.TRUE.equals(value)) {
                    onError(0, null);
                    return;
                }
                activity.hideLoadingDialog();
                activity.finish();
            }

            @Override
            public void onError(int code, String msg) {
                activity.hideLoadingDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The shutdown error still shows the upload success note as its message, under the
                // shutdown error title.
                dialog = new MessageDialog(activity);
                dialog.setTitle(activity.getString(R.string.dc_70mai_device_ota_push_shutdown_error));
                dialog.setMessage(activity.getString(R.string.dc_device_ota_push_success_info));
                dialog.setSingleButton(activity.getString(R.string.confirm), null);
                dialog.show();
            }
        }).execute();
    }

}

/*
 * Runs a batch download or a batch delete over a list of media items, one item at a time, with a
 * progress dialog and a retry, skip or cancel dialog when an item fails. The caller sets the list
 * with setFiles, and for downloads the type with setDownloadType, before calling startDownload or
 * startDelete. Each step stores its position in the shared index field, and finishing one item
 * starts the next through downloadAt(index + 1) or deleteAt(index + 1). The chain is driven by
 * callbacks, not by a loop. The cancelled flag holds the chain while a cancel confirmation is
 * open. A delete only moves on when the ResultCallback from getCallback() is invoked, because
 * deleteAt just hands one item to the FileOperation.
 */
package com.mibetro.dashcam.ui.filter;

import android.os.Environment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BatchFileController {

    /**
     * Items to process, replaced whole by setFiles; index always points into this list while a
     * step runs.
     */
    List<MediaFileItem> files = new ArrayList<>();
    /**
     * Position of the item being processed, shared by both chains and read by currentDownloadUrl,
     * currentFileName, getProgressText and the delete callback.
     */
    int index;
    /**
     * 0 shows per-file byte progress and enables stream filtering; 1 shows progress by count of
     * finished files.
     */
    short downloadType;
    private FileDownloader downloader;
    HorizontalProgressDialog progressDialog;
    MessageDialog alertDialog;
    BaseDeviceActivity activity;
    LoadingListener listener;
    /**
     * While true, downloadAt and deleteAt return at once, so no further item starts until a dialog
     * clears it.
     */
    private boolean cancelled;
    private FileOperation operation;
    private Handler handler;

    public BatchFileController(BaseDeviceActivity activity, LoadingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Bound to the main looper so saveDownloadRecord can hand its result back to the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void setFiles(List<MediaFileItem> files) {
        this.files = files;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = (short) downloadType;
    }

    /**
     * The downloader is built once and reused by later batches; an empty list returns before any
     * dialog is shown or loading state changes.
     */
    public void startDownload() {
        if (downloader == null) {
            downloader =
                    new FileDownloader.DownloaderBuilder(activity)
                            .setDirectory(FileDownloader.resolveDirectory(activity, BaseApplication.fromContext(activity).getDefaultDirectory()))
                            .setOptions(new DownloadOptions() {
                                @Override
                                public String toFileName(String s) {
                                    // Ignores the passed string and names the saved file from the
                                    // current item, cutting at the item name's last slash; a name
                                    // without a slash is used whole.
                                    int separateIndex = currentFileName().lastIndexOf("/");
                                    String fileName;
                                    if (separateIndex < 0) {
                                        fileName = currentFileName();
                                    } else {
                                        fileName = currentFileName().substring(separateIndex);
                                    }
                                    return fileName;
                                }
                            })
                            .build();
        }
        if (files.size() <= 0) {
            return;
        }
        cancelled = false;
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.downloading));
        progressDialog.setPercentMessageAndProgress("", 0);
        // Fires when the dialog itself is cancelled, including through progressDialog.cancel()
        // from the confirm button below, and stops the transfer of the current item.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                downloader.cancel(currentDownloadUrl());
            }
        });
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {

            @Override
            public void onCancel() {
                // Pauses the chain and stops the current transfer while the user is asked whether
                // to abandon the batch.
                cancelled = true;
                listener.setLoading(false);
                downloader.cancel(currentDownloadUrl());
                alertDialog = new MessageDialog(activity);
                alertDialog.setMessage(activity.getString(R.string.download_cancel_confirm));
                alertDialog.setLeftButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing not to abandon restarts the current item from its beginning,
                        // because its transfer was already cancelled.
                        cancelled = false;
                        downloadAt(index);
                    }
                });
                alertDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming cancels the progress dialog, which runs the OnCancelListener
                        // above.
                        progressDialog.cancel();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelled = false;
                        downloadAt(index);
                    }
                });
                alertDialog.show();
            }
        });
        progressDialog.show();

        // Starts the chain at the first item; later items are reached only through the listener
        // callbacks.
        downloadAt(0);
        listener.setLoading(true);
    }

    /**
     * The index parameter is captured by the listener below, so retry and skip keep working from
     * the item this call started even after the field moves on.
     */
    public void downloadAt(final int index) {
        if (cancelled) return;
        // Reaching past the last item ends the batch with a success toast.
        if (index >= files.size()) {
            listener.setLoading(false);
            // complete
            progressDialog.dismiss();
            ToastManager.getInstance().show(activity, activity.getString(R.string.download_success));
            return;
        }
        listener.setLoading(true);
        // The field must be set before currentDownloadUrl reads it.
        this.index = index;
        downloader.download(currentDownloadUrl(),
                null,
                new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(long totalSize, long currentSize) {
                        // Byte-based progress, for example 512 of 2048 bytes gives 25 percent.
                        if (downloadType == 0) {
                            // calculate downloadSize
                            int percent = (int) (currentSize * 100 / totalSize);
                            progressDialog.setPercentMessageAndProgress(getProgressText(), percent);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        listener.setLoading(false);
                    }

                    @Override
                    public void onSuccess(File file) {

                        if (downloadType == 1) {
                            // Count-based progress, for example the second of four files (index 1)
                            // gives 2 * 100 / 4 = 50 percent.
                            int percent = (index + 1) * 100 / files.size();
                            progressDialog.setPercentMessageAndProgress(getProgressText(), percent);
                        }
                        // stream-media cameras need their videos filtered before saving
                        if (("MAIHisiDashCam2".equals(activity.getPlatform())
                                || "MAIStreamMediaDashCam".equals(activity.getPlatform()))
                                && downloadType == 0) {
                            // For the two stream-media platform values with downloadType 0, the
                            // file is first run through StreamFilterTask on a new thread, and the
                            // filtered file is what gets saved and broadcast.
                            new Thread(new StreamFilterTask(activity, new StreamFilterTask.FilterListener() {
                                @Override
                                public void onSuccess(File file) {
                                    saveAndBroadcast(file);
                                }

                                @Override
                                public void onNoSpace() {
                                    onStorageUnavailable();
                                }

                                @Override
                                public void onFailure() {
                                    onError();
                                }

                                @Override
                                public void onProgress(int progress) {

                                }
                            }, file, "v:" + 1)).start();
                        } else {
                            saveAndBroadcast(file);
                        }
                    }

                    // Announces the finished item, records it, then advances the chain; it is used
                    // for both filtered and unfiltered files.
                    final void saveAndBroadcast(File file) {

                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
                        Intent downloadBroadcast = new Intent("action.download.devcie.file");
                        downloadBroadcast.putExtra("file", JSON.toJSONString(files.get(BatchFileController.this.index)));
                        // The synchronous send delivers the broadcast to local receivers before
                        // the next item starts.
                        broadcastManager.sendBroadcastSync(downloadBroadcast);

                        // A missing or zero-length file is still announced and the chain still
                        // moves on, but no download record is saved.
                        if (file.exists() && file.length() > 0) {
                            //将视频下载记录保存到本地数据库
                            saveDownloadRecord(file);
                        }
                        // then download next file
                        downloadAt(index + 1);
                    }

                    @Override
                    public void onError() {
                        listener.setLoading(false);
                        String fileNameStr = currentFileName();
                        // Keeps only the part after the last separator, for example "DCIM/a.mp4"
                        // gives "a.mp4".
                        String fileName = fileNameStr.substring(fileNameStr.lastIndexOf(File.separator) + 1);
                        String message = fileName + activity.getString(R.string.download_fail);
                        alertDialog = new MessageDialog(activity);
                        alertDialog.setMessage(message);
                        // On the last item there is nothing to skip to, so the left button closes
                        // the batch instead of offering to skip.
                        if (index + 1 >= files.size()) {
                            alertDialog.setLeftButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.setLoading(false);
                                    progressDialog.dismiss();
                                }
                            });
                        } else {
                            alertDialog.setLeftButton(activity.getString(R.string.jump), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Skipping resets the bar to 0, because the next file's byte
                                    // progress starts from zero.
                                    progressDialog.setPercentMessageAndProgress(getProgressText(), 0);
                                    downloadAt(index + 1);
                                }
                            });
                        }
                        alertDialog.setRightButton(activity.getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadAt(index);
                            }
                        });
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                listener.setLoading(false);
                                progressDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public void onStorageUnavailable() {
                        // Running out of storage ends the whole batch rather than offering retry
                        // or skip.
                        listener.setLoading(false);
                        progressDialog.dismiss();
                        ToastManager.getInstance().show(activity, activity.getString(R.string.download_storage_unavailable));
                    }

                    @Override
                    public void onChecking() {
                    }
                },
                true
        );
    }

    /**
     * The item is taken before the thread starts because downloadAt(index + 1) runs right after
     * this call and moves the index field on.
     */
    private void saveDownloadRecord(final File file) {
        final MediaFileItem item = files.get(index);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The HEVC check reads the file off the main thread and is done only for
                // downloadType 0.
                boolean isH265 = downloadType == 0 && DashCamUtils.isHevcVideo(file.getAbsolutePath());
                final boolean finalIsH265 = isH265;
                // The record is posted back to the main looper once the check finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.fromContext(activity).onRecordEventExtended(file.getName(), file.getPath(),
                                downloadType,
                                file.length(),
                                item.getFileTime(),
                                activity.getChannel(),
                                activity.getModule(),
                                activity.getType(),
                                activity.getBssid(),
                                finalIsH265,
                                0);
                    }
                });
            }
        }).start();
    }

    /**
     * A null operation returns before anything happens; an empty list returns after the operation
     * is stored.
     */
    public void startDelete(FileOperation operation) {
        if (operation == null) return;
        this.operation = operation;
        if (files.size() <= 0) {
            return;
        }
        cancelled = false;
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.dc_browser_deleteing));
        progressDialog.setPercentMessageAndProgress("", 0);
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                // Cancelling a delete only pauses the chain; a delete already sent still
                // completes, and its result waits in the FileOperation or arrives through the
                // callback.
                cancelled = true;
                listener.setLoading(false);

                alertDialog = new MessageDialog(activity);
                alertDialog.setMessage(activity.getString(R.string.delete_cancel_confirm));
                alertDialog.setLeftButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteCancelled();
                    }
                });
                alertDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the pending delete has not reported yet, the progress dialog stays
                        // open, and onDeleteSuccess or onDeleteFailed closes it when the result
                        // arrives.
                        if (BatchFileController.this.operation.isDone()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDeleteCancelled();
                    }
                });
                alertDialog.show();
            }
        });
        progressDialog.show();

        deleteAt(0);
    }

    /**
     * Resumes after the user declines to abandon the delete. A result that came in during the
     * pause is applied here. If no result has come in yet, the pending callback continues the
     * chain, because cancelled is cleared first.
     */
    private void onDeleteCancelled() {
        cancelled = false;
        if (operation.isDone()) {
            if (operation.isSuccess()) {
                // The broadcast already went out when the result arrived, so only continue the chain.
                progressDialog.setPercentMessageAndProgress(getProgressText(), (index + 1) * 100 / files.size());
                deleteAt(index + 1);
            } else {
                onDeleteFailed(index);
            }
        }
    }

    public interface LoadingListener {
        void setLoading(boolean loading);
    }


    /**
     * Unlike downloadAt, this never changes the loading state, and finishing simply dismisses the
     * dialog with a success toast.
     */
    public void deleteAt(final int index) {

        if (cancelled) return;
        if (index >= files.size()) {
            progressDialog.dismiss();
            ToastManager.getInstance().show(activity, activity.getString(R.string.delete_success));
            return;
        }
        this.index = index;

        // Only starts the delete of one item; the chain moves on when callback reports the result.
        operation.deleteFile(files.get(this.index));
    }

    private void onDeleteSuccess(final int index) {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // The deleted-file broadcasts go out even while paused, so listeners learn about the
        // deletion whatever the user then chooses.
        DashCamUtils.sendDeleteFileBroadcasts(files.get(BatchFileController.this.index),localBroadcastManager);

        // While paused, the progress dialog is closed here only if the confirmation is no longer
        // open; otherwise the user's answer decides what happens next.
        if (cancelled) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                progressDialog.cancel();
            }
            return;
        }
        // For example, finishing index 2 of 4 items gives 3 * 100 / 4 = 75 percent.
        int percent = (index + 1) * 100 / files.size();
        progressDialog.setPercentMessageAndProgress(getProgressText(), percent);

        deleteAt(index + 1);
    }

    private void onDeleteFailed(final int index) {

        // While paused, the failure is not shown; onDeleteCancelled checks the operation's result
        // again if the user resumes.
        if (cancelled) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                progressDialog.cancel();
            }
            return;
        }
        alertDialog = new MessageDialog(activity);
        String fileNameStr = currentFileName();
        String fileName = fileNameStr.substring(fileNameStr.lastIndexOf(File.separator) + 1);
        String message = fileName + activity.getString(R.string.delete_fail);
        alertDialog.setMessage(message);
        // On the last item there is nothing to skip to, so the left button just closes the batch.
        if (index + 1 >= files.size()) {
            alertDialog.setLeftButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.dismiss();
                }
            });
        } else {
            alertDialog.setLeftButton(activity.getString(R.string.jump), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int percent = (index + 1) * 100 / files.size();
                    progressDialog.setPercentMessageAndProgress(getProgressText(), percent);
                    deleteAt(index + 1);
                }
            });
        }
        alertDialog.setRightButton(activity.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAt(index);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                progressDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * A false result and an error are handled the same way, as a failed delete of the item at the
     * current index.
     */
    public ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean aBoolean) {
            if (aBoolean) {
                onDeleteSuccess(index);
            } else {
                onDeleteFailed(index);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            onDeleteFailed(index);
        }
    };

    /**
     * Stops whichever batch is running from outside, closing both dialogs and the current transfer
     * and clearing the loading state.
     */
    public void cancel() {
        cancelled = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (downloader != null) {
            downloader.cancel(currentDownloadUrl());
        }
        listener.setLoading(false);
    }

    public String getProgressText() {
        // For example, index 2 of 5 items gives "(3/5)".
        return "(" + (index + 1) + "/" + files.size() + ")";
    }

    public String currentDownloadUrl() {
        return files.get(index).getDownloadUrl();
    }

    public String currentFileName() {
        return files.get(index).getFileName();
    }

    public ResultCallback<Boolean> getCallback() {
        return callback;
    }
}

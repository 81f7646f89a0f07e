/*
 * Downloads one file into a per-instance subdirectory of the disk cache while showing progress in
 * a HorizontalProgressDialog. download asks for storage permission, checks the network and, on a
 * mobile network, asks the user to confirm before startDownload builds a fresh FileDownloader and
 * runs it. Listener callbacks update the dialog with a percent and a speed estimate, keep the
 * screen on while running, and report the outcome to the caller's consumer as true or false. An
 * error allows one automatic restart when the network permits it, then a delayed retry dialog that
 * can start the whole flow again through download.
 */
package com.mibetro.midrive.base.ui.helpers;

import android.Manifest;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.io.File;

/**
 * 用于下载单个云文件
 */
public class CloudDownloader {
    private static final String TAG = "a";

    private CustomActivity activity;
    private String fileName;
    private int threadCount;
    private FileDownloader downloader;
    /**
     * Counts automatic restarts since the last progress event. onProgress resets it to 0, while
     * onStorageUnavailable and onChecking set it to 1, so a later error goes to the retry dialog
     * instead of restarting.
     */
    private int retryCount = 0;
    /**
     * Set once the user accepts the mobile-data prompt and never cleared, so later automatic
     * retries on a mobile network are allowed for this instance.
     */
    private boolean allowMobileData;
    /**
     * Byte count and time at the last speed sample. A lastBytes below zero means no baseline has
     * been taken yet in the current run.
     */
    private long lastBytes;
    private long lastTime;

    /**
     * 构造下载器
     *
     * @param fileName    保存文件的子目录名
     * @param threadCount 同时下载的线程数
     */
    public CloudDownloader(CustomActivity activity, String fileName, int threadCount) {
        this.activity = activity;
        this.fileName = fileName;
        this.threadCount = threadCount;
    }

    /**
     * Rebuilt before every run so the downloader targets the cache download directory plus
     * fileName with the configured thread count. cancel acts on whichever instance was built last.
     */
    private void initDownloader() {
        File cacheDisk = CommonUtils.getDiskCacheDir(activity, AppConfig.downloadDir);
        downloader = new FileDownloader.DownloaderBuilder(activity)
                .setDirectory(new File(cacheDisk, fileName))
                .setThreadCount(threadCount)
                .setOptions(new DownloadOptions()).build();
    }

    /**
     * 申请存储权限后开始下载，移动网络下先弹窗确认
     */
    public void download(final String url, final String md5,
                         final HorizontalProgressDialog dialog, final ThrowingConsumer<Boolean> callback) {
        // The dialog is shown before the permission request so the user sees progress while
        // waiting. The failure paths below dismiss it again.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        // The first action runs when permission is granted. The second runs when it is denied and
        // only dismisses the dialog.
        activity.requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                NetworkInfo networkInfo = CommonUtils.getAvailableNetworkInfo();
                if (networkInfo != null) {
                    // On mobile data nothing downloads until the user picks continue. Cancel or
                    // back only dismisses the progress dialog, and the callback is not invoked.
                    if (CommonUtils.isMobileNetwork(networkInfo)) {
                        MessageDialog confirmDialog = new MessageDialog(activity);
                        confirmDialog.setMessage(activity.getString(R.string.download_4g_alert));
                        confirmDialog.setLeftButton(activity.getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                        confirmDialog.setRightButton(activity.getString(R.string.comtinue),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        allowMobileData = true;
                                        startDownload(url, md5, dialog, callback);
                                    }
                                });
                        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog1) {
                                dialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        startDownload(url, md5, dialog, callback);
                    }
                } else {
                    // With no usable network the dialog closes and a toast is shown, without
                    // calling back.
                    dialog.dismiss();
                    setKeepScreenOn(false);
                    activity.showToast(activity.getString(R.string.net_error));
                }
            }
        }, new ThrowingAction() {
            @Override
            public void run() throws Exception {
                dialog.dismiss();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void startDownload(final String url, final String md5,
                               final HorizontalProgressDialog dialog,
                               final ThrowingConsumer<Boolean> callback) {
        initDownloader();
        // Keeps the screen on for the transfer. The cancel, success, storage-failure and
        // final-failure paths clear the flag again.
        setKeepScreenOn(true);
        // A value of -1 makes the first progress event of this run only take a baseline rather
        // than compute a speed.
        lastBytes = -1;
        lastTime = System.currentTimeMillis();
        downloader.download(url, md5, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long total, long downloadedBytes) {
                // Any progress shows the connection is working, so the one automatic restart is
                // available again.
                retryCount = 0;
                // Percent of total, multiplied before dividing in long arithmetic; for example,
                // 512 of 2048 bytes gives 25.
                int prog = (int) (downloadedBytes * 100 / total);
                long speed = 0;
                if (lastBytes < 0) {
                    lastBytes = downloadedBytes;
                    lastTime = System.currentTimeMillis();
                } else {
                    // Speed is sampled at most about every 300 ms. Between samples speed stays 0
                    // and only the bar moves. For example, 150000 new bytes over 500 ms gives
                    // 150000*1000/500 = 300000 B/s.
                    if (System.currentTimeMillis() - lastTime > 300) {
                        long elapsed = System.currentTimeMillis() - lastTime;
                        speed = downloadedBytes - lastBytes;
                        // A byte count lower than the baseline is clamped to zero rather than
                        // shown as a negative speed.
                        if (speed < 0) {
                            speed = 0;
                        }
                        speed = speed * 1000 / elapsed;

                        lastBytes = downloadedBytes;
                        lastTime = System.currentTimeMillis();
                    }
                }
                if (speed > 0) {
                    // Bytes per second are formatted by CommonUtils.formatFileSize with base unit
                    // B and one decimal place, then suffixed with /s.
                    dialog.setPercentMessageAndProgress(CommonUtils.formatFileSize(speed, "B", 1) + "/s", prog);
                } else {
                    dialog.setProgress(prog);
                }
            }

            @Override
            public void onCancelled() {
                // Cancellation reports false but leaves the progress dialog as it is.
                setKeepScreenOn(false);
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(File file) {
                dialog.setPercentMessageAndProgress("", 100);
                dialog.dismiss();
                setKeepScreenOn(false);
                activity.showToast(activity.getString(R.string.download_success));
                try {
                    callback.accept(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                Logger.error(TAG, "CloudDownloadTask onError");
                NetworkInfo networkInfo = CommonUtils.getAvailableNetworkInfo();
                // One automatic restart is allowed when the network is connected and either not
                // mobile or mobile data was approved. Otherwise the retry dialog is scheduled
                // after 3 seconds.
                if (retryCount < 1 && networkInfo != null && networkInfo.isConnected()
                        && (allowMobileData || !CommonUtils.isMobileNetwork(networkInfo))) {
                    retryCount++;
                    Logger.error(TAG, "CloudDownloadTask onError retry!!");
                    startDownload(url, md5, dialog, callback);
                } else {
                    // After the delay, showRetryDialog checks the same condition again, so a
                    // connection that returns within the 3 seconds can still use the one automatic
                    // restart.
                    activity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRetryDialog(url, md5, dialog, callback);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onStorageUnavailable() {
                // Spends the automatic-restart allowance, so no later error in this run restarts
                // on its own.
                retryCount = 1;
                dialog.dismiss();
                setKeepScreenOn(false);
                activity.showToast(activity.getString(R.string.download_storage_unavailable));
                try {
                    callback.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChecking() {
                // Once the file reaches MD5 checking, a later error will not restart
                // automatically. The dialog switches to the checking message at 100 percent.
                retryCount = 1;
                dialog.setMessage(activity.getString(R.string.download_md5_checking));
                dialog.setPercentMessageAndProgress("", 100);
            }
        }, true);
    }

    private void showRetryDialog(final String url, final String md5,
                                 final HorizontalProgressDialog dialog,
                                 final ThrowingConsumer<Boolean> callback) {
        NetworkInfo networkInfo = CommonUtils.getAvailableNetworkInfo();
        if (retryCount < 1 && networkInfo != null && networkInfo.isConnected()
                && (allowMobileData || !CommonUtils.isMobileNetwork(networkInfo))) {
            retryCount++;
            Logger.error(TAG, "CloudDownloadTask onError retry!!");
            startDownload(url, md5, dialog, callback);
        } else {
            dialog.dismiss();
            setKeepScreenOn(false);

            // If the activity is destroyed (checked on API 17 and above) or finishing, no dialog
            // can be shown on it, so the caller gets false directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    activity.isDestroyed()) {
                notifyFailed(callback);
                return;
            }
            if (activity.isFinishing()) {
                notifyFailed(callback);
                return;
            }
            // Retry calls download rather than startDownload, so permission and the mobile-data
            // check run again. Cancel or back reports false.
            MessageDialog confirmDialog = new MessageDialog(activity);
            confirmDialog.setMessage(activity.getString(R.string.download_err_alert));
            confirmDialog.setLeftButton(activity.getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyFailed(callback);
                        }
                    });
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog1) {
                    notifyFailed(callback);
                }
            });
            confirmDialog.setRightButton(activity.getString(R.string.retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(url, md5, dialog, callback);
                        }
                    });
            confirmDialog.show();
        }
    }

    /**
     * Builds the path the downloader would write this URL to, naming the file with
     * DownloadOptions.toFileName. It does not check that the file exists.
     */
    public File getLocalFile(String url) {
        File cacheDisk = CommonUtils.getDiskCacheDir(activity, AppConfig.downloadDir);
        File folder = new File(cacheDisk, fileName);
        folder = new File(folder, new DownloadOptions().toFileName(url));
        return folder;
    }

    /**
     * Has effect only after a run has built the downloader. Null or empty URLs are ignored.
     */
    public void cancel(String url) {
        if (downloader != null && !TextUtils.isEmpty(url)) {
            downloader.cancel(url);
        }
    }

    /**
     * Reports failure to the caller, printing rather than propagating any exception the consumer
     * throws.
     */
    private static void notifyFailed(ThrowingConsumer<Boolean> callback) {
        try {
            callback.accept(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setKeepScreenOn(boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}

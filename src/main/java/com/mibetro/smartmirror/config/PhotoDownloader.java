/*
 * Downloads a list of camera photos one at a time into the app's default directory, with a
 * progress dialog and prompts for cancel and failure. startDownload builds the dialog and calls
 * downloadPhoto(0), and each onSuccess calls downloadPhoto(index + 1), so the run is a chain of
 * callbacks rather than a loop; it ends once the index passes the list size. The callbacks share
 * currentIndex, cancelled and both dialogs, and getCurrentImageUrl and getProgressText read
 * currentIndex, so it must be set before each download starts. The BusyListener is told when work
 * starts and when it pauses, fails or finishes.
 */
package com.mibetro.smartmirror.config;

import android.content.DialogInterface;
import android.view.View;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.model.CardvrPhoto;
import com.mibetro.smartmirror.ui.activity.gallery.BaseDeviceActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class PhotoDownloader {
    private BaseDeviceActivity activity;

    /**
     * Passed to getImageUrl, so every photo URL is built for the logged-in user.
     */
    private String userName;
    private FileDownloader downloader;
    private SimpleDateFormat dateFormat;

    private HorizontalProgressDialog progressDialog;
    private MessageDialog alertDialog;

    private List<CardvrPhoto> photos;
    private int currentIndex;
    /**
     * True for a list of one or fewer, which makes the bar follow bytes of that file instead of
     * the count of finished files.
     */
    private boolean singlePhoto;

    /**
     * While true, downloadPhoto returns at once, which halts the chain until a dialog button
     * clears it.
     */
    private boolean cancelled;

    private BusyListener listener;

    public PhotoDownloader(BaseDeviceActivity activity, List<CardvrPhoto> photos, final BusyListener listener) {
        this.activity = activity;
        this.photos = photos;
        this.listener = listener;

        this.userName = BaseApplication.fromContext(activity).getUserToken().getUserName();
        this.downloader = new FileDownloader.DownloaderBuilder(activity)
                .setDirectory(FileDownloader.resolveDirectory(activity, BaseApplication.fromContext(activity).getDefaultDirectory()))
                .setOptions(new DownloadOptions() {
                    // The file name is the last path segment of the URL, without the query string
                    @Override
                    public String toFileName(String url) {
                        int lastIndexStart = url.lastIndexOf("/") + 1;
                        int tokenIndexStart = url.lastIndexOf("?");
                        if (tokenIndexStart > 0) {
                            return url.substring(lastIndexStart, tokenIndexStart);
                        } else {
                            return url.substring(lastIndexStart);
                        }
                    }
                })
                .build();
        // The pattern matches the two name parts that parseTimestamp joins, and it uses the
        // default locale and time zone.
        this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        if (photos.size() > 1) {
            this.singlePhoto = false;
        } else {
            this.singlePhoto = true;
        }
    }

    public void startDownload() {

        // An empty list shows no dialog and leaves the busy state untouched.
        if (photos.size() <= 0) return;

        // Reset so a cancel left over from an earlier run does not stop this chain at its first
        // call.
        cancelled = false;
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.downloading));
        progressDialog.setPercentMessageAndProgress("", 0);
        // Fires when the dialog is cancelled, for example through the confirm button below, and
        // stops the transfer of the photo at currentIndex.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(getCurrentImageUrl());
            }
        });
        // Pauses rather than ends: the current transfer is dropped, and the user is asked whether
        // to stop; backing out restarts the same photo from the beginning.
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {

            @Override
            public void onCancel() {
                cancelled = true;
                listener.setBusy(false);

                downloader.cancel(getCurrentImageUrl());

                alertDialog = new MessageDialog(activity);
                alertDialog.setMessage(activity
                        .getString(R.string.download_cancel_confirm));
                alertDialog.setLeftButton(
                        activity.getString(R.string.cancel),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Must be cleared before downloadPhoto, or the call would return
                                // straight away.
                                cancelled = false;
                                downloadPhoto(currentIndex);
                            }
                        });
                alertDialog.setRightButton(
                        activity.getString(R.string.confirm),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Leaves cancelled true, so any later downloadPhoto call does
                                // nothing.
                                progressDialog.cancel();
                            }
                        });
                alertDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelled = false;
                                downloadPhoto(currentIndex);
                            }
                        });
                alertDialog.show();
            }
        });
        progressDialog.show();

        // The dialog is shown first because the download callbacks update it.
        downloadPhoto(0);
        listener.setBusy(true);
    }

    public void downloadPhoto(final int index) {
        if (cancelled) {
            return;
        }
        // Reached after the last photo succeeds, or when the user skips past the last index, and
        // ends the run with a success toast.
        if (index >= photos.size()) {
            listener.setBusy(false);
            progressDialog.dismiss();
            activity.showToast(activity.getString(R.string.sm_download_photo_success));
            return;
        }

        listener.setBusy(true);
        // Set before the download so cancel calls, names and progress text refer to this photo.
        currentIndex = index;

        downloader.download(getCurrentImageUrl(), null, new DownloadListener() {
            @Override
            public void onProgress(long max, long progress) {
                if (singlePhoto) {
                    // Multiplying before dividing keeps precision in long arithmetic, e.g. 512 of
                    // 2048 bytes gives (512 * 100) / 2048 = 25.
                    int now = (int) ((progress * 100) / max);
                    progressDialog.setPercentMessageAndProgress(getProgressText(), now);
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancelled() {
                listener.setBusy(false);
            }

            @Override
            public void onError() {
                listener.setBusy(false);
                String name = getCurrentName();
                // Keeps only the part between the last separator and the last dot, e.g.
                // "dir/a_b_c.jpg" becomes "a_b_c".
                name = name.substring(name.lastIndexOf(File.separator) + 1, name.lastIndexOf("."));
                String errorMessage = name + activity.getString(R.string.download_fail);
                alertDialog = new MessageDialog(activity);
                alertDialog.setMessage(errorMessage);
                // On the last photo there is nothing to skip to
                if (index + 1 >= photos.size()) {
                    // The last photo offers only cancel, which closes the progress dialog and ends
                    // the run.
                    alertDialog.setLeftButton(
                            activity.getString(R.string.cancel),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    listener.setBusy(false);
                                    progressDialog.dismiss();
                                }
                            });
                } else {
                    // Skip resets the bar to 0 and moves on to the next index.
                    alertDialog.setLeftButton(
                            activity.getString(R.string.jump),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    progressDialog.setPercentMessageAndProgress(getProgressText(), 0);
                                    downloadPhoto(index + 1);
                                }
                            });
                }
                // Retry downloads the same index again through the same chain.
                alertDialog.setRightButton(
                        activity.getString(R.string.retry),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                downloadPhoto(index);
                            }
                        });
                // Dismissing the error prompt ends the run the same way cancel does, with no
                // success toast.
                alertDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                listener.setBusy(false);
                                progressDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }

            @Override
            public void onStorageUnavailable() {
                // Storage trouble ends the whole run at once, without prompting for each photo.
                listener.setBusy(false);
                progressDialog.dismiss();
                activity.showToast(activity
                        .getString(R.string.download_storage_unavailable));
            }

            @Override
            public void onChecking() {
            }

            @Override
            public void onSuccess(File file) {
                if (!singlePhoto) {
                    // Counts finished files, e.g. the second of four (index 1) gives (2 * 100) / 4
                    // = 50.
                    int now = ((index + 1) * 100) / photos.size();
                    progressDialog.setPercentMessageAndProgress(getProgressText(), now);
                }
                // Only a non-empty file that exists and whose name yields a timestamp is recorded;
                // a failed parse returns -1 and skips recording, but the chain still goes on.
                if (file.exists() && file.length() > 0 &&
                        parseTimestamp(file.getName()) != -1) {
                    BaseApplication.fromContext(activity)
                            .onRecordEventExtended(file.getName(), file.getPath(),
                                    (short) 1, file.length(),
                                    parseTimestamp(file.getName()),
                                    activity.getDeviceChannel(),
                                    activity.getDeviceModule(),
                                    activity.getDeviceType(),
                                    activity.getCurrentDeviceId(), false, 0);
                }
                // Continues the chain; when index + 1 equals the size, this call finishes the run.
                downloadPhoto(index + 1);
            }
        }, true);
    }

    // File names look like prefix_date_time.ext; returns -1 if no timestamp can be read
    private Long parseTimestamp(String fileName) {
        // Example: "X_D_T.jpg" becomes "X_D_T", splits into three parts, and "D" + "T" is parsed
        // with yyyyMMddHHmmss; names with more or fewer underscore parts keep -1, and so does a
        // parse failure.
        long time = -1;
        if (fileName != null) {
            String temp = fileName.substring(0, fileName.lastIndexOf("."));
            String[] tempvalue = temp.split("_");
            if (tempvalue.length == 3) {
                String date = tempvalue[tempvalue.length - 2] + tempvalue[tempvalue.length - 1];

                try {
                    time = dateFormat.parse(date).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

        }
        return time;
    }

    public String getProgressText() {
        // One-based position, e.g. currentIndex 2 in five photos gives "(3/5)".
        return "(" + (currentIndex + 1) + "/" + photos.size() + ")";
    }

    public String getCurrentImageUrl() {
        // Depends on currentIndex, so cancel calls made from the dialogs target the transfer now
        // running.
        return photos.get(currentIndex).getImageUrl(userName);
    }

    public String getCurrentName() {
        return photos.get(currentIndex).getName();
    }

    /**
     * Receives true when a download step starts and false whenever the run pauses, fails, is
     * stopped or completes.
     */
    public interface BusyListener {
        void setBusy(boolean busy);
    }
}

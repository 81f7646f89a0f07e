/*
 * Shows whether a newer app build exists and lets the user download and install it. onCreate reads
 * the forceUpdate flag. When the app may not update itself, onCreate opens the store listing and
 * finishes; otherwise it builds a CloudDownloader, binds the views and calls loadOtaInfo.
 * loadOtaInfo queries OtaUpdateChecker and routes the answer to showUpToDate, showOtaInfo or
 * showNetworkError. showOtaInfo stores otaInfo, which startDownload and refreshActionButton read
 * later. refreshActionButton switches the action button between download and install, depending on
 * whether the downloader already holds a local file for the package URL, and downloadCallback runs
 * it again after download calls.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.update.OtaUpdateChecker;
import com.mibetro.midrive.app.model.AppOtaInfo;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.adapter.OtaInfoAdapter;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.ui.helpers.CloudDownloader;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpgradeActivity extends BaseActivity {
    private TextView versionText;
    private TextView versionDateText;
    private RecyclerView remarkList;
    private TextView actionButton;
    private TextView newerVersionText;

    /**
     * Set only by showOtaInfo. startDownload, refreshActionButton and the cancel listeners
     * dereference it, so they work only after a result with a new version has been shown.
     */
    private AppOtaInfo otaInfo;
    private CloudDownloader downloadManager;
    private SimpleDateFormat dateFormat;
    private HorizontalProgressDialog progressDialog;
    private MessageDialog confirmDialog;

    private TextView versionSizeText;
    private View newerView;
    private View infoView;

    /**
     * Kept across recreation through onSaveInstanceState, so a rotated screen still ends the
     * process when the user presses back.
     */
    private boolean forceUpdate;

    /**
     * Passed to every download call so the button is re-evaluated from the local file state; the
     * Boolean it receives is not used.
     */
    ThrowingConsumer<Boolean> downloadCallback = new ThrowingConsumer<Boolean>() {
        @Override
        public void accept(Boolean value) throws Exception {
            refreshActionButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ota);
        setTitle(R.string.app_upgrade);

        // The pattern comes from resources and is used by showUpdateInfo for the release date.
        dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyyMMdd));

        // After recreation the flag comes from the bundle written in onSaveInstanceState; on first
        // launch it comes from the intent extra, which defaults to false.
        if (savedInstanceState != null) {
            forceUpdate = savedInstanceState.getBoolean("forceUpdate", false);
        } else {
            forceUpdate = getIntent().getBooleanExtra("forceUpdate", false);
        }

        // Without in-app updating, send the user to the store listing instead
        if (!MiDrive.getInstance(this).shouldHandleEvent("self-renewal")) {
            // The market scheme is tried first. If startActivity throws, for example because no
            // app handles the scheme, the web listing is opened instead, and if that also fails
            // the error is only logged.
            try {
                String appPackageName = getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    String appPackageName = getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Reached whichever launch worked. Returning here means the downloader and views are
            // never created, so no other method of this activity may run on this path.
            finish();
            return;
        }

        // Downloads are kept under the ota/app relative path; refreshActionButton later asks this
        // same instance for the local file of the package URL.
        downloadManager = new CloudDownloader(this, "ota" + File.separator + "app", 1);

        // initViews must come before loadOtaInfo because the result callbacks write to these
        // views.
        initViews();
        loadOtaInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("forceUpdate", forceUpdate);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first and the kill follows, so the screen closes the usual way
        // when forceUpdate is false.
        super.onBackPressed();
        // A forced update may not be skipped: leaving this screen ends the app
        if (forceUpdate) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onPause() {
        // Open dialogs are closed when the screen leaves the foreground. Cancelling the progress
        // dialog goes through the OnCancelListener set in startDownload, which cancels the running
        // download.
        super.onPause();
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    private void initViews() {
        newerView = findViewById(R.id.newer);
        newerVersionText = (TextView) findViewById(R.id.newer_version);
        infoView = findViewById(R.id.info);

        versionText = (TextView) findViewById(R.id.version);
        versionDateText = (TextView) findViewById(R.id.version_date);
        versionSizeText = (TextView) findViewById(R.id.version_size);
        remarkList = (RecyclerView) findViewById(R.id.remark);
        actionButton = (TextView) findViewById(R.id.btn);
        // An empty listener until refreshActionButton installs the download or install action.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        remarkList.setLayoutManager(new LinearLayoutManager(this));
        remarkList.setItemAnimator(new DefaultItemAnimator());
        remarkList.setHasFixedSize(true);
    }

    /**
     * A new progress dialog is built for every download. Two cancel paths are wired to it, then it
     * is shown and the download starts with the dialog receiving progress.
     */
    private void startDownload() {
        progressDialog = new HorizontalProgressDialog(this);
        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.setPercentMessageAndProgress("", 0);
        // Any dialog cancel, such as the back key, onPause or the confirm button below, stops the
        // download for the current URL.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadManager.cancel(otaInfo.getFileUrl());
            }
        });

        // The dialog's own cancel control stops the download and asks for confirmation. Choosing
        // cancel or dismissing the question restarts it with the same URL, MD5 and progress
        // dialog. Confirming cancels the progress dialog, which cancels the URL again through the
        // listener above.
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                downloadManager.cancel(otaInfo.getFileUrl());

                confirmDialog = new MessageDialog(UpgradeActivity.this);
                confirmDialog.setMessage(getString(R.string.download_cancel_confirm));
                confirmDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadManager.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), progressDialog, downloadCallback);
                    }
                });
                confirmDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.cancel();
                    }
                });
                confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadManager.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), progressDialog, downloadCallback);
                    }
                });
                confirmDialog.show();
            }
        });

        progressDialog.show();

        // The URL and checksum come from otaInfo; the callback refreshes the button afterwards.
        downloadManager.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), progressDialog, downloadCallback);
    }

    public void loadOtaInfo() {
        this.showLoading();
        // The request start time is kept so the callbacks can pad the loading indicator to 500 ms.
        long start = System.currentTimeMillis();
        // Results are shown no sooner than 500 ms after the request started
        new OtaUpdateChecker(this, new ResultCallback<AppOtaInfo>() {
            @Override
            public void onSuccess(final AppOtaInfo appOtaInfo) {
                // Only a result that reports a new version is cached as JSON under saved.ota.info;
                // other results leave any earlier cached value as it was.
                if(appOtaInfo!=null && appOtaInfo.getNewVersion()) {
                    PreferenceUtils.put(UpgradeActivity.this, "saved.ota.info", JSON.toJSONString(appOtaInfo));
                }
                long end = System.currentTimeMillis();
                // For example, a check that took 120 ms waits 380 ms more; one that took 500 ms or
                // longer is posted with no delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        if(appOtaInfo!=null && appOtaInfo.getNewVersion()) {
                            showOtaInfo(appOtaInfo);
                        }else{
                            showUpToDate();
                        }
                    }
                }, ((end - start) < 500 ? (500 - (end - start)) : 0));

            }

            @Override
            public void onError(int i, String msg) {
                long end = System.currentTimeMillis();
                // Uses the same padding as the success path, so errors also appear no sooner than
                // 500 ms after the request.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        showNetworkError();
                    }
                }, ((end - start) < 500 ? (500 - (end - start)) : 0));
            }
        }).checkNewRom();
    }

    /**
     * Shows the installed version name and hides the details, the notes list and the action
     * button.
     */
    public void showUpToDate() {
        newerView.setVisibility(View.VISIBLE);
        newerVersionText.setText(getString(R.string.version_new, getCurrentVersionName()));
        infoView.setVisibility(View.GONE);
        remarkList.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    public void showNetworkError() {
        showNetworkErrorView(0);
    }

    /**
     * The server's new-version flag is not enough on its own: the update view is chosen only when
     * CommonUtils.isVersionLess reports the installed name below the offered version, and
     * otherwise the up-to-date view is shown.
     */
    public void showOtaInfo(AppOtaInfo appOtaInfo) {
        this.otaInfo = appOtaInfo;

        if (CommonUtils.isVersionLess(getCurrentVersionName(), appOtaInfo.getVersion())) {
            showUpdateInfo();
        } else {
            showUpToDate();
        }
    }

    /**
     * Without a release time, today's date is shown. Without a file size, the size text keeps
     * whatever it held before.
     */
    public void showUpdateInfo() {
        newerView.setVisibility(View.GONE);
        infoView.setVisibility(View.VISIBLE);
        remarkList.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        versionText.setText(getString(R.string.version_new, otaInfo.getVersion()));
        if (otaInfo.getReleaseTime() != null) {
            versionDateText.setText(dateFormat.format(new Date(otaInfo.getReleaseTime())));
        } else {
            versionDateText.setText(dateFormat.format(new Date()));
        }
        if (otaInfo.getFileSize() != null) {
            versionSizeText.setText(CommonUtils.formatFileSize(otaInfo.getFileSize(), "B", 0));
        }
        remarkList.setAdapter(new OtaInfoAdapter(this, otaInfo));

        refreshActionButton();
    }

    /**
     * Picks install or download from whether the downloader has an existing local file for the
     * package URL, and shows or hides the toolbar delete button to match.
     */
    public void refreshActionButton() {
        final File file = downloadManager.getLocalFile(otaInfo.getFileUrl());
        if (file != null && file.exists()) {
            actionButton.setText(R.string.install_now);
            setMoreButton(R.drawable.ic_home_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog d = new MessageDialog(UpgradeActivity.this);
                    d.setMessage(getString(R.string.vesion_delete_confirm));
                    d.setLeftButton(getString(R.string.cancel), null);
                    d.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                file.delete();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            // The file state is read again, so the button follows whether the file
                            // is really gone.
                            refreshActionButton();
                            showToast(getString(R.string.delete_success));
                        }
                    });
                    d.show();
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    Uri contentUri;
                    // From Android N on, plain file URIs may not be handed to other apps, so the
                    // APK is shared through FileProvider with a read grant; older versions pass a
                    // file URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        contentUri = FileProvider.getUriForFile(BaseApplication.getAppContext(), "com.mibetro.mijia.app.fileprovider", file);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        contentUri = Uri.fromFile(file);
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    startActivity(install);
                }
            });
        } else {
            // No local package yet: the button starts a download and the delete button is hidden.
            actionButton.setText(R.string.downloada_now);
            hideMoreButton();
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload();
                }
            });
        }
    }

    /**
     * Returns the installed versionName cut at the first plus sign, so 1.4.2+build7 becomes 1.4.2.
     * If the package lookup throws, it returns an empty string.
     */
    private String getCurrentVersionName() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}

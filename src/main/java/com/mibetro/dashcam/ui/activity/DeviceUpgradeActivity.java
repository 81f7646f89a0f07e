/*
 * Checks whether a newer firmware is offered for the dash cam identified by a BSSID. It then shows
 * either a status line (checking, up to date, or an error with a retry link) or the new version's
 * details, and downloads the firmware file to the local OTA directory. onCreate resolves the BSSID
 * and runs initViews, then checkUpdate, whose result reaches applyOtaInfo; that stores otaInfo
 * and, when the offer is newer than the recorded firmware, calls showNewVersionInfo. Download,
 * cancel, delete and updateDownloadState all read that stored otaInfo and the shared
 * CloudDownloader, and the bottom bar is chosen from whether the local file exists.
 */
package com.mibetro.dashcam.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ota.RomVersionCheckService;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.ui.BaseActivity;
import com.mibetro.dashcam.ui.adapter.OtaInfoAdapter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.CloudDownloader;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceUpgradeActivity extends BaseActivity {
    /**
     * Serves as both the intent extra key and the saved-state key for the device BSSID, so both
     * lookups in onCreate read the same entry.
     */
    public static final String EXTRA_BSSID = "bssid";

    /**
     * Holds the BSSID of the device being upgraded; it is set in onCreate before initViews and
     * checkUpdate, which both look the device up by it.
     */
    private String bssid;
    private RecyclerView otaDetailList;
    private TextView lastVersion, lastVersionDate, lastVersionSize;
    private SimpleDateFormat dateFormat;
    /**
     * Holds the offer accepted by applyOtaInfo; it stays null until a check reports a new version,
     * and the download button is made visible only after it is set.
     */
    private DBDeviceOtaInfo otaInfo;
    private ImageView deviceIcon, stateIcon;
    private View downloadButton;
    private TextView downloadSuccess, downloadSuccessSub;
    private View stateContainer, infoView, infoTitle, bottomContainer;
    private TextView stateInfo, retry;

    /**
     * Lives for the whole activity and is shared by the download, cancel and getLocalFile calls,
     * all keyed by the offer's file URL.
     */
    private CloudDownloader downloadManager;
    private HorizontalProgressDialog progressDialog;
    private MessageDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_device_upgrade);
        setTitle(R.string.fw_version);

        // Takes a saved BSSID over the intent extra, so a recreated activity keeps showing the
        // same device.
        if (savedInstanceState != null) {
            bssid = savedInstanceState.getString(EXTRA_BSSID);
        } else {
            bssid = getIntent().getStringExtra(EXTRA_BSSID);
        }
        dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyyMMdd));
        downloadManager = new CloudDownloader(this, DashCamUtils.getOtaDirectory(), 5);

        // initViews must run before checkUpdate, because showChecking and checkUpdate use
        // stateIcon, stateInfo and retry.
        initViews();
        checkUpdate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_BSSID, bssid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tears down any open dialog when the screen pauses; cancelling the progress dialog goes
        // through the cancel listener set in startDownload, which stops the running download.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private void initViews() {
        stateContainer = findViewById(R.id.state_container);
        stateIcon = findViewById(R.id.state_icon);
        stateInfo = findViewById(R.id.state_info);
        retry = findViewById(R.id.retry);
        infoView = findViewById(R.id.info);
        infoTitle = findViewById(R.id.info_title);
        deviceIcon = findViewById(R.id.device_icon);
        // Picks the device image from the plugin name; a name outside this list leaves whatever
        // image the layout sets.
        IPlatformPlugin plugin = DashCamUtils.findPluginForDevice(this, bssid);
        if ("MJDashCam".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mj_device_ota);
        } else if ("MAIDashCam".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mai_device_ota);
        } else if ("MJMirrorDashCam".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mj_mirror_device_ota);
        } else if ("MAIHisiDashCam".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_hisi_device_ota);
        } else if ("MAIHisiMirrorDashCam".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_ota);
        } else if ("MAIHisiDashCam2".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_hisi2_device_ota);
        } else if ("MAIDashCam1s".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mai1s_device_ota);
        } else if ("MJDashCam1s".equals(plugin.getPlugin())){
            deviceIcon.setImageResource(R.mipmap.dc_ic_midrv2_device_ota);
        } else if ("MAIStreamMediaDashCam".equals(plugin.getPlugin())) {
            deviceIcon.setImageResource(R.mipmap.dc_hisi_stream_media_ota);
        } else if ("MaiDashCamLowCostDown".equals(plugin.getPlugin())){
            deviceIcon.setImageResource(R.mipmap.dc_ic_mailowcost_device_ota);
        }

        lastVersion = findViewById(R.id.last_version);
        lastVersionDate = findViewById(R.id.last_version_date);
        lastVersionSize = findViewById(R.id.last_version_size);
        otaDetailList = findViewById(R.id.ota_detail_list);

        bottomContainer = findViewById(R.id.bottom_container);
        downloadButton = findViewById(R.id.download);
        downloadSuccess = findViewById(R.id.download_success);
        downloadSuccessSub = findViewById(R.id.download_success_sub);
        // Only this plugin gets the alternate text under the download-success message.
        if ("MAIHisiDashCam".equals(plugin.getPlugin())) {
            downloadSuccessSub.setText(R.string.dc_setting_device_ota_download_success_sub_1);
        }
        otaDetailList.setLayoutManager(new LinearLayoutManager(this));
        otaDetailList.setItemAnimator(new DefaultItemAnimator());
        otaDetailList.setHasFixedSize(true);


        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Starts the download only through the storage-permission request, with
               // startDownload handed to requestPermissions as the action.
               requestPermissions(new ThrowingAction() {
                   @Override
                   public void run() throws Exception {
                       startDownload();
                   }
               }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reruns the whole check, which hides the retry link again and restarts the
                // spinner.
                checkUpdate();
            }
        });
    }

    /**
     * Builds a fresh progress dialog for each attempt and starts downloading otaInfo's file
     * together with its MD5. There are two cancel routes: cancelling the dialog itself aborts the
     * download outright, while the dialog's own cancel control aborts it and then asks for
     * confirmation.
     */
    private void startDownload() {
        progressDialog = new HorizontalProgressDialog(DeviceUpgradeActivity.this);
        progressDialog.setMessage(getString(R.string.dc_downloading));
        progressDialog.setPercentMessageAndProgress("", 0);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadManager.cancel(otaInfo.getFileUrl());
            }
        });
        // Stops the download before the question is shown. Declining (left button) or dismissing
        // the confirmation starts it again into the same progress dialog. Confirming cancels the
        // progress dialog, which reaches the plain cancel listener above.
        progressDialog.setCancelListener(
                new HorizontalProgressDialog.OnProgressCancelListener() {
                    @Override
                    public void onCancel() {
                        downloadManager.cancel(otaInfo.getFileUrl());
                        confirmDialog = new MessageDialog(DeviceUpgradeActivity.this);
                        confirmDialog.setMessage(getString(R.string.download_cancel_confirm));
                        confirmDialog.setLeftButton(getString(R.string.cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downloadManager.download(otaInfo.getFileUrl(),
                                                otaInfo.getFileMd5(), progressDialog, downloadCallback);
                                    }
                                });
                        confirmDialog.setRightButton(getString(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        progressDialog.cancel();
                                    }
                                });
                        confirmDialog.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        downloadManager.download(otaInfo.getFileUrl(),
                                                otaInfo.getFileMd5(), progressDialog, downloadCallback);
                                    }
                                });
                        confirmDialog.show();
                    }
                });
        progressDialog.show();
        downloadManager.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), progressDialog, downloadCallback);
    }
    /**
     * Runs when a download attempt ends; the Boolean is ignored and the bottom bar is rebuilt from
     * whether the file is now on disk.
     */
    ThrowingConsumer<Boolean> downloadCallback =
            new ThrowingConsumer<Boolean>() {

                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    updateDownloadState();
                }
            };

    /**
     * Shows the spinner, looks up the recorded device and its firmware version, and asks
     * RomVersionCheckService for a newer ROM. Both outcomes are posted through handler so that the
     * checking state stays up for at least 500 ms.
     */
    private void checkUpdate() {
        showChecking();
        retry.setVisibility(View.GONE);
        final long startTime = System.currentTimeMillis();
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(this).getDeviceInfo(bssid);
        final DBDevice dbDevice = DeviceDatabase.getInstance(this).getDevice(bssid);
        // Sends "0.0.1" as the current version when no firmware version is recorded for the
        // device.
        String version = deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFWversion())
                ? deviceInfo.getFWversion() : "0.0.1";
        new RomVersionCheckService(this, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(final DBDeviceOtaInfo otaInfo) {
                // Delays the result by whatever is left of the 500 ms: a reply after 120 ms is
                // shown 380 ms later, and one after 700 ms is shown at once.
                long delta = System.currentTimeMillis() - startTime;
                // keep the checking state visible for at least 500 ms
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopChecking();
                        // Treats a reply without an offer, or one whose new-version flag is false,
                        // as up to date.
                        if (otaInfo != null && otaInfo.getNewVersion()) {
                            applyOtaInfo(otaInfo);
                        } else {
                            showLatestVersion();
                        }
                    }
                }, delta < 500 ? 500 - delta : 0);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                long delta = System.currentTimeMillis() - startTime;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopChecking();
                        showCheckError();
                    }
                }, delta < 500 ? 500 - delta : 0);
            }
        }).checkNewRom(dbDevice.getChannel(), dbDevice.getType(), dbDevice.getModule(),
                bssid, version, "a");
    }

    public void showChecking() {
        stateIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_refresh);
        stateInfo.setText(R.string.dc_setting_device_ota_checking);
        // Leaves an already spinning icon alone, as on a retry during a check, so the text and
        // icon are reset but no second animation is stacked. stopChecking clears the animation, so
        // the next check creates a new one.
        if (stateIcon.getAnimation() != null) {
            return;
        }
        RotateAnimation animation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animation.setDuration(1000);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        stateIcon.setAnimation(animation);
        animation.start();
    }

    public void stopChecking() {
        stateIcon.clearAnimation();
    }

    /**
     * Switches to the status-only layout, hiding the details, the list, the bottom bar and the
     * retry link.
     */
    public void showLatestVersion() {
        stateIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_success);
        stateInfo.setText(R.string.dc_setting_device_ota_newer);
        retry.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        otaDetailList.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);

    }

    /**
     * Uses the same status-only layout as showLatestVersion, but with the warning icon and the
     * retry link shown.
     */
    public void showCheckError() {
        stateIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_warn);
        stateInfo.setText(R.string.dc_setting_device_ota_check_error);
        retry.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);
        otaDetailList.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
    }

    /**
     * Stores the offer, then compares it with the recorded firmware version as a second check.
     * New-version details are shown when no device info is stored or when
     * CommonUtils.isVersionLess(recorded, offered) returns true; otherwise the up-to-date state is
     * shown.
     */
    public void applyOtaInfo(DBDeviceOtaInfo otaInfo) {
        this.otaInfo = otaInfo;
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(this).getDeviceInfo(bssid);
        if (deviceInfo == null
                || CommonUtils.isVersionLess(deviceInfo.getFWversion(), this.otaInfo.getVersion())) {
            showNewVersionInfo();
        } else {
            showLatestVersion();
        }
    }

    /**
     * Hides the status block and fills in otaInfo's version, release date and size, then lets
     * updateDownloadState set up the bottom bar.
     */
    public void showNewVersionInfo() {
        stateContainer.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        infoView.setVisibility(View.VISIBLE);
        otaDetailList.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);

        lastVersion.setText(getString(R.string.version_new, otaInfo.getVersion()));
        // Shows today's date when the release time is missing; a missing size is formatted as 0
        // bytes.
        if (otaInfo.getReleaseTime() != null) {
            lastVersionDate.setText(
                    dateFormat.format(new Date(otaInfo.getReleaseTime())));
        } else {
            lastVersionDate.setText("" + dateFormat.format(new Date()));
        }
        if (otaInfo.getFileSize() != null) {
            lastVersionSize.setText(CommonUtils.formatFileSize(otaInfo.getFileSize(), "B", 1));
        } else {
            lastVersionSize.setText(CommonUtils.formatFileSize(0, "B", 1));
        }
        otaDetailList.setAdapter(new OtaInfoAdapter(this, otaInfo, null));

        updateDownloadState();
    }

    /**
     * Switches between the "download" and "downloaded" states from the local file for otaInfo's
     * URL. With no file, the title and download button show and the extra toolbar button is
     * hidden. With a file, the success texts show, the title becomes INVISIBLE so it keeps its
     * space, and a delete button is offered.
     */
    public void updateDownloadState() {
        bottomContainer.setVisibility(View.VISIBLE);
        final File file = downloadManager.getLocalFile(otaInfo.getFileUrl());

        if (file == null || !file.exists()) {
            infoTitle.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadSuccess.setVisibility(View.GONE);
            downloadSuccessSub.setVisibility(View.GONE);
            hideMoreButton();
        } else {
            infoTitle.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.GONE);
            downloadSuccess.setVisibility(View.VISIBLE);
            downloadSuccessSub.setVisibility(View.VISIBLE);

            setMoreButton(R.drawable.ic_home_delete, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MessageDialog dialog = new MessageDialog(DeviceUpgradeActivity.this);
                    dialog.setMessage(getString(R.string.vesion_delete_confirm));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recomputes the state after the delete attempt, so the download
                            // button returns once the file is gone; if the file still exists, the
                            // downloaded state stays.
                            try {
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateDownloadState();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }
}

/*
 * Shows the OTA offer stored for the current device and sends an already downloaded firmware file
 * to the camera. onCreate loads the offer from DeviceDatabase by getBssid(), initViews wires the
 * push button, and refreshView fills in the version details. Pressing push, when the local file
 * exists, asks for confirmation, then startPush creates a presenter chosen by getPlatform() and
 * attaches it to the activity lifecycle. setUploading and setScreenKeepOn are public toggles for
 * the screen-on flag and the push button.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.ui.adapter.OtaInfoAdapter;
import com.mibetro.dashcam.ui.presenter.OtaPushPresenter;
import com.mibetro.dashcam.ui.presenter.impl.HisiOta2PushPresenterImpl;
import com.mibetro.dashcam.ui.presenter.impl.HisiOtaPushPresenterImpl;
import com.mibetro.dashcam.ui.presenter.impl.NewOtaPushPresenterImpl;
import com.mibetro.dashcam.ui.presenter.impl.OtaPushPresenterImpl;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.ui.helpers.CloudDownloader;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FWUpgradeActivity extends BaseDeviceActivity {

    private RecyclerView otaDetailList;
    private TextView lastVersion, lastVersionDate, lastVersionSize;
    private View pushButton;
    private SimpleDateFormat dateFormat;
    private DBDeviceOtaInfo otaInfo;
    private ImageView deviceIcon;
    private OtaPushPresenter pushPresenter;
    /**
     * Uses the same downloader setup as the download screen, but only to locate the local firmware
     * file from the offer's URL.
     */
    private CloudDownloader downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_fw_upgrade);
        setTitle(R.string.dc_device_ota);

        dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyyMMdd));

        // Read once and used without null checks in refreshView and the push handler, so a record
        // must exist for getBssid().
        otaInfo = DeviceDatabase.getInstance(this).getDeviceOtaInfo(getBssid());
        downloadManager = new CloudDownloader(this, DashCamUtils.getOtaDirectory(), 5);

        initViews();
        refreshView();
    }

    private void initViews() {
        lastVersion = findViewById(R.id.last_version);
        lastVersionDate = findViewById(R.id.last_version_date);
        lastVersionSize = findViewById(R.id.last_version_size);
        otaDetailList = findViewById(R.id.ota_detail_list);
        deviceIcon = findViewById(R.id.device_icon);
        pushButton = findViewById(R.id.push);
        otaDetailList.setLayoutManager(new LinearLayoutManager(this));
        otaDetailList.setItemAnimator(new DefaultItemAnimator());
        otaDetailList.setHasFixedSize(true);

        // Offers the push only when the firmware file is already on disk; otherwise the tap does
        // nothing.
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadManager.getLocalFile(otaInfo.getFileUrl());
                final File file = downloadManager.getLocalFile(otaInfo.getFileUrl());
                if (file != null && file.exists()) {
                    MessageDialog dialog = new MessageDialog(FWUpgradeActivity.this);
                    dialog.setMessage(getString(R.string.dc_device_ota_push_alert));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startPush(file);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Removes any previous presenter from the lifecycle first, so repeated pushes leave only the
     * newest one observing.
     */
    private void startPush(File file) {
        if (pushPresenter != null) {
            getLifecycle().removeObserver(pushPresenter);
        }
        // pick the push presenter that matches the device platform
        if ("MAIHisiDashCam".equals(getPlatform()) || "MAIHisiMirrorDashCam".equals(getPlatform())) {
            // Passes the file, its MD5 and the version to the Hisi presenters, the file and MD5 to
            // the 1s and low-cost presenter, and only the file on every other platform.
            pushPresenter = new HisiOtaPushPresenterImpl(FWUpgradeActivity.this, file, otaInfo.getFileMd5(), otaInfo.getVersion());
        } else if ("MAIHisiDashCam2".equals(getPlatform()) || "MAIStreamMediaDashCam".equals(getPlatform())){
            pushPresenter = new HisiOta2PushPresenterImpl(FWUpgradeActivity.this, file, otaInfo.getFileMd5(), otaInfo.getVersion());
        } else if ("MAIDashCam1s".equals(getPlatform()) || "MaiDashCamLowCostDown".equals(getPlatform())) {
            pushPresenter = new NewOtaPushPresenterImpl(FWUpgradeActivity.this, file, otaInfo.getFileMd5());
        } else {
            pushPresenter = new OtaPushPresenterImpl(FWUpgradeActivity.this, file);
        }
        // Registers the presenter before startPush, so it receives this activity's lifecycle
        // events during the push.
        getLifecycle().addObserver(pushPresenter);
        pushPresenter.startPush();
    }

    /**
     * While the firmware is being sent the screen stays on and the push button is off.
     */
    public void setUploading(boolean uploading) {
        getWindow().getDecorView().setKeepScreenOn(uploading);
        pushButton.setEnabled(!uploading);
    }

    /**
     * Picks the device image from the platform name; an unknown name keeps the image the layout
     * sets.
     */
    public void refreshView() {
        if ("MJDashCam".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mj_device_ota);
        } else if ("MAIDashCam".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mai_device_ota);
        } else if ("MJMirrorDashCam".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mj_mirror_device_ota);
        } else if ("MAIHisiDashCam".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_hisi_device_ota);
        } else if ("MAIHisiMirrorDashCam".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_ota);
        } else if ("MAIHisiDashCam2".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_hisi2_device_ota);
        } else if ("MAIDashCam1s".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_mai1s_device_ota);
        } else if ("MJDashCam1s".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_ic_midrv2_device_ota);
        } else if ("MAIStreamMediaDashCam".equals(getPlatform())) {
            deviceIcon.setImageResource(R.mipmap.dc_hisi_stream_media_ota);
        } else if ("MaiDashCamLowCostDown".equals(getPlatform())){
            deviceIcon.setImageResource(R.mipmap.dc_ic_mailowcost_device_ota);
        }

        lastVersion.setText(getString(R.string.version_new, otaInfo.getVersion()));
        // Null-checks lastVersionDate and lastVersionSize because findViewById returns null when
        // the layout lacks those views; the release date falls back to today and the size to 0
        // bytes.
        if (lastVersionDate != null) {
            if (otaInfo.getReleaseTime() != null) {
                lastVersionDate.setText(
                        dateFormat.format(new Date(otaInfo.getReleaseTime())));
            } else {
                lastVersionDate.setText("" + dateFormat.format(new Date()));
            }
        }
        if (lastVersionSize != null) {
            if (otaInfo.getFileSize() != null) {
                lastVersionSize.setText(CommonUtils.formatFileSize(otaInfo.getFileSize(), "B", 1));
            } else {
                lastVersionSize.setText(CommonUtils.formatFileSize(0, "B", 1));
            }
        }
        otaDetailList.setAdapter(new OtaInfoAdapter(this, otaInfo, null));
    }

    /**
     * Sets keep-screen-on through the device image view, which applies to the window while that
     * view is visible.
     */
    public void setScreenKeepOn(boolean keepOn) {
        deviceIcon.setKeepScreenOn(keepOn);
    }
}

/*
 * Hosts the live preview and controls for a connected dash camera, and switches behaviour on the
 * platform string from getPlatform(). onCreate builds the player, reads cached OTA info and calls
 * initPresenter. initPresenter inflates one of three control layouts and creates the matching
 * MainLoadPresenter, which it registers as a lifecycle observer. Player error and end callbacks,
 * and every snapshot download outcome, hand control back to that presenter through startLoad or
 * retry. Leaving through the back dialog runs disconnectDevice, which tears down the device
 * session and Wi-Fi by platform, then finishes.
 */
package com.mibetro.dashcam.ui.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.BackgroundMonitor;
import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.background.DashCamSessionManager;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.network.api.ExitRtspTask;
import com.mibetro.dashcam.ui.activity.bind.BindActivity;
import com.mibetro.dashcam.ui.presenter.MainLoadPresenter;
import com.mibetro.dashcam.ui.presenter.impl.HisiMainLoadPresenterImpl;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadV2PresenterImpl;
import com.mibetro.dashcam.ui.view.VideoPreviewContainer;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.CloudDownloader;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.MediaPlayerView;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;

import java.io.File;
import java.util.regex.Pattern;

public class MainActivity extends BaseDeviceActivity implements VideoPlayerCallback {

    public static final String FROM_DEVICE_USER_GUIDE_KEY = "from_device_user_guide";

    /**
     * Static, so it is shared by all instances and holds the connect key of whichever activity ran
     * onCreate last.
     */
    public static String connectKey;

    private static final String TAG = MainActivity.class.getSimpleName();

    private MediaPlayerView videoPlayer;

    private VideoPreviewContainer previewContainer;

    private DBDeviceOtaInfo newFirmwareInfo;

    /**
     * Created lazily by initSnapshotDownloader and reused for every later snapshot.
     */
    private FileDownloader snapshotDownloader;
    /**
     * Maps a firmware file URL to its cached local file in the OTA directory;
     * isFirmwareUpdateAvailable checks that file's presence.
     */
    private CloudDownloader cacheFileManager;

    private MainLoadPresenter loadPresenter;

    private CircleProgressDialog loadingDialog;

    private boolean fromDeviceUserGuide = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_main);

        // Restored state takes precedence over the intent extra, mirroring onSaveInstanceState;
        // both default to false when the value is absent.
        if (savedInstanceState != null) {
            fromDeviceUserGuide = savedInstanceState.getBoolean(FROM_DEVICE_USER_GUIDE_KEY, false);
        } else {
            fromDeviceUserGuide = getIntent().getBooleanExtra(FROM_DEVICE_USER_GUIDE_KEY, false);
        }

        connectKey = getDevice().getConnectKey();
        videoPlayer = VideoPlayerFactory.createPlayer();
        // Default ratio example: 1280.0 / 960.0 = 1.333 (4:3) for the two listed platforms, while
        // every other platform gets 16.0 / 9.0 ≈ 1.778.
        if (("MAIHisiDashCam2"
                .equals(getPlatform()))
                || "MAIStreamMediaDashCam".equals(getPlatform())) {
            videoPlayer.setDefaultRatio(1280.0 / 960.0);
        } else {
            videoPlayer.setDefaultRatio(16.0 / 9.0);
        }
        videoPlayer.setVideoPalyerActivity(this);
        // Read once here by BSSID and may be null; isFirmwareUpdateAvailable uses this stored
        // result rather than querying again.
        newFirmwareInfo = DeviceDatabase.getInstance(this).getDeviceOtaInfo(getBssid());
        cacheFileManager = new CloudDownloader(this, DashCamUtils.getOtaDirectory(), 5);
        // Must follow setContentView, because initPresenter looks up the preview container and the
        // view stubs in the inflated layout.
        initPresenter();

        setTitle(getDisplayName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FROM_DEVICE_USER_GUIDE_KEY, fromDeviceUserGuide);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs the player's back handling on stop, the same call used by onBackPressed and the
        // error/end callbacks; its boolean result is ignored here.
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
    }

    public boolean isFromDeviceUserGuide() {
        return fromDeviceUserGuide;
    }

    /**
     * isLoading and hasLoadError delegate straight to the presenter, so they rely on initPresenter
     * having run in onCreate.
     */
    public boolean isLoading() {
        return loadPresenter.isLoading();
    }

    @Override
    public boolean playNext() {
        return false;
    }

    public boolean hasLoadError() {
        return loadPresenter.hasError();
    }

    /**
     * Three platform groups each inflate their own control stub and get their own presenter
     * implementation. Any platform not listed gets the mstar_oprate layout and
     * MainLoadPresenterImpl. The lifecycle observer registration lets the presenter follow this
     * activity's lifecycle events.
     */
    private void initPresenter() {
        previewContainer = ((VideoPreviewContainer) findViewById(R.id.video_preview_container));
        previewContainer.attachPlayer(this, videoPlayer);
        if (("MAIHisiDashCam".equals(getPlatform()))
                || ("MAIHisiMirrorDashCam".equals(getPlatform()))
                || ("MAIHisiDashCam2".equals(getPlatform()))
                || ("MAIStreamMediaDashCam".equals(getPlatform()))
                ) {
            ((ViewStub) findViewById(R.id.hisi_oprate)).inflate();
            loadPresenter = new HisiMainLoadPresenterImpl(this, videoPlayer, previewContainer);
        } else if ("MJMirrorDashCam".equals(getPlatform())
                || "MJDashCam1s".equals(getPlatform())
                || "MAIDashCam1s".equals(getPlatform())
                || "MaiDashCamLowCostDown".equals(getPlatform())) {
            ((ViewStub) findViewById(R.id.mstar_oprate_V2)).inflate();
            loadPresenter = new MainLoadV2PresenterImpl(this, videoPlayer, previewContainer);
        } else {
            ((ViewStub) findViewById(R.id.mstar_oprate)).inflate();
            loadPresenter = new MainLoadPresenterImpl(this, videoPlayer, previewContainer);
        }
        getLifecycle().addObserver(loadPresenter);
    }

    /**
     * Returns true only when all of these hold: the device has a stored record, the cached OTA
     * info flags a new version, its firmware file already exists locally, and
     * CommonUtils.isVersionLess(device FW version, OTA version) is true. Any missing piece yields
     * false.
     */
    public boolean isFirmwareUpdateAvailable() {
        DBDeviceInfo info = DeviceDatabase.getInstance(this).getDeviceInfo(getBssid());
        if (info == null)
            return false;
        if (newFirmwareInfo != null) {
            if (newFirmwareInfo.getNewVersion()) {
                File f = cacheFileManager.getLocalFile(newFirmwareInfo.getFileUrl());
                if (f != null && f.exists()) {
                    return CommonUtils.isVersionLess(info.getFWversion(), newFirmwareInfo.getVersion());
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // If the player consumes the back press by returning true, nothing else happens.
        if (videoPlayer != null) {
            if (videoPlayer.onBackPressed()) {
                return;
            }
        }

        // While the presenter reports ready, back is ignored with no dialog. Otherwise the user
        // must confirm before exitActivity disconnects and finishes.
        if (loadPresenter.isReady()) {
            return;
        }

        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.dc_home_exit_toast));
        dialog.setLeftButton(getString(R.string.cancel), null);
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity();
            }
        });
        dialog.show();
    }

    /**
     * For the listed platforms, disconnectDevice only schedules its network teardown through a
     * task or the handler, so finish runs before Wi-Fi is actually dropped.
     */
    public void exitActivity() {
        disconnectDevice();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The display name is read again on every resume, not only in onCreate.
        setTitle(getDisplayName());
    }

    @Override
    public void onOrientationChanged(boolean requestLandscape) {
        if (requestLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            exitImmersiveMode();
            showTitleBar();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            enterImmersiveMode();

            hideTitleBar();
        }
    }

    public void enterImmersiveMode() {
        // ORs the sticky-immersive and hide-navigation bits into the current flags instead of
        // replacing them, so other visibility bits survive. exitImmersiveMode clears only those
        // same two bits.
        int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void exitImmersiveMode() {
        int flags = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onEncounteredError() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        loadPresenter.startLoad();
    }

    @Override
    public void onEndReached() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        loadPresenter.startLoad();
    }

    public void initSnapshotDownloader() {
        // Built only once; files go to the directory resolved from the application's default
        // directory, with default DownloadOptions.
        if (snapshotDownloader == null) {
            snapshotDownloader = new FileDownloader.DownloaderBuilder(this)
                    .setDirectory(FileDownloader.resolveDirectory(this,
                            BaseApplication.fromContext(this)
                                    .getDefaultDirectory()))
                    .setOptions(new DownloadOptions()).build();
        }
    }

    public void showSnapshot(final String snapshotPath) {
        Logger.debug(TAG, "showSnapshot:" + snapshotPath);
        initSnapshotDownloader();

        // The download starts 10 ms later on the activity's handler, not within this call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadSnapshot(snapshotPath);
            }
        }, 10);
    }

    public void downloadSnapshot(String snapshotPath)
    {
        snapshotDownloader.download(snapshotPath, null, new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long fileSize, long downloaded) {

            }

            // Every final outcome (success, cancel, failure, storage unavailable) calls retry on the
            // presenter.
            @Override
            public void onSuccess(File file) {
                Logger.debug(TAG, "showSnapshot load success");
                loadPresenter.retry();
                // Only an existing, non-empty file is recorded as an event, tagged with the
                // device's channel, module, type and BSSID. The success toast is shown either way.
                if (file.exists() && file.length() > 0) {
                    BaseApplication.fromContext(MainActivity.this)
                            .onRecordEventExtended(file.getName(), file.getPath(),
                                    (short) 1, file.length(),
                                    System.currentTimeMillis(), getChannel(), getModule(), getType(),
                                    getBssid(), false, 0);
                }
                showToast(getString(R.string.dc_snapshot_success));
            }

            @Override
            public void onCancelled() {
                loadPresenter.retry();
            }

            @Override
            public void onError() {
                Logger.debug(TAG, "showSnapshot load fail");
                loadPresenter.retry();
                showToast(getString(R.string.dc_snapshot_fail));
            }

            @Override
            public void onStorageUnavailable() {
                Logger.debug(TAG, "showSnapshot load fail");
                loadPresenter.retry();
                showToast(getString(R.string.dc_snapshot_fail));
            }

            @Override
            public void onChecking() {

            }
        }, true);
    }

    @Override
    public String getPlayerTitle(String fileName) {
        return null;
    }

    /**
     * The background monitor is dropped for every platform. If Wi-Fi is not on the BSSID given by
     * getBssid(), only the process network binding is released.
     */
    private void disconnectDevice(){
        BackgroundMonitor.getInstance(this).unregister();
        if (!CommonUtils.isWifiConnectedToBssid(this, getBssid())) {
            CommonUtils.unbindProcessFromNetwork(this);
            return;

        }

        // The application context is captured so the delayed Wi-Fi disconnect does not depend on
        // this activity, which exitActivity finishes right after this call.
        final Context context = getApplication();
        // For these platforms the RTSP session is exited first. On success and on error alike,
        // polling is cancelled, and 300 ms later the process is unbound from the network and
        // matching Wi-Fi is disconnected.
        if (("MJDashCam".equals(getPlatform()))
                || ("MAIDashCam".equals(getPlatform()))
                || ("MJMirrorDashCam".equals(getPlatform()))
                || ("MJDashCam1s".equals(getPlatform()))
                || ("MAIDashCam1s".equals(getPlatform()))
                || ("MaiDashCamLowCostDown".equals(getPlatform()))) {
            new ExitRtspTask(context, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    DeviceConnectionMonitor.getInstance(MainActivity.this).cancelPolling();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "ExitRtsp success!!!");
                            CommonUtils.unbindProcessFromNetwork(MainActivity.this);
                            // Wrapping the device file pattern in .* on both sides makes the regex
                            // match any string that contains that pattern anywhere.
                            CommonUtils.disconnectWifi(context, false, Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
                        }
                    }, 300);
                }

                @Override
                public void onError(int code, String msg) {
                    DeviceConnectionMonitor.getInstance(MainActivity.this).cancelPolling();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "ExitRtsp success!!!");
                            CommonUtils.unbindProcessFromNetwork(MainActivity.this);
                            CommonUtils.disconnectWifi(context, false, Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
                        }
                    }, 300);
                }
            }).execute();
        } else if (("MAIHisiDashCam".equals(getPlatform()))
                || ("MAIHisiMirrorDashCam".equals(getPlatform()))
                || ("MAIHisiDashCam2".equals(getPlatform()))
                || ("MAIHisiDashCam2".equals(getPlatform()))
                || ("MAIStreamMediaDashCam".equals(getPlatform()))
                ) {
            // These platforms have no RTSP exit step; only keep-alive is cancelled before the same
            // delayed unbind and disconnect. Platforms in neither list get no teardown beyond the
            // monitor unregister and the Wi-Fi check above.
            DashCamSessionManager.getInstance(this).cancelKeepAlive();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.unbindProcessFromNetwork(MainActivity.this);
                    CommonUtils.disconnectWifi(context, false, Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
                }
            }, 300);
        }
    }

    /**
     * Cancel simply finishes. Confirm opens BindActivity with the platform under the plugin key,
     * but only while the device is still in the database, and then finishes either way. Touching
     * outside the dialog does not dismiss it.
     */
    public void showConnectedByOtherDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.dc_device_connected_by_other, getDisplayName()));
        dialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainActivity.this.finish();
            }
        });
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceDatabase.getInstance(MainActivity.this).getDevice(getBssid()) != null) {
                    Bundle args = new Bundle();
                    args.putString("plugin", getPlatform());
                    CommonUtils.startActivity(MainActivity.this, BindActivity.class, args);
                }
                MainActivity.this.finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Any dialog already shown is dismissed first, so at most one loading dialog is held. An empty
     * message leaves the dialog's message unset.
     */
    public void showLoading(String message) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CircleProgressDialog(this);

        if (!TextUtils.isEmpty(message)) {
            loadingDialog.setMessage(message);
        }
        // The user cannot cancel it, so only hideLoading or a later showLoading removes it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}

/*
 * Runs the firmware update flow for a mirror device: find out whether the cloud has a newer
 * package, download it to the phone, then push it to the device over the device's Wi-Fi. onCreate
 * loads the cached device detail and calls fetchOtaInfo, whose RomCheckRequest result leads to
 * either the "no update" panel or the new version's details and remark list. refreshActionButton
 * then makes the button download through CloudDownloader, or push once the file is on disk. A push
 * checks the Wi-Fi link, asks the device for its version and free storage through VersionRequest,
 * and sends the file with SegmentUploader. The otaInfo field, set only by showOtaInfo, is read by
 * every later step, so nothing past the fetch can run before it is set.
 */
package com.mibetro.smartmirror.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.CloudDownloader;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.cardvr.SegmentUploader;
import com.mibetro.smartmirror.cardvr.VersionRequest;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.ota.RomCheckRequest;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.activity.gallery.WifiConnectActivity;
import com.mibetro.smartmirror.ui.adapter.OtaRemarkAdapter;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartMirrorUpgradeActivity extends BaseActivity {
    /**
     * Request code for WifiConnectActivity; onActivityResult matches on it to retry the device
     * version check after the user reconnects.
     */
    private static final int REQUEST_WIFI_CONNECT = 1;
    private View newerView;
    private View infoView;
    private TextView newerVersionText;
    private TextView infoTitleText;
    private TextView versionText;
    private TextView versionDateText;
    private TextView versionSizeText;
    private RecyclerView remarkList;
    private TextView actionButton;

    /**
     * Built in onCreate from a localized pattern resource and used only by showNewVersion to print
     * the release date.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Stores packages under the "ota/smartmirror" folder. getLocalFile on the package URL is the
     * only test the code uses to decide whether a package is already downloaded.
     */
    private CloudDownloader downloader;

    /**
     * Loaded once in onCreate for the current device id. It supplies the fields sent in the ROM
     * check, the version shown when no update exists, and the cached version compared in
     * isUpdateRequired.
     */
    private DBDeviceDetail deviceDetail;
    /**
     * Holds the cloud result after showOtaInfo runs. refreshActionButton, startDownload,
     * startUpload and checkVersionAndSpace all read it, so they must only run after a successful
     * fetch.
     */
    private DBDeviceOtaInfo otaInfo;

    /**
     * A new dialog is made on each startDownload. It is also handed to the downloader as the
     * progress target.
     */
    private HorizontalProgressDialog downloadDialog;
    /**
     * Shared by the download and push cancel prompts, so it holds whichever prompt was opened
     * last; onPause dismisses it.
     */
    private MessageDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sm_device_ota);
        setTitle(getString(R.string.sm_upgrade, MediaHelper.getProductForm(getPlugin(), this)));

        dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyyMMdd));
        // Only the folder is explained here; the third argument is passed through as given.
        downloader = new CloudDownloader(this,"ota" + File.separator + "smartmirror", 20);

        deviceDetail = DeviceCacheManager.getInstance(this).getDeviceDetail(getCurrentDeviceId());
        // Views are bound before the fetch, because the fetch callbacks write straight into them.
        initViews();
        fetchOtaInfo();

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen dismisses any open cancel prompt. Cancelling the download dialog
        // fires its OnCancelListener, which stops the transfer in the downloader.
        if(confirmDialog!=null&&confirmDialog.isShowing()){
            confirmDialog.dismiss();
        }
        if(downloadDialog!=null&&downloadDialog.isShowing()){
            downloadDialog.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // While the phone is on the device's Wi-Fi, leaving needs a confirmation. The confirm
        // button drops that network and closes the screen. Otherwise the screen only releases the
        // network binding and goes back normally.
        if (MediaHelper.isSsidMatchingDevice(this,getPlugin())){
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.sm_device_exit_toast, MediaHelper.getProductForm(getPlugin(),this)));
            dialog.setLeftButton(getString(R.string.cancel),null);
            dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undoes the process binding that startUpload makes with bindProcessToWifi,
                    // before any Wi-Fi network is dropped.
                    CommonUtils.unbindProcessFromNetwork(SmartMirrorUpgradeActivity.this);
                    // The first plugin name uses its own SSID pattern, and every other listed name
                    // uses the second pattern. A plugin not in this chain disconnects nothing, but
                    // the screen still finishes.
                    if(getPlugin().equals("70maiSmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*70mai-.*"));
                    }else if(getPlugin().equals("MJSmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }else if(getPlugin().equals("70mai2SmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }else if(getPlugin().equals("70mai3SmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }else if(getPlugin().equals("70mai4SmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }else if(getPlugin().equals("70mai5SmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }else if(getPlugin().equals("70mai6SmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }else if(getPlugin().equals("FordSmartMirror")){
                        CommonUtils.disconnectWifi(getApplicationContext(),false, Pattern.compile(".*MAIOS-.*"));
                    }
                    finish();
                }
            });
            dialog.show();
        }else {
            CommonUtils.unbindProcessFromNetwork(this);
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. After a 500 ms pause the SSID is tested again, and the
        // version check runs only if the phone is now on the device's network. If it is not,
        // nothing happens.
        if (requestCode == REQUEST_WIFI_CONNECT) {// 重连设备完成

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MediaHelper.isSsidMatchingDevice(SmartMirrorUpgradeActivity.this, getPlugin())) {
                        SmartMirrorUpgradeActivity.this.checkNewVersion();
                    }
                }
            }, 500);
        }
    }

    private void initViews() {
        newerView = findViewById(R.id.newer);
        newerVersionText = findViewById(R.id.newer_version);
        infoView = findViewById(R.id.info);
        infoTitleText = findViewById(R.id.info_title);
        infoTitleText.setText(getString(R.string.sm_upgrade_info_title,  MediaHelper.getProductForm(getPlugin(), this)));
        versionText = findViewById(R.id.version);
        versionDateText = findViewById(R.id.version_date);
        versionSizeText = findViewById(R.id.version_size);
        remarkList = findViewById(R.id.remark);
        actionButton = findViewById(R.id.btn);
        // The header icon is chosen by plugin name; any unlisted name gets the first icon.
        ImageView imghead = findViewById(R.id.icon);
        if("MJSmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mj_device_ota);
        }else if("70maiSmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mai_device_ota);
        }else if("70mai2SmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mai2_device_ota);
        }else if("70mai3SmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mai3_device_ota);
        }else if("70mai4SmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mai4_device_ota);
        }else if("70mai5SmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mai5_device_ota);
        }else if("70mai6SmartMirror".equals(getPlugin())){
            imghead.setImageResource(R.mipmap.sm_ic_mai4_device_ota);
        }else {
            imghead.setImageResource(R.mipmap.sm_ic_mj_device_ota);
        }
        // This listener does nothing. refreshActionButton replaces it with the download or push
        // handler once a new version is shown.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        remarkList.setLayoutManager(new LinearLayoutManager(this));
        remarkList.setItemAnimator(new DefaultItemAnimator());
        remarkList.setHasFixedSize(true);
    }

    public void fetchOtaInfo() {//获取最新版本
        showLoading();
        // The start time is recorded so that both callbacks can keep the loading indicator up for
        // at least 500 ms.
        final long startTime= System.currentTimeMillis();
        new RomCheckRequest(this, new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(final DBDeviceOtaInfo info) {

                // The delay is 500 minus the elapsed time, floored at zero. A reply after 180 ms
                // waits another 320 ms; a reply after 700 ms is handled at once.
                long elapsed= System.currentTimeMillis()-startTime;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        // A null result or one without a new version shows the "no update" panel.
                        // Only this branch reaches showOtaInfo, so otaInfo stays unset otherwise.
                        if (info != null && info.getNewVersion()) {
                            SmartMirrorUpgradeActivity.this.showOtaInfo(info);
                        } else {
                            SmartMirrorUpgradeActivity.this.showNoUpdate();
                        }
                    }
                },elapsed<500?500-elapsed:0);
            }

            @Override
            public void onError(final int code, final String msg) {
                long elapsed= System.currentTimeMillis()-startTime;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                       SmartMirrorUpgradeActivity.this.showFetchError();
                    }
                },elapsed<500?500-elapsed:0);
            }
        }).requestRomCheck(deviceDetail.getChannel(), deviceDetail.getType(), deviceDetail.getModule(), deviceDetail.getDeviceID(), deviceDetail.getSoftwareVersionNumber(), deviceDetail.getSoftwareSubVersion());
    }

    public void showNoUpdate() {//没有最新版本
        newerView.setVisibility(View.VISIBLE);
        // With no update, the panel shows the device's current version from the cache rather than
        // anything from the cloud.
        newerVersionText.setText(getString(R.string.version, deviceDetail.getSoftwareVersionNumber()));
        infoView.setVisibility(View.GONE);
        remarkList.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    public void showFetchError() {//获取版本信息失败
        // Any fetch failure shows the shared network error view; the error code and message are
        // not used.
        showNetworkErrorView(0);
    }

    public void showOtaInfo(DBDeviceOtaInfo otaInfo) {//显示
        // Kept in a field because the download, delete, push and version checks read it long after
        // this call.
        this.otaInfo = otaInfo;
        if (otaInfo.getNewVersion()) {
            showNewVersion();//有最新版本
        } else {
            showNoUpdate();
        }
    }

    public void showNewVersion() {
        newerView.setVisibility(View.GONE);
        infoView.setVisibility(View.VISIBLE);
        remarkList.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        versionText.setText(getString(R.string.version_new, otaInfo.getVersion()));
        // The release time is read as epoch milliseconds by Date(long). When it is missing,
        // today's date is shown instead.
        if (otaInfo.getReleaseTime() != null) {
            versionDateText.setText(dateFormat.format(new Date(otaInfo.getReleaseTime())));
        } else {
            versionDateText.setText(dateFormat.format(new Date()));
        }
        // When no size is given, the size text keeps whatever it held before.
        if (otaInfo.getFileSize() != null) {
            versionSizeText.setText(CommonUtils.formatFileSize(otaInfo.getFileSize(), "B", 0));
        }
        remarkList.setAdapter(new OtaRemarkAdapter(this, otaInfo));

        refreshActionButton();
    }

    /**
     * Set in startUpload from the local file's length and used as the divisor in onProgress.
     */
    private long fileSize;

    /**
     * Switches the button by what is on disk: "push now" plus a delete option when the package
     * file exists, "download now" otherwise. The method runs again after a download, a delete, a
     * failed push and a finished push, so the button always matches the disk.
     */
    public void refreshActionButton() {

        final File localFile = downloader.getLocalFile(otaInfo.getFileUrl());
        if (localFile != null && localFile.exists()) {//存在本地
            actionButton.setText(R.string.push_now);//现在推送
            setMoreButton(R.drawable.ic_home_delete, new View.OnClickListener() {//删除本地文件
                @Override
                public void onClick(View v) {
                    final MessageDialog dialog = new MessageDialog(SmartMirrorUpgradeActivity.this);
                    dialog.setMessage(getString(R.string.sm_upgrade_del_alert));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                localFile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Re-reading the disk here turns the button back to "download" once
                            // the file is gone.
                            refreshActionButton();
                            showToast(getString(R.string.delete_success));
                        }
                    });
                    dialog.show();
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {//现在推送 开始上传
                @Override
                public void onClick(View v) {
                    onActionClick();
                }
            });
        } else {// 不存在本地
            actionButton.setText(R.string.downloada_now);//立即下载
            // There is no local file to delete, so the delete option is hidden.
            hideMoreButton();//删除
            actionButton.setOnClickListener(new View.OnClickListener() {//立即下载 开始下载
                @Override
                public void onClick(View v) {
                    startDownload();
                }
            });
        }
    }

    /**
     * Pushing needs the phone on the device's Wi-Fi. Without it, the user is offered
     * WifiConnectActivity with auto_connect set, and onActivityResult retries from there. With it,
     * the device version check starts.
     */
    private void onActionClick() {
        if (!MediaHelper.isSsidMatchingDevice(this,getPlugin())) {
            final MessageDialog dilaog = new MessageDialog(this);
            dilaog.setMessage(getResources().getString(R.string.sm_not_connect, MediaHelper.getProductForm(getPlugin(),SmartMirrorUpgradeActivity.this)));
            dilaog.setLeftButton(getResources().getString(R.string.cancel), null);
            dilaog.setRightButton(getResources().getString(R.string.go_connect), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = createIntent(WifiConnectActivity.class);
                    intent.putExtra("auto_connect", true);
                    startActivityForResult(intent, REQUEST_WIFI_CONNECT);//自动连接WIFI
                }
            });
            dilaog.show();
        } else {
            checkNewVersion();
        }
    }

    private void startDownload() {
        downloadDialog = new HorizontalProgressDialog(this);

        downloadDialog.setMessage(getString(R.string.sm_upgrade_progress_downloading,  MediaHelper.getProductForm(getPlugin(), this)));
        downloadDialog.setPercentMessageAndProgress("", 0);
        // This listener covers the system cancel: the back key, a tap outside, or the cancel call
        // from onPause. It only stops the transfer. The dialog's own cancel button goes to the
        // listener below.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(otaInfo.getFileUrl());
            }
        });
        downloadDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                // The transfer is stopped before the prompt appears. "Continue", or dismissing the
                // prompt, restarts the download with the same URL and MD5. "Confirm" cancels the
                // progress dialog, whose OnCancelListener calls downloader.cancel once more.
                downloader.cancel(otaInfo.getFileUrl());
                confirmDialog = new MessageDialog(SmartMirrorUpgradeActivity.this);
                confirmDialog.setMessage(getString(R.string.sm_upgrade_cancel));
                confirmDialog.setLeftButton(getString(R.string.comtinue), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloader.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), downloadDialog, downloadCallback);
                    }
                });
                confirmDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadDialog.cancel();
                    }
                });
                confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloader.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), downloadDialog, downloadCallback);
                    }
                });
                confirmDialog.show();
            }
        });
        downloadDialog.show();
        downloader.download(otaInfo.getFileUrl(), otaInfo.getFileMd5(), downloadDialog, downloadCallback);
    }

    /**
     * The boolean result is ignored. The button is rebuilt from the disk either way, so only a
     * file that really exists turns it into "push now".
     */
    ThrowingConsumer<Boolean> downloadCallback = new ThrowingConsumer<Boolean>() {
        @Override
        public void accept(Boolean aBoolean) throws Exception {//下载完成
            refreshActionButton();
        }
    };

    private void startUpload() {
        // Binds the process to Wi-Fi, so the uploader's traffic goes over the device network.
        // onBackPressed undoes this with unbindProcessFromNetwork.
        CommonUtils.bindProcessToWifi(this);
        final String fileUrl = otaInfo.getFileUrl();
        final File localfile = downloader.getLocalFile(otaInfo.getFileUrl());//本地升级包文件
        // A push is reached only from the "push now" branch or its retry, which were offered
        // because the local file existed.
        fileSize = localfile.length();

        // Keeps the screen on for the whole push. onFailure, onComplete and a confirmed cancel
        // turn this off again.
        actionButton.setKeepScreenOn(true);//屏幕常亮
        // Each push gets a new uploader and a new progress dialog; both fields are read by the
        // callbacks and the cancel listeners.
        this.uploader = new SegmentUploader(this, uploadCallback);
        uploadDialog = new HorizontalProgressDialog(this);
        uploadDialog.setMessage(getString(R.string.sm_upgrade_progress_uploading,  MediaHelper.getProductForm(getPlugin(), this)));
        uploadDialog.setPercentMessageAndProgress("0%", 0);
        uploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                uploader.cancel();
            }
        });
        // The dialog's cancel button pauses the push through uploader.cancel and then asks the
        // user. "Cancel", or dismissing the prompt, resumes with the same callback. "Confirm"
        // clears the keep-screen-on flag and cancels the dialog, which calls uploader.cancel again
        // through the OnCancelListener.
        uploadDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                uploader.cancel();
                confirmDialog = new MessageDialog(SmartMirrorUpgradeActivity.this);
                confirmDialog.setMessage(getString(R.string.sm_upgrade_push_cancel,  MediaHelper.getProductForm(getPlugin(), SmartMirrorUpgradeActivity.this)));
                confirmDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploader.resume(uploadCallback);
                    }
                });
                confirmDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionButton.setKeepScreenOn(false);
                        uploadDialog.cancel();
                    }
                });
                confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        uploader.resume(uploadCallback);
                    }
                });
                confirmDialog.show();
            }
        });
        uploadDialog.show();

        // The description is split on newlines into a JSON array under "message". For example,
        // "Fix A\nFix B" becomes {"message":["Fix A","Fix B"]}. An empty description sends
        // {"message":[]}.
        JSONArray array = new JSONArray();
        if (!TextUtils.isEmpty(otaInfo.getDesc())) {
            String[] descList = otaInfo.getDesc().split("\n");
            if (descList != null) {
                for (String desc : descList) {
                    array.put(desc);
                }
            }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", array);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Sends the user name, the local file, a file name that DownloadOptions derives from the
        // package URL, the MD5 and the JSON remarks.
        uploader.startUpload(BaseApplication.fromContext(this).getUserToken().getUserName(), localfile, new DownloadOptions().toFileName(fileUrl), otaInfo.getFileMd5(), obj.toString());
    }

    SegmentUploader uploader;
    HorizontalProgressDialog uploadDialog;

    SegmentUploader.UploadListener uploadCallback = new SegmentUploader.UploadListener() {

        @Override
        public void onStart(long totalLength) {

        }

        @Override
        public void onProgress(long sent) {
            // sent*100 is computed in long before dividing, so large files do not overflow an int.
            // For example, 3145728 of 12582912 bytes gives 25.
            int progress = (int) (sent * 100 / fileSize);
            uploadDialog.setPercentMessageAndProgress(progress + "%", progress);
        }

        @Override
        public void onFailure() {

            // On failure the dialog closes, the screen may sleep again and the button is rebuilt.
            // Retry goes back through onActionClick, so the Wi-Fi and version checks run again
            // before a new uploader starts.
            uploadDialog.dismiss();
            actionButton.setKeepScreenOn(false);
            SmartMirrorUpgradeActivity.this.refreshActionButton();
            MessageDialog dialog = new MessageDialog(SmartMirrorUpgradeActivity.this);
            dialog.setMessage(getString(R.string.sm_upgrade_push_fail));
            dialog.setLeftButton(getString(R.string.cancel), null);
            dialog.setRightButton(getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SmartMirrorUpgradeActivity.this.onActionClick();
                }
            });
            dialog.show();
        }

        @Override
        public void onComplete() {
            // Progress is set to 100% before dismissing, so the bar never ends on a partial value.
            uploadDialog.setPercentMessageAndProgress("100%", 100);
            uploadDialog.dismiss();
            actionButton.setKeepScreenOn(false);

            MessageDialog dialog = new MessageDialog(SmartMirrorUpgradeActivity.this);
            dialog.setMessage(getString(R.string.sm_upgrade_push_success, MediaHelper.getProductForm(getPlugin(),SmartMirrorUpgradeActivity.this)));
            dialog.setSingleButton(getString(R.string.know), null);
            dialog.show();
            SmartMirrorUpgradeActivity.this.refreshActionButton();
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Asks the device for its firmware version and free storage; the push starts only when
     * checkVersionAndSpace returns true. Error code -3 shows its message in a dialog, and any
     * other code shows it as a toast.
     */
    public void checkNewVersion() {
        showLoading();
        new VersionRequest(this, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                hideLoadingDialog();
                // A missing "version" arrives as an empty string, which isUpdateRequired treats as
                // needing the update. A missing storage value becomes -1, which hasEnoughSpace
                // treats as unknown.
                if (SmartMirrorUpgradeActivity.this.checkVersionAndSpace(data.optString("version"), data.optLong("availableStorage", -1))) {//获取到设备内部版本信息
                    SmartMirrorUpgradeActivity.this.startUpload();//开始上传
                }
            }

            @Override
            public void onError(int code, final String msg) {
                hideLoadingDialog();
                if (code == -3) {
                    final MessageDialog dialog = new MessageDialog(SmartMirrorUpgradeActivity.this);
                    dialog.setMessage(msg);
                    dialog.setSingleButton(getString(R.string.know), null);
                    dialog.show();
                } else {
                    showToast(msg);
                }
            }
        }).requestVersion(BaseApplication.fromContext(this).getUserToken().getUserName());
    }

    /**
     * Returns true only when an update is allowed and there is room. If the device already reports
     * the package's version, the user is told it is installed. If an update is not allowed, the
     * user is offered a fresh fetchOtaInfo. If there is too little space, the user is told so.
     * Every path but the first true one returns false after showing its dialog.
     */
    private boolean checkVersionAndSpace(String cardVersion, long cardStorage) {//检查版本磁盘
        String apiVersion = otaInfo.getVersion();
        String currrentVersion = deviceDetail.getSoftwareVersionNumber();
        Long apiSize = otaInfo.getFileSize();
        Logger.debug("ApiCheckVersion = " + cardVersion + " / " + cardStorage);
        if (apiVersion != null && apiVersion.equals(cardVersion)) {//已经安装过了,不能推送了
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.sm_upgrade_already_newversion, MediaHelper.getProductForm(getPlugin(),this)));
            dialog.setSingleButton(getString(R.string.know), null);
            dialog.show();
        } else if (isUpdateRequired(currrentVersion, apiVersion, cardVersion)) {//可以升级
            if (hasEnoughSpace(apiSize, cardStorage)) {
                return true;
            } else {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.sm_upgrade_space_not_enough, MediaHelper.getProductForm(getPlugin(),this)));
                dialog.setSingleButton(getString(R.string.know), null);
                dialog.show();
            }
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.sm_upgrade_over_newversion, MediaHelper.getProductForm(getPlugin(),this)));
            dialog.setLeftButton(getString(R.string.know), null);
            dialog.setRightButton(getString(R.string.sm_upgrade_recheck_newversion), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchOtaInfo();
                }
            });
            dialog.show();
        }
        return false;
    }
    /**
     * The arguments are the cached device version, the cloud package version and the version the
     * device reports. An empty device version means update. An empty package version means no
     * update. A cached version that differs numerically from the reported one blocks the update.
     * Otherwise the update goes ahead only if the device is older. For example, cached "1.2.3",
     * device "1.2.3" and package "1.3.0" give 1002003 < 1003000, so true.
     */
    public boolean isUpdateRequired(String cardcurrentVersion, String apiNewVersion,String apiCardVersion) {
        if (apiCardVersion == null) {
            return true;
        }
        if (TextUtils.isEmpty(apiCardVersion)) {
            return true;
        }
        long apiCardVer = parseVersionCode(apiCardVersion);
        if (apiNewVersion == null) {
            return false;
        }
        if (TextUtils.isEmpty(apiNewVersion)) {
            return false;
        }
        long apiNewVer = parseVersionCode(apiNewVersion);
        if (!TextUtils.isEmpty(cardcurrentVersion) && parseVersionCode(cardcurrentVersion) != apiCardVer) {
            return false;
        }
        return apiCardVer < apiNewVer;
    }
    /**
     * A negative storage value means the device did not report it (optLong defaults to -1). That
     * case passes, as does a missing file size, so the upload is tried anyway.
     */
    public boolean hasEnoughSpace(Long fileSize,long storage) {
        if (storage < 0 || fileSize == null) { // unknown
            return true;
        }
        // Requires strictly less than the free storage: a 500-byte file with 500 bytes free fails,
        // and with 501 bytes free it passes.
        return fileSize - storage < 0;
    }

    /**
     * Weights each dotted part by 1000 raised to its position from the right, so "1.2.3" becomes
     * 1*1000000 + 2*1000 + 3 = 1002003. Ordering only holds for parts below 1000, since a larger
     * part carries into the next place.
     */
    public long parseVersionCode(String version) {
        String[] values = version.split("\\.");
        long result = 0;
        for (int i = 0; i < values.length; i++) {
            // A part that fails to parse adds nothing but keeps its weight, so "1.x.3" gives
            // 1000003.
            int sub = values.length - i - 1;
            try {
                // Math.pow yields a double, and the compound assignment narrows the sum back to
                // long on every step.
                result += Integer.parseInt(values[i]) * Math.pow(1000, sub);
            } catch (Exception e) {

            }
        }
        return result;
    }
}

/*
 * Shows the detail page for one video feed item. The feed arrives as JSON under FEED_EXTRA. Two
 * services then fetch the video record and the poster's profile at the same time, and refreshView
 * renders the page and starts playback only once both have arrived. Playback runs in a player
 * fragment that reports back through the controller, quality-popup and player callbacks
 * implemented here, which handle full-screen switching, quality changes and load errors. A
 * more-menu copies the feed link, saves the video through a lazily built FileDownloader behind a
 * storage permission, or deletes the feed and returns its id to the caller, while a forward menu
 * shares the feed page with a compressed cover thumbnail.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.feed.FeedDeleteService;
import com.mibetro.midrive.app.api.feed.UserInfoService;
import com.mibetro.midrive.app.api.feed.UserVideoService;
import com.mibetro.midrive.app.api.feed.VideoPlayedService;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.app.model.FeedUserInfo;
import com.mibetro.midrive.app.model.FeedVideo;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.view.ActionPopupWindow;
import com.mibetro.midrive.app.ui.view.ActionSheet;
import com.mibetro.midrive.app.ui.view.ForwardMenu;
import com.mibetro.midrive.app.ui.view.ZoneMediaController;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.widget.CircleImageView;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for the controller's download and quality buttons, the quality popup's
 * toggle and the player's prepare, error and orientation events, so the playback state lives in
 * the fields below.
 */
public class MyZoneVideoActivity extends BaseActivity implements View.OnClickListener, ZoneMediaController.ZoneMediaListener,
        ActionPopupWindow.QualityPopupListener,
        VideoPlayerCallback {
    private static final String TAG = "MyZoneVideoActivity";

    /**
     * Key for the feed JSON both in the launching intent and in the saved instance state.
     */
    public static final String FEED_EXTRA = "feed";

    /**
     * These two are filled by the two requests in loadData; refreshView renders content only when
     * both are non-null.
     */
    private FeedUserInfo userInfo;
    private FeedVideo feedVideo;
    private Feed feed;
    /**
     * Set by the failure of either request; once true, refreshView shows the network error view
     * instead of content, even if the other request later succeeds.
     */
    private boolean loadFailed;
    /**
     * Keeps the network error view from being shown a second time when both requests fail.
     */
    private boolean errorShown;

    /**
     * Guards recordView so the played report is sent at most once per activity instance, even if
     * the player prepares again after a quality switch.
     */
    private boolean viewRecorded;
    /**
     * True while the uncompressed URL is the source; set when no compressed URL exists or by the
     * quality popup, and read to label the quality button and preselect the popup.
     */
    private boolean useOriginalUrl = false;

    /**
     * The raw JSON is kept next to the parsed Feed so onSaveInstanceState can store it unchanged.
     */
    private String feedJson;

    private ImageDisplayer imageLoader;
    private FileDownloader downloader;
    private ISnsManager shareManager;

    private LinearLayout contentLayout;//内容框架
    private View paddingView;
    private ZoneMediaController mediaController;
    private PositionProvider videoPlayer;
    private CircleImageView avatarView;
    private TextView nameView;
    private TextView deviceView;
    private TextView timeView;
    private TextView commentView;
    private LinearLayout topContent;
    private RelativeLayout playContent;
    private LinearLayout locationContent;
    private TextView locationView;
    private TextView forwardView;

    private HorizontalProgressDialog downloadDialog;
    /**
     * Confirmation shown after the user cancels from the progress dialog; held in a field so
     * onPause can dismiss it.
     */
    private MessageDialog cancelDialog; //弹出当前的对话框


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, so a recreated activity reparses the same feed it was
        // showing.
        if (null != savedInstanceState) {
            feedJson = savedInstanceState.getString(FEED_EXTRA);
        } else {
            feedJson = getIntent().getStringExtra(FEED_EXTRA);
        }
        // Later requests and links use ids from this parsed feed, so it has to be set before
        // loadData runs.
        feed = JSON.parseObject(feedJson,Feed.class);
        setTitle(getString(R.string.my_zone_detail_video));
        setContentView(R.layout.activity_my_zone_video_detail);

        imageLoader = ServiceProvider.getImageDisplayer(this);

        shareManager = BaseApplication.fromContext(this).getSnsManager();

        // initViews must run before loadData because the request callbacks write into these views.
        initViews();

        loadData();
    }
    /**
     * Wraps startDownload in a permission request for external storage writes, so the download
     * starts from the action run once the permission is granted.
     */
    private void downloadWithPermission() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                startDownload();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * 开始下载
     */
    private void startDownload() {
        // The downloader is built on first use and reused afterwards, so repeated saves share one
        // instance.
        initDownloader();
        if (videoPlayer != null) {
            // Playback pauses for the download; the success, cancel and error callbacks in
            // downloadVideo resume it if the player still exists.
            videoPlayer.pauseVideo();
        }
        downloadDialog = new HorizontalProgressDialog(this);
        downloadDialog.setMessage(getString(R.string.downloading));
        downloadDialog.setPercentMessageAndProgress("0%", 0);
        // Fired when the progress dialog itself is cancelled, including from onPause and from the
        // confirm button below; it stops the transfer for the video URL.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(feedVideo.getVideoUrl());
            }
        });
        // The dialog's own cancel control stops the transfer at once and only then asks for
        // confirmation.
        downloadDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                // 取消下载
                downloader.cancel(feedVideo.getVideoUrl());
                cancelDialog = new MessageDialog(MyZoneVideoActivity.this);
                cancelDialog.setMessage(getString(R.string.download_cancel_message));
                // Choosing to keep going calls downloadVideo again with the same URL, restarting
                // the transfer that was just cancelled while the progress dialog is still showing.
                cancelDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadVideo(feedVideo.getVideoUrl());
                    }
                });
                // Confirming cancels the progress dialog, which fires its OnCancelListener above
                // and cancels the download once more.
                cancelDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadDialog.cancel();
                    }
                });
                // Backing out of the confirmation counts as keeping the download, so it restarts
                // the transfer as well.
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadVideo(feedVideo.getVideoUrl());
                    }
                });
                cancelDialog.show();

            }
        });
        downloadDialog.show();
        // The dialog is shown before the transfer starts so the first progress callback has a
        // dialog to update.
        downloadVideo(feedVideo.getVideoUrl());
    }


    /**
     * 下载文件
     */
    private void downloadVideo(String url) {

        // Each callback works on the dialog created in startDownload, so this must not run before
        // startDownload has set downloadDialog and built the downloader.
        downloader.download(url, null, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long total, long progress) {
                // The multiplication runs in long before the cast, so large byte counts don't
                // overflow int; for example 512 of 2048 bytes gives 51200 / 2048 = 25, shown as
                // 25%.
                int pro = (int) (progress * 100 / total);
                downloadDialog.setPercentMessageAndProgress(pro + "%", pro);
            }

            @Override
            public void onSuccess(File file) {
                downloadDialog.setPercentMessageAndProgress("100%", 100);
                downloadDialog.dismiss();
                topContent.setKeepScreenOn(false);
                if (videoPlayer != null) {
                    // Playback resumes only if onDestroy has not already cleared the player.
                    videoPlayer.resumeVideo();
                }
                showToast(getString(R.string.download_video_success));
            }

            @Override
            public void onCancelled() {
                topContent.setKeepScreenOn(false);
                if (videoPlayer != null) {
                    videoPlayer.resumeVideo();
                }
            }

            @Override
            public void onError() {
                // A failed download closes the dialog, restores playback and reports the failure
                // with a toast.
                downloadDialog.dismiss();
                topContent.setKeepScreenOn(false);
                if (videoPlayer != null) {
                    videoPlayer.resumeVideo();
                }
                showToast(getString(R.string.download_fail));
            }

            @Override
            public void onChecking() {
            }

            @Override
            public void onStorageUnavailable() {
                // When storage can't be used, the dialog closes and a toast explains the reason.
                downloadDialog.dismiss();
                topContent.setKeepScreenOn(false);
                showToast(getString(R.string.download_storage_unavailable));
            }
        }, true);
    }

    /**
     * 更多操作菜单-listener
     */
    private View.OnClickListener moreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeated taps are dropped so a burst of clicks opens a single action sheet.
            if (ClickThrottle.isRapidClick()) {
                return;
            }
            final ActionSheet actionSheet = new ActionSheet(MyZoneVideoActivity.this);
            List<String> titles = new ArrayList<>();
            titles.add(getString(R.string.my_zone_detail_copy_link));
            titles.add(getString(R.string.my_zone_video_save_local));
            titles.add(getString(R.string.delete));
            actionSheet.setTitle(getString(R.string.my_zone_detail_control));
            actionSheet.setItems(titles, 2, false, R.color.feed_action_red, R.color.text_color_666);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {

                @Override
                public void onItemClick(int position) {
                    // Positions follow the order of titles above: 0 copies the link, 1 saves
                    // locally, and any other position deletes.
                    if (position == 0) {
                        //复制地址
                        String link = AppConfigLoader.getInstance(MyZoneVideoActivity.this).getConfig().appParamList.h5feedpage
                                + "?feedId=" + feed.getId();
                        // The copied link is the configured h5 feed page plus the feed id; for
                        // example a feed id of 42 yields that page followed by ?feedId=42. share
                        // builds the same link.
                        ClipboardManager clip = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(null, link);
                        clip.setPrimaryClip(clipData);
                        showToast(getString(R.string.my_zone_copy_link_clip));
                    } else if (position == 1) {
                        //本地下载
                        downloadWithPermission();
                    } else {
                        //删除
                        deleteFeed();
                    }
                }
            });
            actionSheet.show();

        }
    };
    /**
     * 删除feed
     */
    private void deleteFeed() {
        // The loading dialog shown here is hidden in both outcomes of the delete request.
        showLoading();
        new FeedDeleteService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                hideLoadingDialog();
                // The deleted feed's id goes back to the caller as the feedId extra with
                // RESULT_OK, and then the page closes.
                setResult(Activity.RESULT_OK, new Intent().putExtra("feedId", feed.getId()));
                finish();
            }

            @Override
            public void onError(int errorCode, String msg) {
                hideLoadingDialog();
                showToast(getString(R.string.delete_fail));
            }
        }).deleteFeed(feed.getId());
    }

    /**
     * 初始化下载器
     */
    private void initDownloader() {
        // Only the first call builds the downloader; its directory is the application's default
        // directory as resolved by FileDownloader.
        if (downloader == null) {
            downloader = new FileDownloader.DownloaderBuilder(this)
                    .setDirectory(FileDownloader.resolveDirectory(this,
                            BaseApplication.fromContext(this).getDefaultDirectory()))
                    .setOptions(new DownloadOptions() {
                        @Override
                        public String toFileName(String url) {
                            // The saved file name comes from the video record, not from the URL,
                            // so feedVideo must be loaded before any download starts.
                            return feedVideo.getLocalName();
                        }
                    }).build();
        }
    }  /**
     * 实现界面初始化
     */
    private void initViews() {

        contentLayout = (LinearLayout) findViewById(R.id.content);
        paddingView = findViewById(R.id.padding1);
        topContent = (LinearLayout) findViewById(R.id.top_content);
        avatarView = (CircleImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        deviceView = (TextView) findViewById(R.id.device);
        timeView = (TextView) findViewById(R.id.time);
        commentView = (TextView) findViewById(R.id.comment);
        playContent = (RelativeLayout) findViewById(R.id.paly_content);
        locationContent = (LinearLayout) findViewById(R.id.location_content);
        locationView = (TextView) findViewById(R.id.location);
        forwardView = (TextView) findViewById(R.id.forward);
        // Forward menu positions are passed straight to share as channel numbers; loading is shown
        // here, and share hides it when it aborts or finishes.
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForwardMenu forwardMenu = new ForwardMenu(MyZoneVideoActivity.this);
                forwardMenu.setListener(new ForwardMenu.ForwardMenuListener() {
                    @Override
                    public void onSelect(int position) {
                        showLoading();
                        share(position);
                    }
                });
                forwardMenu.show();
            }
        });
    }

    /**
     * loaddata
     */
    private void loadData() {
        // Both requests start at once, and each reply calls refreshView, which waits until both
        // results are present.
        showLoading();
        new UserVideoService(this, new ResultCallback<FeedVideo>() {
            @Override
            public void onSuccess(FeedVideo data) {
                feedVideo = data;
                refreshView();
            }

            @Override
            public void onError(int errorCode, String msg) {
                // A failure of either request marks the whole load as failed.
                loadFailed = true;
                refreshView();
            }
        }).requestUserVideoPublic(feed.getVideoId());
        new UserInfoService(this, new ResultCallback<FeedUserInfo>() {
            @Override
            public void onSuccess(FeedUserInfo data) {
                userInfo = data;
                refreshView();
            }

            @Override
            public void onError(int errorCode, String msg) {
                loadFailed = true;
                refreshView();
            }
        }).requestUserInfoPublic(feed.getUserId());
    }

    /**
     * refreshview
     */
    private void refreshView() {
        // Runs once per reply, so the loading dialog is hidden after the first reply even while
        // the second is still pending.
        hideLoadingDialog();
        if (loadFailed) {
            // When both requests fail, the second call finds errorShown already set and shows
            // nothing more.
            if (!errorShown) {
                showNetworkErrorView(0);
                errorShown = true;
            }
            return;
        }
        // Content is rendered only when both the video and the user info are present; a reply that
        // brings only one of them waits for the other.
        if (feedVideo != null && userInfo != null) {
            setMoreButton(R.drawable.ic_home_more, moreMenuListener);
            contentLayout.setVisibility(View.VISIBLE);
            topContent.setVisibility(View.VISIBLE);
            nameView.setText(TextUtils.isEmpty(userInfo.getDisplayName()) ? "" : userInfo.getDisplayName());
            if (!TextUtils.isEmpty(userInfo.getUserAvatarUrl())) {
                imageLoader.displayThumbnail(userInfo.getUserAvatarUrl(), avatarView);
            }
            timeView.setText(AppUtils.formatCommentTime(new Date(feed.getCreateTime()), null, this));
            deviceView.setVisibility(View.VISIBLE);
            // A device label needs both module and type. A matching plugin supplies its name;
            // otherwise the generic share-device string is used, as it also is when either field
            // is null.
            if (feedVideo.getDeviceModule() != null && feedVideo.getDeviceType() != null) {
                DeviceType deviceType = new DeviceType();
                deviceType.setModule(feedVideo.getDeviceModule());
                deviceType.setType(feedVideo.getDeviceType());
                IPlatformPlugin plugin = AppUtils.findPluginForDevice(this, deviceType);
                if (plugin != null) {
                    deviceView.setText(getString(R.string.my_zone_detail_from_device, plugin.getPluginName()));
                } else {
                    deviceView.setText(getString(R.string.my_zone_detail_from_device, getString(R.string.my_zone_share_device)));
                }
            } else {
                deviceView.setText(getString(R.string.my_zone_detail_from_device, getString(R.string.my_zone_share_device)));
            }
            // The comment line is hidden when the feed text is empty.
            commentView.setVisibility(TextUtils.isEmpty(feed.getText()) ? View.GONE : View.VISIBLE);
            commentView.setText(TextUtils.isEmpty(feed.getText()) ? "" : feed.getText());
            playContent.setVisibility(View.VISIBLE);
            // The compressed URL plays by default; without one, the original URL plays and
            // useOriginalUrl is set so the quality label reads original.
            if (TextUtils.isEmpty(feedVideo.getCompressVideoUrl())) {
                useOriginalUrl = true;
                playVideo(feedVideo.getVideoUrl());
            } else {
                playVideo(feedVideo.getCompressVideoUrl());
            }
            if (!TextUtils.isEmpty(feedVideo.getPoi())) {
                locationView.setVisibility(View.VISIBLE);
                locationView.setText(feedVideo.getPoi());
            } else {
                locationView.setVisibility(View.GONE);
            }
        } else if (feedVideo == null && userInfo == null) {
            // Reached when neither result is stored and no failure was flagged, for instance when
            // a request succeeded with null data; an empty-state message is shown instead of
            // content.
            showErrorMessage(ContextCompat.getDrawable(this, R.mipmap.ic_myzone_detail_empty), getString(R.string.my_zone_detail_empty));
        }
    }

    /**
     * Wires the controller and a new player fragment for the given URL; it reads feedVideo, so it
     * may only run after the video record has loaded.
     */
    public void playVideo(String videoUrl) {
        mediaController = (ZoneMediaController) findViewById(R.id.zone_controller);
        mediaController.setZoneMediaListener(this);
        mediaController.setVideoCount(feedVideo.getPlayCount());
        // updateQualityText writes to mediaController, so it has to come after the controller
        // lookup.
        updateQualityText();
        videoPlayer = VideoPlayerFactory.create();
        videoPlayer.setMediaController(mediaController);
        // The player's mediacodec HEVC path is enabled only when the codec string equals H265
        // exactly.
        videoPlayer.enableMediacodechevc("H265".equals(feedVideo.getCodec()));
        videoPlayer.setMediaUrl(videoUrl, null);
        videoPlayer.setVideoPalyerActivity(this);
        // Preparation of the stream triggers the played report.
        videoPlayer.setOnPreparedListener(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                recordView();
            }
        });
        // The player is a fragment added into the video_player container, and committing the
        // transaction puts it into the layout.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.video_player, videoPlayer);
        transaction.commit();
    }

    private void recordView() {
        // Skipped when the view is already reported or the video has no id. The flag is set before
        // the request so a second prepare can't send another report, and both callbacks ignore the
        // outcome, so a failed report is not retried.
        if (!viewRecorded && feedVideo != null && !TextUtils.isEmpty(feedVideo.getId())) {
            viewRecorded = true;
            new VideoPlayedService(this, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {

                }

                @Override
                public void onError(int errorCode, String msg) {

                }
            }).reportVideoPlayed(feedVideo.getId(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both dialogs close on pause; the progress dialog is cancelled rather than dismissed, so
        // the OnCancelListener set in startDownload runs and stops the transfer.
        if (cancelDialog != null && (cancelDialog.isShowing())) {
            cancelDialog.dismiss();
        }
        if (downloadDialog != null && (downloadDialog.isShowing())) {
            downloadDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the player makes late download callbacks skip resumeVideo, since each of them
        // checks for null.
        videoPlayer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A share's answer may come back as an activity result.
        if (shareManager != null) {
            shareManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw JSON so onCreate can rebuild the feed after recreation.
        outState.putString(FEED_EXTRA, feedJson);
    }

    @Override
    public boolean playNext() {
        // This page plays one video, so there is nothing to advance to.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first; the activity closes only if the player did not
        // consume it.
        if (videoPlayer != null && videoPlayer.onBackPressed()) {
            return;
        }
        super.onBackPressed();

    }

    @Override
    public void onOrientationChanged(boolean fullScreen) {
        // When fullScreen is true, the page returns to portrait with window flags, navigation,
        // title bar and detail views restored; otherwise it locks landscape, goes full screen and
        // hides the views around the player.
        if (fullScreen) {
            paddingView.setVisibility(View.VISIBLE);
            topContent.setVisibility(View.VISIBLE);
            commentView.setVisibility(TextUtils.isEmpty(feed.getText()) ? View.GONE : View.VISIBLE);
            locationContent.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Only the fullscreen bit is cleared; the other window flags keep their values.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showNavigation();
            showTitleBar();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            hideNavigation();
            hideTitleBar();
            paddingView.setVisibility(View.GONE);
            topContent.setVisibility(View.GONE);
            commentView.setVisibility(View.GONE);
            locationContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEncounteredError() {
        // The error dialog can't be dismissed by back, and the page finishes on its own after 3000
        // ms through the inherited handler.
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(getString(R.string.player_load_error));
        messageDialog.setCancelable(false);
        messageDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onEndReached() {

    }

    /**
     * 隐藏虚拟按键
     */
    public void hideNavigation() {
        // ORs the flags into the current visibility so flags set elsewhere are kept; with sticky
        // immersive mode, a swipe shows the bars only briefly without clearing these flags.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        ;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * 显示虚拟按键
     */
    public void showNavigation() {
        // Clears only these two bits: ANDing with the complement of their union leaves every other
        // flag as it was, which is the reverse of hideNavigation.
        int uiOptions =
                 ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) & getWindow().getDecorView().getSystemUiVisibility()
        ;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onDownloadClick(View view) {
        // The player receives a back press before the download starts; the download then goes
        // through the same permission request as the menu item.
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        downloadWithPermission();
    }

    @Override
    public void onQualityClick(View view) {
        // Without a compressed URL there is only one source, so no popup appears.
        if (TextUtils.isEmpty(feedVideo.getCompressVideoUrl())) {
            return;
        }
        // The controller stays up for an hour while the popup is open; dismissing the popup sets
        // the timeout back to 3000 ms.
        mediaController.showWithTimeout(60 * 60 * 1000);
        // A missing height falls back to 1080 for the original-quality label, so a record with
        // null height offers the original option labelled with 1080.
        int height = feedVideo.getHeight() != null ? feedVideo.getHeight() : 1080;
        final ActionPopupWindow qualityPopup = new ActionPopupWindow(this,
                getString(R.string.my_zone_video_quality_high),
                getString(R.string.my_zone_video_quality_riginal, height),
                useOriginalUrl,
                this);
        qualityPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mediaController.showWithTimeout(3000);
            }
        });
        qualityPopup.showAt(view);
        mediaController.setPopWindow(qualityPopup);
    }

    @Override
    public String getPlayerTitle(String url) {
        return null;
    }

    @Override
    public void onOriginalQualityChanged(boolean checked) {
        // The toggle state picks the new source, with true playing the original URL and false the
        // compressed one through the existing player; the label is updated first.
        useOriginalUrl = checked;
        updateQualityText();
        videoPlayer.play(checked ? feedVideo.getVideoUrl() : feedVideo.getCompressVideoUrl(), null);
    }

    private void updateQualityText() {
        // Uses the same 1080 fallback as onQualityClick, so the button and the popup show the same
        // height.
        int height = feedVideo.getHeight() != null ? feedVideo.getHeight() : 1080;
        mediaController.setVideoQuality(useOriginalUrl
                ? getString(R.string.my_zone_video_quality_riginal, height)
                : getString(R.string.my_zone_video_quality_high));
    }

    public void share(int channel) {
        // Channels 0 and 1 need WeiXin web sharing support and the app installed. Channel 2
        // proceeds when WB is installed; otherwise a notice dialog appears if WB web sharing is
        // supported, and the share aborts if it is not.
        if (channel == 0 || channel == 1) {
            if (!shareManager.supportShareWebByWeiXin(this)) {
                //不能分享
                onShareAborted();
                return;
            } else if (!shareManager.isWXInstalled(this)) {
                //没有安装微信
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setMessage(getString(R.string.wx_share_not_install));
                messageDialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareAborted();
                    }
                });
                messageDialog.show();
                return;
            }
        } else if (channel == 2) {
            if (!shareManager.isWBInstalled(this)) {
                if (shareManager.supportShareWebByWB(this)) {
                    //支持分享但没有安装微博
                    if (!shareManager.isWBInstalled(this)) {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setMessage(getString(R.string.wb_share_not_install));
                        messageDialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onShareAborted();
                            }
                        });
                        messageDialog.show();
                        return;
                    }
                } else {
                    //没有安装微博，也不可以分享
                    onShareAborted();
                    return;
                }
            }
        }

        // The cover URL is loaded as a bitmap for the thumbnail, and the share call happens only
        // after it has loaded and been compressed.
        String thumbUrl = feedVideo.getCoverUrl();
        // Same link as the copy action: h5feedpage plus ?feedId= and the feed id.
        final String shareUrl = AppConfigLoader.getInstance(this).getConfig().appParamList.h5feedpage
                + "?feedId=" + feed.getId();
        // An empty feed text falls back to a default title built from the app name.
        final String title = TextUtils.isEmpty(feed.getText()) ? getString(R.string.publish_video_share_default_title, getString(R.string.app_name)) : feed.getText();
        final String description = getString(R.string.publish_video_share_default_des, getString(R.string.app_name));
        // Success, failure and cancel of the share all just hide the loading dialog.
        final StateCallback stateCallback = new StateCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                onShareAborted();
            }

            @Override
            public void onFailure() {
                onShareAborted();
            }

            @Override
            public void onCancel() {
                onShareAborted();
            }
        };
        final int shareType = channel;
        imageLoader.loadImage(thumbUrl, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingProgress(String s, View view, int i) {
                hideLoadingDialog();
                showToast(getString(R.string.my_zone_video_share_fail_thumb));
            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                // Compression runs on a background thread, and onPostExecute then calls the share
                // manager on the UI thread.
                new AsyncTask<Bitmap, Void, byte[]>() {

                    @Override
                    protected byte[] doInBackground(Bitmap... params) {
                        byte[] thumb = null;
                        //缩略图不小于32KB时按比例压缩
                        float size = params[0].getByteCount() / 1024f;
                        // getByteCount is the decoded bitmap's pixel memory, taken in KB. At 32 KB
                        // or more, the JPEG quality is 32 / size * 100 rounded: 64 KB gives 50,
                        // 400 KB gives 8, and exactly 32 KB gives 100. Smaller bitmaps go through
                        // AppUtils.compressToPng instead.
                        if (size >= 32) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            params[0].compress(Bitmap.CompressFormat.JPEG, Math.round(32 / size * 100), stream);
                            thumb = stream.toByteArray();
                        } else {
                            thumb = AppUtils.compressToPng(params[0]);
                        }
                        return thumb;
                    }

                    @Override
                    protected void onPostExecute(byte[] result) {
                        super.onPostExecute(result);
                        hideLoadingDialog();
                        // Channel 0 passes 1 and channel 1 passes 0 as the second WeiXin argument,
                        // and channel 2 goes to WB; any other channel only gets the loading dialog
                        // hidden.
                        switch (shareType) {
                            case 0:
                                //微信
                                shareManager.shareWebByWeiXin(MyZoneVideoActivity.this, 1, shareUrl, title, description, result, stateCallback);
                                break;
                            case 1:
                                //微信
                                shareManager.shareWebByWeiXin(MyZoneVideoActivity.this, 0, shareUrl, title, description, result, stateCallback);
                                break;
                            case 2:
                                //微博
                                shareManager.shareWebByWB(MyZoneVideoActivity.this, shareUrl, title, description, result, stateCallback);
                                break;
                        }
                    }
                }.execute(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // A cancelled cover load aborts the share with the thumbnail failure toast.
                hideLoadingDialog();
                showToast(getString(R.string.my_zone_video_share_fail_thumb));
            }
        });

    }

    /**
     * Common exit for share: hides the loading dialog that was shown before share ran.
     */
    private void onShareAborted() {
        hideLoadingDialog();
    }

}

/*
 * Shows the videos of one type stored on a connected recorder device, plays the selected one, and
 * lets the user download it to the phone. onCreate reads the type, maps it to an index and title,
 * builds the views, then starts a VideoListRequest. Its callback groups the results by day into
 * the VideoListPresenter and selects the first video. Selecting a video goes through a 300 ms
 * handler message that swaps in a fresh player fragment unless instance state has been saved. The
 * download button asks for storage permission, then runs FileDownloader with a progress dialog and
 * a cancel confirmation, and records each usable downloaded file with the application.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.cardvr.VideoListRequest;
import com.mibetro.smartmirror.model.CardvrVideo;
import com.mibetro.smartmirror.ui.adapter.VideoGroup;
import com.mibetro.smartmirror.ui.adapter.VideoListPresenter;
import com.mibetro.smartmirror.ui.adapter.VideoSelectListener;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SmartMirrorVideoBrowserActivity extends BaseDeviceActivity implements VideoPlayerCallback, VideoSelectListener {
    /**
     * Key used both for the intent extra and for the saved-state bundle, so a recreated activity
     * reads the type back the same way it first received it.
     */
    public static final String EXTRA_VIDEO_TYPE = "";
    private static final String TAG = "SmartMirrorVideoBrowserActivity";
    /**
     * Handler message that triggers playSelectedVideo, so repeated selections can be collapsed
     * into one.
     */
    private static final int MSG_PLAY_VIDEO = 0;
    /**
     * Cancelled in onPause, which also fires its OnCancelListener and so cancels the running
     * download.
     */
    HorizontalProgressDialog downloadDialog;
    MessageDialog cancelDialog;
    private FileDownloader downloader;
    private String userName;
    private String videoType;
    private VideoListPresenter adapter;
    /**
     * Video targeted by both playback and download; selectVideo compares candidates to it by name
     * only.
     */
    private CardvrVideo currentVideo;
    /**
     * Day-only pattern used by formatTimestamp so the current and previous day can be matched
     * against formatted video dates.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Parses the joined date and time parts of a downloaded file name in parseFileTime.
     */
    private SimpleDateFormat fileNameFormat;
    private RecyclerView recyclerView;
    private PositionProvider playerFragment;
    /**
     * True from onSaveInstanceState until the next onResume; playSelectedVideo commits no fragment
     * transactions while it is set, because committing after state is saved throws
     * IllegalStateException.
     */
    private boolean stateSaved;
    private View videoAnchor;
    private View listContainer;
    /**
     * Stays -1 if the type string matches none of the known values, and is sent as-is to the list
     * request.
     */
    private int videoTypeIndex = -1;
    private View contentView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_video_browser);
        dateFormat = new SimpleDateFormat("yyyyMMdd");
        fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        stateSaved = false;
        // On recreation the type comes from the saved bundle rather than the intent.
        if (savedInstanceState != null) {
            videoType = savedInstanceState.getString(EXTRA_VIDEO_TYPE);
        } else {
            videoType = getIntent().getStringExtra(EXTRA_VIDEO_TYPE);
        }

        // The index is not in branch order: "BackNormal" maps to 3 and "Crash" to 2. An unknown
        // type sets neither index nor title.
        if ("Normal".equals(videoType)) {
            videoTypeIndex = 0;
            setTitle(getString(R.string.ms_device_gallery_normal_video));
        } else if ("Event".equals(videoType)) {
            videoTypeIndex = 1;
            setTitle(getString(R.string.ms_device_gallery_event_video));
        } else if ("BackNormal".equals(videoType)) {
            videoTypeIndex = 3;
            setTitle(getString(R.string.ms_device_gallery_normal_backvideo));
        } else if ("Crash".equals(videoType)) {
            videoTypeIndex = 2;
            setTitle(getString(R.string.ms_device_gallery_crash_video));
        } else if ("ParkMonitor".equals(videoType)) {
            videoTypeIndex = 4;
            setTitle(getString(R.string.ms_device_gallery_parkmonitor));
        }
        // Needed both for the list request and for building each video's play and thumbnail URLs.
        userName = BaseApplication.fromContext(this).getUserToken().userName;
        // initViews must run before loadVideos, because the request callback uses contentView and
        // adapter.
        initViews();
        loadVideos();
    }

    private void initViews() {
        contentView = findViewById(R.id.content);
        // Stays hidden until a non-empty list arrives.
        contentView.setVisibility(View.GONE);
        videoAnchor = findViewById(R.id.video_anchor);
        listContainer = findViewById(R.id.list_container);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        // Disables item animations on the list.
        recyclerView.setItemAnimator(null);
        adapter = new VideoListPresenter(this, recyclerView, this, 4);
    }

    private void loadVideos() {
        showLoading();
        VideoListRequest videoListRequest = new VideoListRequest(this, new ResultCallback<List<CardvrVideo>>() {
            @Override
            public void onSuccess(List<CardvrVideo> videos) {
                hideLoadingDialog();
                // A null or empty result shows the empty-state image and message and leaves the
                // content hidden.
                if (videos == null || videos.size() == 0) {
                    contentView.setVisibility(View.GONE);
                    showErrorMessage(getResources().getDrawable(R.mipmap.ic_sm_media_empty), getString(R.string.sm_device_video_empty));
                    return;
                }
                hideErrorView();
                contentView.setVisibility(View.VISIBLE);
                // Stays null until the first group is made. The first pass always makes a group
                // because lastTime starts null, so videoList.add never sees null.
                ArrayList<CardvrVideo> videoList = null;
                CardvrVideo video;
                String lastTime = null;
                String time;
                Iterator<CardvrVideo> iterator = videos.iterator();
                while (iterator.hasNext()) {
                    video = iterator.next();
                    // Turns the video's date string into the same year/month/day text that
                    // formatTimestamp produces, so the two can be compared with equals.
                    time = formatDate(video.getDate());

                    // Read for each video. Subtracting 24*60*60*1000 = 86,400,000 ms gives the
                    // previous day, whose label is replaced by the "yesterday" string.
                    long timestamp = System.currentTimeMillis();
                    if (time.equals(formatTimestamp(timestamp))) {
                        time = getString(R.string.today);
                    } else if (time.equals(formatTimestamp(timestamp - 24 * 60 * 60 * 1000))) {
                        time = getString(R.string.yesterday);
                    }
                    // a new day starts a new group
                    if (!time.equals(lastTime)) {
                        videoList = new ArrayList<>();
                        // Only the group created while lastTime is still null is flagged as the
                        // first.
                        boolean firstGroup = TextUtils.isEmpty(lastTime);
                        adapter.addGroup(time, videoList, firstGroup);
                        lastTime = time;
                    }
                    // A group is compared only with the previous video's label, so the list must
                    // arrive ordered by day for each day to form one group.
                    videoList.add(video);
                }
                // Selects and highlights the first video and only then offers the download button,
                // so a download always has a current video.
                if (videos.size() > 0) {
                    selectVideo(videos.get(0));
                    adapter.highlightVideo(videos.get(0));
                    showDownloadButton();
                }
                // Called once, after all groups are added.
                adapter.refresh();
            }

            @Override
            public void onError(int status, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        });
        videoListRequest.requestVideoList(userName, videoTypeIndex);
    }

    /**
     * Takes the first four characters, the next two, then the rest, appending the localized year,
     * month and day words. A string shorter than six characters throws
     * StringIndexOutOfBoundsException.
     */
    private String formatDate(String date) {
        return date.substring(0, 4) + getString(R.string.year) + date.substring(4, 6) + getString(R.string.month) + date.substring(6) + getString(R.string.day);
    }

    /**
     * Formats the millisecond time as yyyyMMdd and builds the same labelled text as formatDate.
     */
    private String formatTimestamp(long timestamp) {
        String date = dateFormat.format(timestamp);
        return date.substring(0, 4) + getString(R.string.year) + date.substring(4, 6) + getString(R.string.month) + date.substring(6) + getString(R.string.day);
    }

    private void selectVideo(CardvrVideo video) {
        // Binds the process to Wi-Fi before anything else, even for a null video.
        CommonUtils.bindProcessToWifi(this);
        if (video != null) {
            // Reselecting a video with the same name does nothing, so tapping the playing item
            // does not restart it.
            if (currentVideo != null && currentVideo.getName().equals(video.getName())) {
                return;
            }
            currentVideo = video;
            // Removing the pending message first means taps within 300 ms of each other play only
            // the last selection.
            handler.removeMessages(MSG_PLAY_VIDEO);
            handler.sendEmptyMessageDelayed(MSG_PLAY_VIDEO, 300);
        }
    }

    private void initDownloader() {
        // Built lazily once and then reused for every later download and cancel.
        if (downloader == null) {
            downloader = new FileDownloader.DownloaderBuilder(this)
                    .setDirectory(FileDownloader.resolveDirectory(this, BaseApplication.fromContext(this).getDefaultDirectory()))
                    .setOptions(new DownloadOptions() {
                        @Override
                        public String toFileName(String url) {
                            // File name is the URL text after the last '/', with any query cut
                            // off. For example "dir/a.mp4?x=1" gives "a.mp4". A '?' at index 0 is
                            // not treated as a query.
                            int indexOfSlash = url.lastIndexOf("/") + 1;
                            int indexOfQuestionMask = url.lastIndexOf("?");
                            if (indexOfQuestionMask > 0) {
                                return url.substring(indexOfSlash, indexOfQuestionMask);
                            }
                            return url.substring(indexOfSlash);
                        }
                    })
                    .build();
        }
    }

    private void showDownloadButton() {
        setMoreButton(R.drawable.ic_home_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are dropped so only one download request starts.
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                requestDownload();
            }
        });
    }

    private void requestDownload() {
        // startDownload is passed to requestPermissions as the action for WRITE_EXTERNAL_STORAGE.
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                startDownload();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the saved flag so player fragment transactions are allowed again.
        stateSaved = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes both dialogs when leaving. Cancelling the progress dialog runs its
        // OnCancelListener, which stops the download.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        if (this.downloadDialog != null && this.downloadDialog.isShowing()) {
            this.downloadDialog.cancel();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        if (msg.what == MSG_PLAY_VIDEO) {
            playSelectedVideo();
        }
    }

    public void playSelectedVideo() {
        // Does nothing without a current video or once state is saved.
        if (!this.stateSaved && currentVideo != null) {
            // The old player fragment is removed and a new one is created for each selection.
            if (playerFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(playerFragment);
                transaction.commit();
            }
            playerFragment = VideoPlayerFactory.create();
            playerFragment.setMediaUrl(currentVideo.getVideoUrl(userName), currentVideo.getThumbUrl(userName));
            playerFragment.setVideoPalyerActivity(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.video_player, playerFragment);
            transaction.commit();
        }
    }

    private void startDownload() {
        // The downloader is initialized before the null check, so it exists even when there is
        // nothing to download.
        CommonUtils.bindProcessToWifi(this);
        initDownloader();
        if (currentVideo == null) {
            return;
        }
        // Keeps the screen on and pauses playback for the length of the download; each finishing
        // callback turns the screen flag back off.
        recyclerView.setKeepScreenOn(true);
        if (playerFragment != null) {
            playerFragment.pauseVideo();
        }
        downloadDialog = new HorizontalProgressDialog(SmartMirrorVideoBrowserActivity.this);
        downloadDialog.setMessage(getString(R.string.downloading));
        downloadDialog.setPercentMessageAndProgress("0%", 0);
        // Runs whenever the progress dialog is cancelled, including from onPause and the confirm
        // button below, and stops the current video's download.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                downloader.cancel(currentVideo.getVideoUrl(userName));
            }
        });
        downloadDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                // The progress dialog's own cancel button stops the download at once and then asks
                // for confirmation. Choosing the left button, or dismissing the question, starts
                // the same URL again; confirming cancels the progress dialog.
                downloader.cancel(currentVideo.getVideoUrl(userName));
                cancelDialog = new MessageDialog(SmartMirrorVideoBrowserActivity.this);
                cancelDialog.setMessage(getString(R.string.download_cancel_message));
                cancelDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadFromUrl(currentVideo.getVideoUrl(userName));
                    }
                });
                cancelDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadDialog.cancel();
                    }
                });
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadFromUrl(currentVideo.getVideoUrl(userName));
                    }
                });
                cancelDialog.show();
            }
        });
        downloadDialog.show();
        // Starts the first transfer; the cancel paths above may restart it through the same
        // method.
        downloadFromUrl(currentVideo.getVideoUrl(userName));
    }

    private void downloadFromUrl(String videoUrl) {
        // Every callback updates the shared downloadDialog field, so it must be set before this is
        // called.
        downloader.download(videoUrl, null, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long totalLength, long downloadLength) {
                // The multiply happens in long before dividing, so large sizes do not overflow.
                // For example, 512 of 2048 bytes gives 25.
                int percent = (int) (downloadLength * 100 / totalLength);
                downloadDialog.setPercentMessageAndProgress(percent + "%", percent);
            }

            @Override
            public void onChecking() {
            }

            @Override
            public void onCancelled() {
                // Restores the screen flag and resumes the player; the dialog is left to the
                // cancel path that caused this.
                recyclerView.setKeepScreenOn(false);
                if (playerFragment != null) {
                    playerFragment.resumeVideo();
                }
            }

            @Override
            public void onError() {
                downloadDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                if (playerFragment != null) {
                    playerFragment.resumeVideo();
                }
                // If the phone's Wi-Fi no longer matches the device, the user is told the device
                // disconnected, naming its product form; otherwise a generic failure is shown.
                if (!MediaHelper.isSsidMatchingDevice(SmartMirrorVideoBrowserActivity.this, getPlugin())) {
                    showToast(getString(R.string.sm_device_disconnect, MediaHelper.getProductForm(getPlugin(), SmartMirrorVideoBrowserActivity.this)));
                } else {
                    showToast(getString(R.string.download_fail));
                }
            }

            @Override
            public void onStorageUnavailable() {
                // Closes the dialog and releases the screen flag; the player is not resumed on
                // this path.
                downloadDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                showToast(getString(R.string.download_storage_unavailable));
            }

            @Override
            public void onSuccess(File destFile) {
                // Shows 100% before closing, since the last progress update may not reach it.
                downloadDialog.setPercentMessageAndProgress("100%", 100);
                downloadDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                if (playerFragment != null) {
                    playerFragment.resumeVideo();
                }
                // Only files that exist, are non-empty and whose name yields a timestamp are
                // recorded; the name is parsed again to get the time value.
                if (destFile.exists() && (destFile.length() > 0)
                        && parseFileTime(destFile.getName()) != -1) {
                    BaseApplication.fromContext(SmartMirrorVideoBrowserActivity.this)
                            .onRecordEventExtended(destFile.getName()
                                    , destFile.getPath()
                                    , (short) 0
                                    , destFile.length()
                                    , parseFileTime(destFile.getName())
                                    , getDeviceChannel()
                                    , getDeviceModule()
                                    , getDeviceType()
                                    , getCurrentDeviceId()
                                    , false
                                    , 0);
                }
                showToast(getString(R.string.sm_download_video_success));
            }
        }, true);
    }

    /**
     * Returns -1 for a null name, a name that does not split into three parts, or a part that will
     * not parse. A name without a '.' is split whole.
     */
    private Long parseFileTime(String fileName) {
        long time = -1;
        if (fileName != null) {
            // The extension is cut at the last '.', so a name like "a_b_c.mp4" becomes "a_b_c".
            String tmpName = fileName.lastIndexOf(".") >= 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
            // expects <type>_<date>_<time>, date and time joined give the timestamp
            String[] fileStr = tmpName.split("_");
            // With exactly three parts, the second and third are joined and read as yyyyMMddHHmmss
            // in the default time zone. A ParseException leaves the result at -1.
            if (fileStr.length == 3) {
                try {
                    Date date = fileNameFormat.parse(fileStr[fileStr.length - 2] + fileStr[fileStr.length - 1]);
                    time = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return time;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set before putting the type into the bundle, so no fragment commit can start after this
        // point.
        stateSaved = true;
        outState.putString(EXTRA_VIDEO_TYPE, videoType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onVideoClick(CardvrVideo video) {
        selectVideo(video);
    }

    @Override
    public void onGroupClick(VideoGroup group) {

    }

    @Override
    public void onBackPressed() {
        if (playerFragment != null) {
            // The player handles back first; the activity closes only if the player returns false.
            if (playerFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onOrientationChanged(boolean fullscreen) {
        // A true argument returns to portrait with the list, title bar and system bars shown.
        // False switches to landscape fullscreen and hides the list and anchor.
        if (fullscreen) {
            videoAnchor.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Read-modify-write of the window attributes, so only the fullscreen bit changes.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showSystemUi();
            showTitleBar();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            hideSystemUi();
            hideTitleBar();
            videoAnchor.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
        }
    }

    public void hideSystemUi() {
        // Adds the hide-navigation and immersive-sticky bits to the current flags without clearing
        // other bits.
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        uiFlags |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    public void showSystemUi() {
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        // Clears only the two bits set by hideSystemUi.
        uiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    @Override
    public void onEncounteredError() {
        // The playback error dialog cannot be dismissed by the user. After 3000 ms it is closed if
        // still showing and the activity finishes.
        final MessageDialog dialog = new MessageDialog(SmartMirrorVideoBrowserActivity.this);
        dialog.setMessage(getString(R.string.play_error));
        dialog.setCancelable(false);
        dialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }
        }, 3000);
    }

    @Override
    public String getPlayerTitle(String url) {
        return null;
    }

    @Override
    public boolean playNext() {
        return false;
    }


    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onEndReached() {

    }
}

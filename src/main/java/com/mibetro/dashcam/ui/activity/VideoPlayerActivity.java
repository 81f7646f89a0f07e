/*
 * Plays one dashcam video inside a player fragment and, for a video on the device, offers download
 * and delete. The video is either a local path or a device MediaFileItem passed as JSON. onCreate
 * restores these values, sets the title and views, then takes one of two routes. For a local file
 * it starts the player at once. Otherwise it picks a presenter by platform string, builds the
 * downloader and calls presenter.schedulePlay(). Orientation callbacks and background taps switch
 * between a padded portrait layout and a fullscreen immersive one; they share isPortrait,
 * isFullScreen and the saved margin fields. Downloads go through FileDownloader and, on two
 * platforms, through a StreamFilterTask before the file is recorded with the application.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Environment;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.ui.filter.StreamFilterTask;
import com.mibetro.dashcam.ui.presenter.MediaPlayerPresenter;
import com.mibetro.dashcam.ui.presenter.impl.VideoPlayerPresenter;
import com.mibetro.dashcam.ui.presenter.impl.VideoPlayerPresenter2;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;
import com.selnelor.camplayer.HiCamHttpStreamPlayerFragment;

import java.io.File;

/**
 * Implements VideoPlayerCallback so that this activity, which is handed to the player fragment in
 * startPlayer, handles end of playback, errors, orientation changes and the player title.
 */
public class VideoPlayerActivity extends BaseDeviceActivity implements View.OnClickListener, VideoPlayerCallback {

    /**
     * Intent and saved-state key for the MediaFileItem serialized with fastjson. When the value is
     * missing or empty, mediaFileItem stays null.
     */
    public static final String EXTRA_MEDIA_FILE = "media_file";
    /**
     * Key for a local video path. When it is non-empty the activity plays that file directly,
     * keeps the download and delete buttons invisible and never creates a presenter or downloader.
     */
    public static final String EXTRA_LOCAL_FILE = "local_file";
    private static final String TAG = "VideoPlayerActivity";

    /**
     * Container the player fragment is added into. Its height and bottom edge also decide where
     * the quality tip is placed.
     */
    View videoPlayerView;
    private View videoPlayerBackground;
    private View buttonContainer;
    private View downloadButton;
    private View deleteButton;

    private MediaFileItem mediaFileItem;
    private String localFile;
    /**
     * Updated by onOrientationChanged. While it is false, toggleFullScreen does nothing and the
     * quality tip stays hidden.
     */
    private boolean isPortrait = true;
    private boolean isFullScreen;

    private View topPadding;
    /**
     * Screen y position of topPadding, measured once by captureMargins. It is written to saved
     * state only when positive.
     */
    private int savedTopMargin;
    private View abovePadding;
    /**
     * Height of abovePadding, measured once by captureMargins. A positive value also stops
     * captureMargins from measuring again.
     */
    private int savedAboveMargin;
    private View belowPadding;
    private View qualityTipView;

    /**
     * Assigned only in startPlayer and cleared in onDestroy, so it is null before playback starts.
     * The back, delete and download paths check it for that reason.
     */
    private PositionProvider playerFragment;
    /**
     * Stays null when a local file is played, because onCreate creates a presenter only for device
     * items.
     */
    private MediaPlayerPresenter presenter;

    private FileDownloader downloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_video_player);

        String json;
        // Saved state takes precedence over the intent, so a recreated activity reuses what
        // onSaveInstanceState wrote, including measured margins, instead of the launch extras.
        if (savedInstanceState != null) {
            savedTopMargin = savedInstanceState.getInt("TopMargin", 0);
            savedAboveMargin = savedInstanceState.getInt("AboveMargin", 0);
            json = savedInstanceState.getString(EXTRA_MEDIA_FILE);
            localFile = savedInstanceState.getString(EXTRA_LOCAL_FILE);
        } else {
            json = getIntent().getStringExtra(EXTRA_MEDIA_FILE);
            localFile = getIntent().getStringExtra(EXTRA_LOCAL_FILE);
        }

        if (!TextUtils.isEmpty(json)) {
            mediaFileItem = JSON.parseObject(json, MediaFileItem.class);
        }

        // Runs after localFile and mediaFileItem are set, because getDisplayTitle reads them.
        setTitle(getDisplayTitle());
        initViews();

        if (!TextUtils.isEmpty(localFile)) {
            startPlayer();
        } else {
            // Four platform strings use VideoPlayerPresenter2. Of these, all but the stream-media
            // platform also attach the layout listener that places the quality tip under the
            // player. Every other platform uses VideoPlayerPresenter.
            if ("MAIHisiDashCam".equals(getPlatform()) || "MAIHisiMirrorDashCam".equals(getPlatform())
            || "MAIHisiDashCam2".equals(getPlatform()) || "MAIStreamMediaDashCam".equals(getPlatform())) {
                presenter = new VideoPlayerPresenter2(this, mediaFileItem);
                if (!"MAIStreamMediaDashCam".equals(getPlatform())) {
                    registerLayoutListener();
                }
            } else {
                presenter = new VideoPlayerPresenter(this, mediaFileItem);
            }
            // The downloader must exist before schedulePlay(), since download and cancel handlers call it
            // without a null check.
            initDownloader();
            presenter.schedulePlay();
        }
    }

    private void registerLayoutListener() {
        videoPlayerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Strips the directory and the last extension, e.g. "/DCIM/clip_01.mp4" gives "clip_01". A dot
     * at index 0 is kept, so ".mp4" stays ".mp4". When localFile is empty, mediaFileItem must be
     * non-null.
     */
    public String getDisplayTitle() {
        String title = TextUtils.isEmpty(localFile) ? mediaFileItem.getFileName() : localFile;
        int lastIndex = title.lastIndexOf("/");
        if (lastIndex >= 0) {
            title = title.substring(lastIndex + 1);
        }
        lastIndex = title.lastIndexOf(".");
        return lastIndex > 0 ? title.substring(0, title.lastIndexOf(".")) : title;
    }

    /**
     * Builds the downloader on the application's default directory as resolved by FileDownloader.
     * startDownload calls this again, replacing the earlier instance.
     */
    private void initDownloader() {
        downloader = new FileDownloader.DownloaderBuilder(VideoPlayerActivity.this)
                .setDirectory(FileDownloader.resolveDirectory(VideoPlayerActivity.this, BaseApplication.fromContext(VideoPlayerActivity.this).getDefaultDirectory()))
                .setOptions(new DownloadOptions())
                .build();
    }

    public void initViews() {
        topPadding = findViewById(R.id.top_padding);
        abovePadding = findViewById(R.id.above_padding);
        belowPadding = findViewById(R.id.below_padding);
        qualityTipView = findViewById(R.id.video_quality_tip);
        videoPlayerView = findViewById(R.id.video_player);
        buttonContainer = findViewById(R.id.btn_container);
        downloadButton = findViewById(R.id.download);
        deleteButton = findViewById(R.id.delete);

        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        qualityTipView.setOnClickListener(this);
        // Swallowing every touch on the button bar keeps taps on it from reaching views
        // underneath.
        buttonContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touch events
                return true;
            }
        });

        videoPlayerBackground = findViewById(R.id.video_player_background);
        // The background starts transparent, and hideControls/showControls fade it in and out. Its
        // click listener is attached only after 500 ms, so taps before then do not toggle
        // fullscreen.
        videoPlayerBackground.setAlpha(0f);
        videoPlayerBackground.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayerBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFullScreen();
                    }
                });
            }
        }, 500);

        // INVISIBLE rather than GONE keeps the bar's space in the layout while hiding the download
        // and delete buttons for local files.
        if (!TextUtils.isEmpty(localFile)) {
            buttonContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_MEDIA_FILE, JSON.toJSONString(mediaFileItem));
        outState.putString(EXTRA_LOCAL_FILE, localFile);

        // Only positive values are saved. A restore before any measurement leaves both margins at
        // 0, so captureMargins measures again.
        if (savedTopMargin > 0) {
            outState.putInt("TopMargin", savedTopMargin);
        }

        if (savedAboveMargin > 0) {
            outState.putInt("AboveMargin", savedAboveMargin);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerFragment = null;
        // Removal is unconditional, although registerLayoutListener runs only for three platforms.
        videoPlayerView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    /**
     * Keeps the quality tip directly under the player in portrait, non-fullscreen mode and hides
     * it in every other state.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Last player bottom applied to the tip, which lets repeated layout passes be skipped.
        private int videoPlayerBottom;

        @Override
        public void onGlobalLayout() {
            // A height of 0 means the player has not been laid out yet, so there is no bottom edge
            // to align to.
            if (!isPortrait || isFullScreen || videoPlayerView.getHeight() <= 0) {
                qualityTipView.setVisibility(View.GONE);
                return;
            }

            //防止重复布局
            if (qualityTipView.getVisibility() == View.VISIBLE && videoPlayerBottom == videoPlayerView.getBottom()) {
                return;
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) qualityTipView.getLayoutParams();
            videoPlayerBottom = videoPlayerView.getBottom();
            // Uses the player's bottom, in its parent's coordinates, as the tip's top margin. For
            // example, a bottom of 640 px puts the tip 640 px below the top of its RelativeLayout.
            lp.topMargin = videoPlayerBottom;
            qualityTipView.setLayoutParams(lp);
            qualityTipView.setVisibility(View.VISIBLE);
        }
    };

    public void startPlayer() {
        // For device items the URL comes from the presenter, so a presenter must exist unless
        // localFile is set.
        String source = TextUtils.isEmpty(localFile) ? presenter.getPlayUrl() : localFile;
        Logger.log(TAG, source);

        // The mirror platform uses the SelneLor stream fragment and no video-track setting. Other
        // platforms use the factory player, and two of them select "v:1".
        if ("MAIHisiMirrorDashCam".equals(getPlatform())) {
            playerFragment = HiCamHttpStreamPlayerFragment.newInstance();
        } else {
            playerFragment = VideoPlayerFactory.create();
            if ("MAIHisiDashCam2".equals(getPlatform())) {
                playerFragment.setVst("v:1");
            }else if ("MAIStreamMediaDashCam".equals(getPlatform())){
                playerFragment.setVst("v:1");
            }
        }
        // Passes null as the second argument and hands this activity to the fragment.
        playerFragment.setMediaUrl(source, null);
        playerFragment.setVideoPalyerActivity(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.video_player, playerFragment);
        // The commit is asynchronous, so the fragment attaches after this method returns.
        transaction.commit();
    }

    @Override
    public void onEndReached() {
        finish();
    }

    @Override
    public void onPlayerReady() {
    }

    @Override
    public void onEncounteredError() {
        final MessageDialog errorDialog = new MessageDialog(this);
        errorDialog.setMessage(getString(R.string.dc_player_load_error));
        errorDialog.setCancelable(false);
        errorDialog.show();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorDialog.dismiss();
                finish();
            }
        }, 3000);
    }

    @Override
    public String getPlayerTitle(String source) {
        return getTitle().toString();
    }

    @Override
    public void onBackPressed() {
        if (playerFragment != null && playerFragment.onBackPressed()) {
            return;
        }

        if (isFullScreen) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        // Must run before any layout change, since it reads topPadding's screen position and
        // abovePadding's height as they are now.
        captureMargins();
        this.isPortrait = isPortrait;
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // When the user's fullscreen is on, the window is already fullscreen, so only the
            // padding changes.
            if (!isFullScreen) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attributes);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                exitImmersiveMode();
                showTitleBar();
                showControls();
            }
            ViewGroup.LayoutParams lp1 = topPadding.getLayoutParams();
            if (isFullScreen) {
                // With savedTopMargin 72 and savedAboveMargin 200, portrait fullscreen gives a 272
                // px top padding and normal portrait gives 200 px.
                lp1.height = savedTopMargin + savedAboveMargin;
            } else {
                lp1.height = savedAboveMargin;
            }
            topPadding.setVisibility(View.VISIBLE);
            abovePadding.setVisibility(View.GONE);
            belowPadding.setVisibility(View.GONE);
            topPadding.setLayoutParams(lp1);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            if (!isFullScreen) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attributes);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                enterImmersiveMode();
                hideTitleBar();
                hideControls();
            }

            // Landscape uses the above and below paddings in place of topPadding. These are shown
            // again here after captureMargins hid them.
            topPadding.setVisibility(View.GONE);
            abovePadding.setVisibility(View.VISIBLE);
            belowPadding.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.download) {
            startDownload();
        } else if (view.getId() == R.id.delete) {
            // Pauses first so the video does not keep playing behind the confirmation dialog.
            if (playerFragment != null) {
                playerFragment.pauseVideo();
            }

            MessageDialog deleteDialog = new MessageDialog(VideoPlayerActivity.this);
            deleteDialog.setMessage(VideoPlayerActivity.this.getString(R.string.dc_video_delete_confirm));
            deleteDialog.setLeftButton(getString(R.string.cancel), null);
            deleteDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs only on confirm; the cancel button has no listener.
                    deleteMedia();
                }
            });
            deleteDialog.show();
        } else if (view.getId() == R.id.video_quality_tip) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.dc_picture_quality_description_detail));
            dialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Works only in portrait, because landscape is already made fullscreen by
     * onOrientationChanged. It flips isFullScreen, applies the same window, immersive, title bar
     * and control changes as onOrientationChanged, then resizes topPadding by the same rule.
     */
    public void toggleFullScreen() {
        if (!isPortrait) {
            return;
        }

        captureMargins();
        isFullScreen = !isFullScreen;

        if (isFullScreen) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attributes);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            enterImmersiveMode();
            hideTitleBar();
            hideControls();
        } else {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attributes);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            exitImmersiveMode();
            showTitleBar();
            showControls();
        }

        ViewGroup.LayoutParams lp = topPadding.getLayoutParams();
        if (isFullScreen) {
            lp.height = savedTopMargin + savedAboveMargin;
        } else {
            lp.height = savedAboveMargin;
        }
        topPadding.setLayoutParams(lp);
    }

    /**
     * Measures while savedAboveMargin is 0 or less, so if abovePadding measures 0 height, later
     * calls measure again. It then hides the above and below paddings; the landscape branch of
     * onOrientationChanged shows them again.
     */
    private void captureMargins() {
        if (savedAboveMargin <= 0) {
            int[] location = new int[2];
            topPadding.getLocationOnScreen(location);

            savedTopMargin = location[1];
            savedAboveMargin = abovePadding.getHeight();
        }

        abovePadding.setVisibility(View.GONE);
        belowPadding.setVisibility(View.GONE);
    }

    public void enterImmersiveMode() {
        // ORs the sticky-immersive and hide-navigation bits into the existing flags.
        // exitImmersiveMode clears just those two bits and keeps the rest.
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    public void exitImmersiveMode() {
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    public boolean playNext() {
        // Tells the player there is no next item to play.
        return false;
    }

    public void hideControls() {
        // GONE removes the bar from the layout. The background is set to full alpha and faded in
        // over 200 ms.
        buttonContainer.setVisibility(View.GONE);

        videoPlayerBackground.setAlpha(1f);
        videoPlayerBackground.clearAnimation();
        final AlphaAnimation animation =
                new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        videoPlayerBackground.startAnimation(animation);
    }

    public void showControls() {
        // Keeps the buttons hidden for local files, as initViews does, so leaving fullscreen never
        // shows download or delete for them.
        if (!TextUtils.isEmpty(localFile)) {
            buttonContainer.setVisibility(View.INVISIBLE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
        }

        videoPlayerBackground.setAlpha(0f);
        videoPlayerBackground.clearAnimation();
        final AlphaAnimation animation =
                new AlphaAnimation(1f, 0f);
        animation.setDuration(200);
        videoPlayerBackground.startAnimation(animation);
    }

    private void deleteMedia() {
        showLoading();
        // A local file is deleted on a new thread. Dismissing the dialog and finishing are posted
        // back through the handler, whatever delete returned. Device items are passed to
        // presenter.delete.
        if (!TextUtils.isEmpty(localFile)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(localFile);
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            onEndReached();
                        }
                    });
                }
            }).start();
        } else {
            presenter.delete();
        }
    }

    /**
     * Leaves the activity open so the user can try again.
     */
    public void onDeleteFailed() {
        hideLoadingDialog();
        showToast(getString(R.string.delete_fail));
    }

    public void onDeleteSucceeded() {
        hideLoadingDialog();
        showToast(getString(R.string.delete_success));

        // The broadcasts go out before onEndReached so listeners hear of the deletion while this
        // activity is still alive.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Carries the deleted item as JSON under "file". DashCamUtils sends its own delete
        // broadcasts for the same item first.
        Intent intent = new Intent("action.delete.devcie.file");
        intent.putExtra("file", JSON.toJSONString(mediaFileItem));

        DashCamUtils.sendDeleteFileBroadcasts(mediaFileItem, manager);

        manager.sendBroadcast(intent);

        onEndReached();
    }

    private void startDownload() {
        // The action runs only after WRITE_EXTERNAL_STORAGE is granted through the base activity.
        // It rebuilds the downloader and then opens the progress dialog, which starts the
        // transfer.
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                initDownloader();
                showDownloadProgress();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the cancel confirmation. Cancelling the progress dialog fires its
        // OnCancelListener, which stops the download for its path.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Replaced on each download start. dialog holds the latest cancel confirmation so onPause can
     * close it.
     */
    HorizontalProgressDialog progressDialog;
    MessageDialog dialog;

    private void showDownloadProgress() {
        // Needs a presenter, so this path serves device items only. The screen stays on and
        // playback pauses while the transfer runs.
        final String path = presenter.getUrl();
        videoPlayerView.setKeepScreenOn(true);
        if (playerFragment != null) {
            playerFragment.pauseVideo();
        }
        progressDialog = new HorizontalProgressDialog(VideoPlayerActivity.this);
        progressDialog.setMessage(getString(R.string.dc_downloading));
        progressDialog.setPercentMessageAndProgress("0%", 0);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog, including from onPause or the confirm button below, stops
                // the download for this path.
                downloader.cancel(path);
            }
        });
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                // The dialog's own cancel control stops the transfer right away and then asks. The
                // left button and cancelling the question call cancelDownload, which starts the
                // download again; the right button cancels the progress dialog.
                downloader.cancel(path);
                dialog = new MessageDialog(VideoPlayerActivity.this);
                dialog.setMessage(getString(R.string.download_cancel_message));
                dialog.setLeftButton(getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelDownload(path);
                            }
                        });
                dialog.setRightButton(getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressDialog.cancel();
                            }
                        });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelDownload(path);
                    }
                });
                dialog.show();
            }
        });

        progressDialog.show();
        // Starts the transfer after the dialog is shown, so progress callbacks update a visible
        // dialog.
        cancelDownload(path);
    }

    /**
     * Despite its name, this calls downloader.download for path. Every ending (cancel, success,
     * error, no storage) turns keep-screen-on off, and all but cancel also dismiss the progress
     * dialog.
     */
    private void cancelDownload(String path) {
        downloader.download(path, null, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long totalSize, long downloadSize) {
                // Multiplies in long before the cast, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                int percent = (int) (downloadSize * 100 / totalSize);
                progressDialog.setPercentMessageAndProgress(percent + "%", percent);
            }

            @Override
            public void onCancelled() {
                videoPlayerView.setKeepScreenOn(false);
            }

            @Override
            public void onChecking() {
            }

            @Override
            public void onSuccess(final File file) {
                // Two platforms first run the file through StreamFilterTask on a new thread with
                // track "v:1", the same track startPlayer selects. Its success, no-space and
                // failure results map onto the same handlers as a plain download.
                if ("MAIHisiDashCam2".equals(getPlatform())||"MAIStreamMediaDashCam".equals(getPlatform())){
                    new Thread(new StreamFilterTask(
                            VideoPlayerActivity.this,
                            new StreamFilterTask.FilterListener() {
                                @Override
                                public void onSuccess(File tmp) {
                                    onDownloadComplete(tmp);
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
                                public void onProgress(int percent) {
                                }
                            },
                            file, "v:1")).start();
                } else {
                    onDownloadComplete(file);
                }
            }

            final void onDownloadComplete(File file) {
                progressDialog.setPercentMessageAndProgress("100%", 100);
                progressDialog.dismiss();
                videoPlayerView.setKeepScreenOn(false);

                // Only an existing, non-empty file is recorded, but the success toast shows either
                // way.
                if (file.exists() && file.length() > 0) {
                    addToDatabase(file);
                }

                showToast(getString(R.string.download_success));
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                videoPlayerView.setKeepScreenOn(false);
                showToast(getString(R.string.download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                progressDialog.dismiss();
                videoPlayerView.setKeepScreenOn(false);
                showToast(getString(R.string.download_storage_unavailable));
            }
        }, true);
    }

    /**
     * Detects HEVC off the main thread, then posts the record to the handler. The record holds the
     * file's name, path and length, the item's time and the base activity's channel, module, type
     * and bssid values.
     */
    private void addToDatabase(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isHevc = DashCamUtils.isHevcVideo(file.getAbsolutePath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.fromContext(VideoPlayerActivity.this)
                                .onRecordEventExtended(file.getName(),file.getPath(),(short)0,file.length(),getFileTime(),getChannel(),getModule(),getType(),getBssid(),isHevc,0);
                    }
                });
            }
        }).start();
    }

    public Long getFileTime() {
        // Falls back to the current time in milliseconds when the item has no time. mediaFileItem
        // must be non-null.
        return mediaFileItem.getFileTime() != null ? mediaFileItem.getFileTime() : System.currentTimeMillis();
    }

}

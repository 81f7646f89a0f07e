/*
 * Runs a full-panel flow that records a short clip on the dashcam, shows progress while it
 * records, then downloads the clip and offers to play it. startRecording swaps the presenter's
 * controls for this panel and starts progress ticks on a main-looper handler. A file name arriving
 * through setFileName ends the ticks and starts the download; reaching the tick limit first fails
 * the recording. Every screen change goes through updateState. The stopped flag, set by pause and
 * the back-press dialogs, holds progress handling until resume or a dialog choice clears it.
 */
package com.mibetro.dashcam.ui.view;

import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.network.api.NotBusyRequest;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.VideoPlayerActivity;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortRecordPanel extends RelativeLayout {
    private static final String TAG = "ShortRecordPanel";
    /**
     * Lifecycle: IDLE, then RECORDING, then STOPPING if the file name arrives while stopped, then
     * DOWNLOADING and DOWNLOAD_DONE. RECORD_FAILED and DOWNLOAD_FAILED are end states that offer a
     * retry.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_RECORD_FAILED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_DOWNLOADING = 4;
    private static final int STATE_DOWNLOAD_FAILED = 5;
    private static final int STATE_DOWNLOAD_DONE = 6;

    /**
     * Handler message ids: a tick carries its count in arg1, and a show-record message carries the
     * device file name in obj.
     */
    private static final int MSG_UPDATE_PROGRESS = 101;
    private static final int MSG_SHOW_RECORD = 103;

    private MainLoadPresenterImpl presenter;
    MainActivity activity;
    Handler handler;

    private View progressContainer;
    private RoundProgressBar progressBar;
    private ImageView resultIcon;
    private View buttonContainer;
    private TextView leftButton;
    private TextView rightButton;

    /**
     * Pattern for the suffix toFileName appends; SimpleDateFormat formats it in the device's
     * default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
    private ImageView recordIcon;
    private ImageView downloadIcon;
    private FlipAnimation recordAnimation;
    private FlipAnimation downloadAnimation;

    private FileDownloader downloader;
    private int state = STATE_IDLE;
    private MessageDialog stopDialog;
    /**
     * Device-side clip name, set only when the file-name message arrives during RECORDING;
     * startDownload needs it to be non-null.
     */
    private String fileName;
    /**
     * Bar value at the moment the file name arrived; download progress is scaled into the range
     * from this value to 100.
     */
    int savedProgress;
    private boolean started;
    /**
     * While true, posted download callbacks are ignored, and an arriving file name leads to
     * STOPPING instead of starting the download.
     */
    boolean stopped;
    /**
     * URL of the download in flight. Every success, error, cancel and storage callback clears it,
     * so a non-empty value means there is a download to cancel.
     */
    String shareUrl;
    /**
     * Local file from the last successful download, opened by the view button.
     */
    File recordedFile;
    private MessageDialog downloadStopDialog;

    public ShortRecordPanel(Context context) {
        super(context);
        init();
    }

    public ShortRecordPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShortRecordPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        handler = new MessageHandler(Looper.getMainLooper());
        downloader = new FileDownloader.DownloaderBuilder(getContext()).setDirectory(FileDownloader.resolveDirectory(getContext(), BaseApplication.fromContext(getContext()).getDefaultDirectory())).setOptions(new DownloadOptions() {
            @Override
            public String toFileName(String url) {
                // Keeps everything from the first /SD/ onward, so the URL must contain that
                // segment.
                String nameWithPath = url.substring(url.indexOf("/SD/"));
                // Files outside the share folder get a timestamp suffix to keep names unique
                if (!nameWithPath.startsWith("/SD/Share/")) {
                    // For /SD/Normal/A.MP4, the name before the last dot and the extension are
                    // split around the stamp, giving /SD/Normal/A_<yyMMdd-HHmmss>.MP4.
                    nameWithPath = nameWithPath.substring(0, nameWithPath.lastIndexOf(".")) + "_" + dateFormat.format(new Date()) + nameWithPath.substring(nameWithPath.lastIndexOf("."));
                }
                // Returns only the last segment with its leading slash, e.g. /A_<stamp>.MP4, or
                // /A.MP4 for a file in the share folder.
                return nameWithPath.substring(nameWithPath.lastIndexOf("/"));
            }
        }).build();

    }

    /**
     * Must run before startRecording or any call that uses activity or presenter, since both are
     * used without null checks.
     */
    public void attach(MainActivity activity, MainLoadPresenterImpl presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are inflated into this panel here, so every findViewById below depends on
        // this layout being loaded first.
        LayoutInflater.from(getContext()).inflate(R.layout.dc_short_record_panel, this);

        progressContainer = findViewById(R.id.progress_container);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        resultIcon = (ImageView) findViewById(R.id.event_result_icon);
        buttonContainer = findViewById(R.id.event_btn_container);
        leftButton = (TextView) findViewById(R.id.event_left_btn);
        rightButton = (TextView) findViewById(R.id.event_right_btn);
        recordIcon = (ImageView) findViewById(R.id.progress_record_icon);
        downloadIcon = (ImageView) findViewById(R.id.progress_download_icon);

        // Returning true consumes every touch on the panel, so views underneath get none while it
        // is shown.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts the whole flow again from the beginning: clears the stop flag, hides the presenter's
     * operate area, starts ticking from 0 and resets the icons to the record side.
     */
    public void startRecording() {
        started = true;
        stopped = false;
        presenter.operateArea.setVisibility(GONE);
        setVisibility(VISIBLE);
        updateState(STATE_RECORDING, 0);
        resetAnimations();
        // Tick 0 is handled at once; each tick schedules the next one 400 ms later.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_PROGRESS, 0, 0), 0);
        // Only an error matters here, and only while still RECORDING; if the state has already
        // moved on, the error is ignored.
        new NotBusyRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {

            }

            @Override
            public void onError(int code, String msg) {
                if (state == STATE_RECORDING) {
                    updateState(STATE_RECORD_FAILED, 0);
                }
            }
        }).execute();
    }

    /**
     * Maps each state to visibility, title, progress and button actions. The failure and done
     * states call cancelTasks first, which resets the title before the state sets its own.
     */
    private void updateState(int state, int progress) {
        this.state = state;
        switch (state) {
            case STATE_RECORDING:
            case STATE_STOPPING:
                // Runs after the field is assigned, so it logs only for STOPPING.
                if (this.state == STATE_STOPPING) {
                    Logger.log(TAG, "updateState:" + state);
                }
                progressContainer.setVisibility(VISIBLE);
                resultIcon.setVisibility(GONE);
                buttonContainer.setVisibility(View.INVISIBLE);
                activity.setTitle(activity.getString(R.string.dc_recording));
                setProgress(progress);
                break;
            case STATE_RECORD_FAILED:
                Logger.log(TAG, "updateState:" + state);
                cancelTasks();
                progressContainer.setVisibility(GONE);
                resultIcon.setVisibility(VISIBLE);
                resultIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_fail);
                buttonContainer.setVisibility(View.VISIBLE);
                activity.setTitle(activity.getString(R.string.dc_record_fail));
                // Recording failure offers cancel, which hides the panel, and retry, which starts
                // recording again from tick 0.
                leftButton.setText(R.string.cancel);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hidePanel();
                    }
                });
                rightButton.setText(R.string.dc_record_retry);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRecording();
                    }
                });
                break;
            case STATE_DOWNLOADING:
                progressContainer.setVisibility(VISIBLE);
                resultIcon.setVisibility(GONE);
                buttonContainer.setVisibility(View.INVISIBLE);
                activity.setTitle(activity.getString(R.string.dc_record_downloading));
                setProgress(progress);
                break;
            case STATE_DOWNLOAD_FAILED:
                Logger.log(TAG, "updateState:" + state);
                cancelTasks();
                progressContainer.setVisibility(GONE);
                resultIcon.setVisibility(VISIBLE);
                resultIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_fail);
                buttonContainer.setVisibility(View.VISIBLE);
                activity.setTitle(activity.getString(R.string.download_fail));
                leftButton.setText(R.string.cancel);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hidePanel();
                    }
                });
                // Retry downloads the same file name again, with progress restarting from
                // savedProgress.
                rightButton.setText(R.string.dc_record_download_retry);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload();
                    }
                });
                break;
            case STATE_DOWNLOAD_DONE:
                Logger.log(TAG, "updateState:" + state);
                cancelTasks();
                progressContainer.setVisibility(GONE);
                resultIcon.setVisibility(VISIBLE);
                resultIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_success);
                buttonContainer.setVisibility(View.VISIBLE);
                activity.setTitle(activity.getString(R.string.dc_record_download_success));
                // Viewing hides the panel first, then opens the player on the downloaded file
                // through the activity's device intent.
                leftButton.setText(R.string.dc_record_view);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShortRecordPanel.this.hidePanel();
                        Intent intent = ShortRecordPanel.this.activity.createDeviceIntent(VideoPlayerActivity.class);
                        intent.putExtra("local_file", recordedFile.getAbsolutePath());
                        ShortRecordPanel.this.activity.startActivity(intent);
                    }
                });
                rightButton.setText(R.string.dc_record_back);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShortRecordPanel.this.hidePanel();
                    }
                });
                break;
        }
    }

    /**
     * Puts the icons back on the record side so the next download can play the flip again.
     */
    private void resetAnimations() {
        recordIcon.clearAnimation();
        downloadIcon.clearAnimation();
        recordIcon.setVisibility(VISIBLE);
        downloadIcon.setVisibility(GONE);
    }

    /**
     * Shows the progress area. When the record icon is still visible, the icons flip from record
     * to download; when it is already hidden, as on a download retry, the download icon just
     * appears.
     */
    private void playFlipAnimation() {
        progressContainer.setVisibility(VISIBLE);
        if (recordIcon.getVisibility() == VISIBLE) {
            float cX = CommonUtils.dp2px(getResources(), 55.0F);
            float cY = CommonUtils.dp2px(getResources(), 55.0F);
            float downloadCX = CommonUtils.dp2px(getResources(), 55.0F);
            float downloadCY = CommonUtils.dp2px(getResources(), 55.0F);
            // Flip the record icon away, then flip the download icon in
            recordAnimation = new FlipAnimation(getContext(), 0.0F, -90.0F, cX, cY, 5.0f, true);
            downloadAnimation = new FlipAnimation(getContext(), -90.0F, 0.0F, downloadCX, downloadCY, 5.0f, false);
            // Each half lasts 700 ms, so the full flip takes 1.4 s.
            recordAnimation.setDuration(700);
            downloadAnimation.setDuration(700);
            recordAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The download half starts from the end of the record half, which chains the
                    // two; the record icon is hidden only once its half has finished.
                    recordIcon.clearAnimation();
                    recordIcon.setVisibility(GONE);
                    downloadIcon.setVisibility(VISIBLE);
                    downloadIcon.startAnimation(downloadAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            downloadAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    downloadIcon.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            recordIcon.startAnimation(recordAnimation);
        } else {
            downloadIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Clamps to 0–100, e.g. -5 becomes 0 and 120 becomes 100. Nothing is updated while the panel
     * is not visible.
     */
    private void setProgress(int progress) {
        if (getVisibility() == VISIBLE) {
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 100) {
                progress = 100;
            }
            progressBar.setProgress(progress);
        }
    }

    /**
     * Drops pending ticks and file-name messages, cancels any download in flight and sets the
     * activity title back to the device's display name.
     */
    private void cancelTasks() {
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        handler.removeMessages(MSG_SHOW_RECORD);
        if (!TextUtils.isEmpty(shareUrl)) {
            downloader.cancel(shareUrl);
        }
        activity.setTitle(activity.getDisplayName());
    }

    private void hidePanel() {
        started = false;
        // The bar is reset before hiding because setProgress ignores calls once the panel is not
        // visible.
        setProgress(0);
        setVisibility(GONE);
        presenter.restoreControls();
    }

    /**
     * Full abort used by the confirm buttons and by back in the other states. The state goes to
     * IDLE first, so a late request error, which checks for RECORDING, no longer fails the
     * recording.
     */
    public void reset() {
        stopped = false;
        state = STATE_IDLE;
        cancelTasks();
        hidePanel();
    }

    /**
     * On pause, a recording keeps ticking but is marked stopped. A download is cancelled and shown
     * as failed unless its stop dialog is open, so the user can retry on return.
     */
    public void pause() {
        if (state == STATE_RECORDING) {
            stopped = true;
        } else if (state == STATE_DOWNLOADING) {
            stopped = true;
            if (!TextUtils.isEmpty(shareUrl)) {
                downloader.cancel(shareUrl);
            }
            if (downloadStopDialog == null || !downloadStopDialog.isShowing()) {
                updateState(STATE_DOWNLOAD_FAILED, 0);
            }
        }
    }

    /**
     * Undoes pause unless a stop dialog is still waiting for an answer. A recording carries on; a
     * recording that finished while stopped starts its download; failure states are redrawn to
     * restore their title and buttons.
     */
    public void resume() {
        if (state == STATE_RECORDING) {
            if (stopDialog == null || !stopDialog.isShowing()) {
                stopped = false;
            }
        } else if (state == STATE_STOPPING) {
            if (stopDialog == null || !stopDialog.isShowing()) {
                stopped = false;
                startDownload();
            }
        } else if (state == STATE_DOWNLOAD_FAILED) {
            updateState(STATE_DOWNLOAD_FAILED, 0);
        } else if (state == STATE_RECORD_FAILED) {
            updateState(STATE_RECORD_FAILED, 0);
        }
    }

    /**
     * Requires fileName. The state becomes DOWNLOADING only when the first progress callback is
     * handled; until then it keeps its value, e.g. STOPPING.
     */
    public void startDownload() {
        playFlipAnimation();
        stopped = false;
        CommonUtils.bindProcessToWifi(activity);
        // Keeps the part after the last backslash, e.g. X\Y\C.MP4 gives C.MP4; with no backslash,
        // lastIndexOf returns -1 and the whole name is kept.
        String fName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        // The clip is always fetched from the device's Share folder, so toFileName keeps its name
        // without a timestamp.
        shareUrl = "http://" + ApiUrls.getHost(getContext()) + "/SD/Share/" + fName;
        downloader.download(shareUrl, null, new PanelCallback(this) {

            @Override
            public void onProgress(final long total, final long progress) {
                if (isPanelAlive()) {
                    // Posted to the main-looper handler so the views change on the UI thread;
                    // stopped is checked when the runnable runs, not when the callback fires.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stopped) {
                                return;
                            }
                            // Download progress fills the part of the bar left after recording
                            if (total <= 0) {
                                updateState(STATE_DOWNLOADING, savedProgress);
                            } else {
                                // With savedProgress 30 and half the bytes received, the bar shows
                                // 30 + 70 × 50 / 100 = 65; the product is a long because progress
                                // is a long.
                                int completed = savedProgress + (int) ((100 - savedProgress) * progress / total);
                                updateState(STATE_DOWNLOADING, completed);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(File file) {
                // Stored before the alive check so the view button can open it.
                recordedFile = file;
                shareUrl = null;
                if (isPanelAlive()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stopped) {
                                return;
                            }
                            updateState(STATE_DOWNLOAD_DONE, 100);
                        }
                    });
                }
                // The clip is registered with the application whether or not the panel is stopped,
                // as long as the file is non-empty.
                if (file.exists() && file.length() > 0) {
                    BaseApplication.fromContext(getContext()).onRecordEventExtended(file.getName(), file.getPath(),
                            Short.valueOf((short) 0),
                            Long.valueOf(file.length()), Long.valueOf(System.currentTimeMillis()),
                            ShortRecordPanel.this.activity.getChannel(),
                            ShortRecordPanel.this.activity.getModule(),
                            ShortRecordPanel.this.activity.getType(),
                            ShortRecordPanel.this.activity.getBssid(),
                            Boolean.valueOf(false), 0);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onCancelled() {
                // A cancel only clears the URL; the code that cancelled decides what the panel
                // shows.
                shareUrl = null;
            }

            @Override
            public void onError() {
                shareUrl = null;
                if (isPanelAlive()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stopped) {
                                return;
                            }
                            updateState(STATE_DOWNLOAD_FAILED, 0);
                        }
                    });
                }
            }

            @Override
            public void onStorageUnavailable() {
                shareUrl = null;
                if (isPanelAlive()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stopped) {
                                return;
                            }
                            updateState(STATE_DOWNLOAD_FAILED, 0);
                        }
                    });
                }
            }

            @Override
            public void onChecking() {

            }
        }, true);
    }

    /**
     * Hands the name to the main-looper handler, which ignores it unless a recording is running.
     */
    public void setFileName(String fileName) {
        handler.sendMessage(handler.obtainMessage(MSG_SHOW_RECORD, fileName));
    }

    /**
     * Returns true whenever the panel is visible, meaning back was handled here; otherwise it
     * returns false.
     */
    public boolean handleBack() {
        if (getVisibility() == VISIBLE) {
            if (state == STATE_RECORDING) {
                // Stopped is set before asking, so a file name that arrives while the dialog is
                // open moves to STOPPING instead of downloading.
                stopped = true;
                stopDialog = new MessageDialog(activity);
                stopDialog.setMessage(activity.getString(R.string.dc_record_stop));
                // Cancel carries on; if the file name came in meanwhile, the download starts now.
                stopDialog.setLeftButton(activity.getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopped = false;
                        if (state == STATE_STOPPING) {
                            startDownload();
                        }
                    }
                });
                stopDialog.setRightButton(activity.getString(R.string.confirm), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reset();
                    }
                });
                stopDialog.setCancelable(false);
                stopDialog.show();
                return true;
            } else if (state == STATE_DOWNLOADING) {
                // The download is cancelled at once, so choosing cancel in the dialog starts a new
                // download rather than resuming the old one.
                stopped = true;
                if (!TextUtils.isEmpty(shareUrl)) {
                    downloader.cancel(shareUrl);
                }
                downloadStopDialog = new MessageDialog(getContext());
                downloadStopDialog.setMessage(activity.getString(R.string.dc_record_download_stop));
                downloadStopDialog.setLeftButton(activity.getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopped = false;
                        startDownload();
                    }
                });
                downloadStopDialog.setRightButton(activity.getString(R.string.confirm), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reset();
                    }
                });
                downloadStopDialog.setCancelable(false);
                downloadStopDialog.show();
                return true;
            } else {
                // Failure, done and idle states close the panel directly.
                reset();
                return true;
            }

        }
        return false;
    }

    // Download listener that only reports back while the panel is still referenced
    public abstract class PanelCallback implements DownloadListener {
        private WeakReference<ShortRecordPanel> panelRef;

        public PanelCallback(ShortRecordPanel panel) {
            panelRef = new WeakReference<>(panel);
        }

        public boolean isPanelAlive() {
            ShortRecordPanel panel = panelRef.get();
            if (panel != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Bound to the main looper, so its messages and the runnables posted to it run on the UI
     * thread.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // Recording fails once the progress ticks reach 75 without a file name
                    if (msg.arg1 < 75) {
                        // The tick count is the bar value. At 400 ms per tick, ticks 0 to 74 take
                        // about 30 s before the failure, so the bar reaches 74 at most.
                        updateState(STATE_RECORDING, msg.arg1);
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_PROGRESS, msg.arg1 + 1, 0), 400);
                    } else {
                        updateState(STATE_RECORD_FAILED, 0);
                    }
                    break;
                case MSG_SHOW_RECORD:
                    Logger.log(TAG, "showShortRecord mState:" + state);
                    // A file name arriving in any other state, e.g. after a failure or a reset, is
                    // dropped.
                    if (state == STATE_RECORDING) {
                        fileName = (String) msg.obj;
                        handler.removeMessages(MSG_UPDATE_PROGRESS);
                        // The current bar value becomes the starting point for download progress.
                        savedProgress = progressBar.getProgress();
                        Logger.log(TAG, "showShortRecord mStopped:" + stopped);
                        Logger.log(TAG, "showShortRecord file name:" + fileName);
                        if (stopped) {
                            updateState(STATE_STOPPING, savedProgress);
                        } else {
                            updateState(STATE_DOWNLOADING, savedProgress);
                            startDownload();
                        }
                    }
                    break;
            }
        }
    }
}

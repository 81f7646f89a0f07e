/*
 * Shows a live camera preview during device setup so the user can check the mounting angle, then
 * goes on to the completion screen or returns. The activity owns the player and the views, and a
 * StreamHandler chosen by plugin name drives the stream. HisiStreamHandler plays a fixed RTSP
 * address. StateMachineHandler walks a chain of steps: probe the camera, fetch the stream URL,
 * read the record status, switch to video mode, then preview. Each step is tried up to three times
 * with short delays. Player callbacks and handler messages are forwarded to the StreamHandler, and
 * the stream URL and mode are shared through static fields of MainLoadPresenterImpl.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.CarDVRecordStatus;
import com.mibetro.dashcam.network.api.ExactOkRequest;
import com.mibetro.dashcam.network.api.RecordStatusFetcher;
import com.mibetro.dashcam.network.api.RtspPortTask;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.dashcam.ui.view.VideoPreviewContainer;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.MediaPlayerView;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;

public class DeviceCameraAngleCheckActivity extends GuideBaseActivity implements VideoPlayerCallback {

    private static final String TAG2 = "DeviceCameraAngleCheckActivity";

    /**
     * Key for extraFlag in both the launching intent and the saved bundle; a missing value reads
     * as true.
     */
    public static final String EXTRA_FLAG = "extra_flag";

    private VideoPreviewContainer previewContainer;
    private MediaPlayerView player;
    /**
     * True in the setup flow, where next goes on to DeviceGuideComplete and a failed preview
     * offers a skip; when false, next just finishes the activity and failures show a retry action.
     */
    private boolean extraFlag;
    private TextView titleView, infoView, nextButton;
    private ImageView checkLineView;

    /**
     * Set in onCreate only for the three plugin names checked there; onResume, the player
     * callbacks and onHandleMessage all delegate to it.
     */
    private StreamHandler stateHandler;


    @Override
    public String getPlayerTitle(String key) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dc_activity_70mai_device_guide_camera_angle_check);
        setTitle(R.string.dc_70mai_device_guide_camera_angle_check_title);

        // A restored bundle takes precedence over the launching intent, so the flag keeps its
        // value when the activity is recreated.
        if (savedInstanceState != null) {
            extraFlag = savedInstanceState.getBoolean(EXTRA_FLAG, true);
        } else {
            extraFlag = getIntent().getBooleanExtra(EXTRA_FLAG, true);
        }

        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            stateHandler = new StateMachineHandler();
        }else if ("MAIHisiDashCam2".equals(getPluginName())) {
            stateHandler = new HisiStreamHandler();
        }

        player = VideoPlayerFactory.createPlayer();

        // The preview frame is 4:3 for the Hisi plugin and 16:9 for every other one, and it is set
        // before initViews attaches the player to the container.
        if("MAIHisiDashCam2".equals(getPluginName())) {
            player.setDefaultRatio(4 / (double) 3);
        }else {
            player.setDefaultRatio(16 / (double) 9);
        }
        player.setVideoPalyerActivity(this);

        initViews();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_FLAG, extraFlag);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.text1);
        infoView = (TextView) findViewById(R.id.info_2);
        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraFlag) {
                    startActivity(createIntent(DeviceGuideComplete.class));
                } else {
                    finish();
                }
            }
        });
        previewContainer = (VideoPreviewContainer) findViewById(R.id.video_preview_container);
        previewContainer.attachPlayer(this, player);
        checkLineView = (ImageView)findViewById(R.id.check_line);
    }

    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onOrientationChanged(boolean playing) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queued on handler rather than run inside onResume; the step methods of
        // StateMachineHandler return early unless the lifecycle state is already RESUMED.
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateHandler.start();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Uses the same onBackPressed call on the player that onEndReached and onEncounteredError
        // make.
        if (player != null) {
            player.onBackPressed();
        }
    }

    /**
     * Failure UI. With extraFlag set, the texts are cleared, next becomes an enabled skip button
     * and the container shows a connect error without using positiveListener. Otherwise next is
     * disabled and the container shows a retry action wired to positiveListener.
     */
    public void showPreview(View.OnClickListener positiveListener) {
        if (extraFlag) {
            titleView.setText("");
            infoView.setText("");
            nextButton.setText(getString(R.string.jump));
            nextButton.setEnabled(true);
            previewContainer.showConnectError();
        } else {
            nextButton.setEnabled(false);
            previewContainer.showRetry(positiveListener);
        }
    }

    /**
     * Loading UI shown while the camera is probed or the URL is fetched; next stays disabled until
     * a preview state enables it again.
     */
    public void hidePreview() {
        nextButton.setEnabled(false);
        previewContainer.showLoading();
    }

    /**
     * The player is left first, then the stream handler picks the next UI; both handlers end on a
     * failure or retry screen.
     */
    @Override
    public void onEndReached() {
        if (player != null) {
            player.onBackPressed();
        }
        stateHandler.onRetry();
    }

    /**
     * Same path as onEndReached but through onError; both handlers treat the two callbacks the
     * same way.
     */
    @Override
    public void onEncounteredError() {
        if (player != null) {
            player.onBackPressed();
        }
        stateHandler.onError();
    }

    @Override
    public boolean playNext() {
        return false;
    }


    /**
     * Messages reach the base class first, then the stream handler; only StateMachineHandler
     * reacts, and only to what values 1 and 2.
     */
    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        stateHandler.handleMessage(msg);
    }


    /**
     * Strategy for one device family: start begins playback, onRetry and onError react to the end
     * of the stream or a player error, and handleMessage receives the activity's handler messages.
     */
    interface StreamHandler {

        void start();

        void handleMessage(Message msg);

        void onRetry();

        void onError();
    }


    /**
     * Plays a fixed RTSP address on the host from ApiUrls2 without probing first. On end or error
     * it shows the failure UI with itself as the listener, so a tap on retry calls start again.
     */
    private class HisiStreamHandler implements StreamHandler, View.OnClickListener {

        @Override
        public void start() {
            String p = "rtsp://" + ApiUrls2.getHost() + ":" + "554/livestream/12";
            previewContainer.hideStatus();
            if (player != null) {
                player.setMediaUrl(p);
                player.load();
                player.showController(false);
            }
            // Next is enabled as soon as loading starts, before the player reports anything.
            nextButton.setEnabled(true);
        }

        @Override
        public void onRetry() {
            showPreview(this);
        }

        @Override
        public void onError() {
            showPreview(this);
        }

        @Override
        public void onClick(View v) {
            start();
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Each step first sets currentState, then issues an async request. Its callback is ignored
     * unless the lifecycle is RESUMED and currentState still names that step, so late replies from
     * an abandoned attempt cannot move the flow. Attempts 0, 1 and 2 run the request, and a
     * failure posts the next attempt after a delay. Attempt 3 sets the matching retry state
     * instead, whose UI offers one more try.
     */
    private class StateMachineHandler implements StreamHandler {

        /**
         * Initial value of currentState; no case in updateState handles it.
         */
        public static final int STATE_NONE = -1;

        //wait camera
        public static final int STATE_WAIT_CAMERA = 0;
        public static final int STATE_CAMERA_READY = 1;

        //fetch rtsp url
        public static final int STATE_FETCH_URL = 2;
        public static final int STATE_FETCH_URL_RETRY = 3;

        //check record status
        public static final int STATE_RECORD_STATUS = 4;
        public static final int STATE_RECORD_STATUS_RETRY = 5;

        //switch to video mode
        public static final int STATE_SWITCH_VIDEO = 6;
        public static final int STATE_SWITCH_VIDEO_RETRY = 7;

        //preview
        public static final int STATE_PREVIEW = 8;

        public static final int STATE_RESERVED = 9;

        private static final int STATE_ACTIVE = 1;
        private static final int STATE_PAUSED = 2;

        private int currentState = STATE_NONE;


        /**
         * Skips steps according to the shared static fields. With no cached URL it starts at
         * fetchStreamUrl. A cached URL with a non-video mode goes to checkRecordStatus. A cached
         * URL in video mode loads the preview at once without calling updateState.
         */
        @Override
        public void start() {
            if (TextUtils.isEmpty(MainLoadPresenterImpl.mediaUrl)) {
                fetchStreamUrl(0);
            } else if (!MainLoadPresenterImpl.isVideoMode(MainLoadPresenterImpl.currentMode)) {
                if (player != null) {
                    player.setMediaUrl(MainLoadPresenterImpl.mediaUrl);
                }
                checkRecordStatus(0);
            } else {
                previewContainer.hideStatus();
                if (player != null) {
                    player.setMediaUrl(MainLoadPresenterImpl.mediaUrl);
                    player.load();
                    player.showController(false);
                }
                nextButton.setEnabled(true);
            }
        }

        /**
         * Probes the device: success moves on to fetchStreamUrl, and failure retries after 400 ms.
         * After three failed probes the state becomes STATE_CAMERA_READY, whose retry tap calls
         * waitForCameraReady(2), which is exactly one more probe.
         */
        private void waitForCameraReady(final int attempt) {
            if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            if (attempt >= 3) {
                updateState(STATE_CAMERA_READY, 0);
            } else {
                updateState(STATE_WAIT_CAMERA, 0);
                DeviceConnectionMonitor.getInstance(DeviceCameraAngleCheckActivity.this)
                        .probeDevice(new ThrowingBiConsumer<Boolean, Integer>() {
                            @Override
                            public void accept(Boolean success, Integer errCode)
                                    throws Exception {
                                if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                                    return;
                                }
                                if (currentState != STATE_WAIT_CAMERA) {
                                    return;
                                }
                                if (success) {
                                    fetchStreamUrl(0);
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitForCameraReady(attempt + 1);
                                        }
                                    }, 400);
                                }
                            }
                        }, false);
            }
        }


        /**
         * Asks RtspPortTask for a port code and builds the shared mediaUrl from ApiUrls.getHost.
         * The MJPEG URL is the default, and codes 1 to 4 each replace it with one RTSP path.
         */
        public void fetchStreamUrl(final int attempt) {
            if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            if (attempt >= 3) {
                updateState(STATE_FETCH_URL_RETRY, 0);
            } else {
                updateState(STATE_FETCH_URL, 0);
                final String address = ApiUrls.getHost(DeviceCameraAngleCheckActivity.this);
                RtspPortTask rtspPortTask = new RtspPortTask(DeviceCameraAngleCheckActivity.this, new ResultCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer rtspPort) {
                        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (currentState != STATE_FETCH_URL) {
                            return;
                        }

                        MainLoadPresenterImpl.mediaUrl = "http://" + address + "/cgi-bin/liveMJPEG";

                        if (rtspPort != null) {
                            try {
                                switch (rtspPort) {
                                    case 1:
                                        MainLoadPresenterImpl.mediaUrl = "rtsp://" + address + "/liveRTSP/av1";
                                        break;
                                    case 2:
                                        MainLoadPresenterImpl.mediaUrl = "rtsp://" + address + "/liveRTSP/v1";
                                        break;
                                    case 3:
                                        MainLoadPresenterImpl.mediaUrl = "rtsp://" + address + "/liveRTSP/av2";
                                        break;
                                    case 4:
                                        MainLoadPresenterImpl.mediaUrl = "rtsp://" + address + "/liveRTSP/av4";
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (player != null) {
                                player.setMediaUrl(MainLoadPresenterImpl.mediaUrl);
                            }

                            // The URL is already stored in the shared field and in the player
                            // before the mode check, so a later load or start uses it.
                            checkRecordStatus(0);
                        } else {
                            // A null port counts as a failed attempt and is retried 100 ms later,
                            // like an error.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchStreamUrl(attempt + 1);
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (currentState != STATE_FETCH_URL) {
                            return;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchStreamUrl(attempt + 1);
                            }
                        }, 100);
                    }
                });
                rtspPortTask.queryRtspAddress();
            }
        }

        /**
         * Reads the recorder status. A video-mode status goes straight to STATE_PREVIEW. Any other
         * mode goes to switchToVideoMode with a fresh attempt count of 0. A null status is retried
         * like an error.
         */
        private void checkRecordStatus(final int attempt) {
            if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            if (attempt >= 3) {
                updateState(STATE_RECORD_STATUS_RETRY, 0);
            } else {
                updateState(STATE_RECORD_STATUS, 0);
                RecordStatusFetcher fetcher = new RecordStatusFetcher(DeviceCameraAngleCheckActivity.this, new ResultCallback<CarDVRecordStatus>() {
                    @Override
                    public void onSuccess(CarDVRecordStatus status) {
                        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (currentState != STATE_RECORD_STATUS) {
                            return;
                        }
                        if (status != null) {
                            if (MainLoadPresenterImpl.isVideoMode(status.getMode())) {
                                updateState(STATE_PREVIEW, 0);
                                applyStatus(status);
                            } else {
                                switchToVideoMode(status, 0);
                            }
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkRecordStatus(attempt + 1);
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (currentState != STATE_RECORD_STATUS) {
                            return;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkRecordStatus(attempt + 1);
                            }
                        }, 100);
                    }
                });
                fetcher.execute();
            }
        }

        /**
         * Sends the mode switch request. A true result marks the status as VIDEO and applies it;
         * false or an error retries after 100 ms with the same status object.
         */
        private void switchToVideoMode(final CarDVRecordStatus status, final int attempt) {
            if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            if (attempt >= 3) {
                updateState(STATE_SWITCH_VIDEO_RETRY, 0);
            } else {
                updateState(STATE_SWITCH_VIDEO, 0);
                ExactOkRequest request = new ExactOkRequest(DeviceCameraAngleCheckActivity.this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (currentState != STATE_SWITCH_VIDEO) {
                            return;
                        }
                        if (success) {
                            updateState(STATE_PREVIEW, 0);
                            // The status read earlier still holds the old mode, so it is
                            // overwritten here before applyStatus copies it into the shared
                            // fields.
                            status.setMode("VIDEO");
                            applyStatus(status);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    switchToVideoMode(status, attempt + 1);
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (currentState != STATE_SWITCH_VIDEO) {
                            return;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switchToVideoMode(status, attempt + 1);
                            }
                        }, 100);
                    }
                });
                request.execute();
            }

        }


        /**
         * Copies the mode into MainLoadPresenterImpl.currentMode and, for the exact value
         * Videomode, sets lastMode to VIDEO. If isVideoMode still rejects the mode, message 2 is
         * sent, which handleMessage turns into STATE_CAMERA_READY and its retry UI. Otherwise the
         * player loads the URL set earlier.
         */
        public void applyStatus(CarDVRecordStatus status) {
            MainLoadPresenterImpl.currentMode = status.getMode();
            if (MainLoadPresenterImpl.currentMode.equals("Videomode")) {
                MainLoadPresenterImpl.lastMode = "VIDEO";
            }
            if (!MainLoadPresenterImpl.isVideoMode(MainLoadPresenterImpl.currentMode)) {
                handler.sendEmptyMessage(2);
            } else if (player != null) {
                player.load();
            }
        }


        /**
         * Records the state and updates the UI for it; extra is not read. STATE_RECORD_STATUS and
         * STATE_SWITCH_VIDEO have no case, so the screen keeps whatever the earlier step showed.
         */
        public void updateState(int state, int extra) {
            Logger.debug(TAG2, "updateStateInfo:    " + state);
            currentState = state;

            switch (currentState) {
                case STATE_PREVIEW:
                    previewContainer.hideStatus();
                    if (player != null) {
                        player.showController(false);
                    }
                    titleView.setText(getString(R.string.dc_70mai_device_guide_camera_angle_check_info_1));
                    infoView.setText(getString(R.string.dc_70mai_device_guide_camera_angle_check_info_2));
                    nextButton.setText(getString(R.string.dc_70mai_device_guide_camera_angle_check_info_3));
                    nextButton.setEnabled(true);
                    break;
                case STATE_WAIT_CAMERA:
                case STATE_FETCH_URL:
                    hidePreview();
                    break;
                // STATE_CAMERA_READY marks three failed probes and also a finished or broken
                // stream, so it leads to a retry UI, not to a preview.
                case STATE_CAMERA_READY:
                    showNextAction(STATE_CAMERA_READY);
                    break;
                case STATE_FETCH_URL_RETRY:
                    showNextAction(STATE_FETCH_URL_RETRY);
                    break;
                case STATE_RECORD_STATUS_RETRY:
                    showNextAction(STATE_RECORD_STATUS_RETRY);
                    break;
                case STATE_SWITCH_VIDEO_RETRY:
                    showNextAction(STATE_SWITCH_VIDEO_RETRY);
                    break;
            }
        }

        /**
         * The end of the stream and player errors both fall back to the camera retry UI, whose tap
         * probes the device once before the URL is fetched again.
         */
        public void onRetry() {
            updateState(STATE_CAMERA_READY, 0);
        }

        @Override
        public void onError() {
            updateState(STATE_CAMERA_READY, 0);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages 1 and 2 both lead to the camera retry state; message 2 is the one
            // applyStatus sends.
            switch (msg.what) {
                case 1:
                case 2:
                    updateState(STATE_CAMERA_READY, 0);
                    break;
            }
        }

        // Shows the retry action that resumes the flow from the step that failed
        public void showNextAction(final int action) {
            showPreview(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each retry starts at attempt 2, so one request runs and a further failure
                    // returns to the retry state. A failed mode switch restarts from
                    // checkRecordStatus, which reads the status again before switching.
                    switch (action) {
                        case STATE_CAMERA_READY:
                            waitForCameraReady(2);
                            break;
                        case STATE_FETCH_URL_RETRY:
                            fetchStreamUrl(2);
                            break;
                        case STATE_RECORD_STATUS_RETRY:
                            checkRecordStatus(2);
                            break;
                        case STATE_SWITCH_VIDEO_RETRY:
                            checkRecordStatus(2);
                            break;
                    }
                }
            });

        }
    }
}

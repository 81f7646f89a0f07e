/*
 * Plays a video file from a path on a SurfaceView through a HiCamPlayer, and exposes play, pause,
 * seek and status to a MediaController through its PlayerControl methods. Playback starts when the
 * surface is created: playVideo releases any old player, then builds, prepares and starts a new
 * one on a background thread. Player callbacks arrive on other threads and are reposted to
 * mPlayerHandler, where the handle* methods update mCurrentState, the controller and the client
 * listeners. A generation counter guarded by mPlayerLock lets release and surfaceDestroyed cancel
 * a setup thread that is still running, so a stale player is never published.
 */
package com.selnelor.camplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.MediaController;

public class HiCamPlayerView extends SurfaceView implements SurfaceHolder.Callback, MediaController.PlayerControl {
    public static final String TAG;

    static {
        TAG = "HiCamPlayerView";
    }
    /**
     * Declared but neither read nor written by the code shown here.
     */
    private static volatile boolean mIsHiCamLibLoaded;
    /**
     * Playback states held in mCurrentState; isInPlaybackState treats every value except
     * STATE_ERROR and STATE_IDLE as having a usable player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Context mAppContext;
    private GestureDetector mGesture = null;
    /**
     * Initial aspect source for onMeasure; handleASRChange replaces these with the real video size
     * once the player reports it.
     */
    private int mVideoWidth = DEFAULT_VIDEO_WIDTH;
    private int mVideoHeight = DEFAULT_VIDEO_HEIGHT;

    private static final int DEFAULT_VIDEO_WIDTH = 640;
    private static final int DEFAULT_VIDEO_HEIGHT = 360;
    private SurfaceHolder mSurfaceHolder;
    private volatile HiCamPlayer mHiCamPlayer;

    /**
     * Volatile because the setup thread and posted runnables both read it, though every write is
     * on the handler thread or the caller of release.
     */
    private volatile int mCurrentState = STATE_IDLE;
    /**
     * Records the state the caller last asked for (start, pause) or the last terminal state; it is
     * written but never consulted here.
     */
    private int mTargetState = STATE_IDLE;

    private String mfilePath;
    /**
     * Set directly on the player's callback thread so isPlaying reports true while a seek is
     * buffering, before the posted UI work runs.
     */
    private volatile boolean mSeekBuffering;
    /**
     * Checked by the setup thread between each slow step so it stops early once surfaceDestroyed
     * has run.
     */
    private volatile boolean mSurfaceDestroyed;
    private final Object mPlayerLock = new Object();
    /**
     * Incremented by each release; a setup thread that captured an older value discards its player
     * instead of storing it in mHiCamPlayer.
     */
    private volatile int mSetupGeneration;

    private MediaController mMediaController;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;
    private OnSeekBufferingStateListener mOnSeekBufferingStateListener;

    public HiCamPlayerView(Context context) {
        super(context);
        initVideoView(context);
    }

    public HiCamPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public HiCamPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HiCamPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVideoView(context);
    }

    /**
     * Keeps the application context so the AudioManager lookups in playVideo and release do not
     * hold the Activity, and registers this view for surface callbacks that drive playback.
     */
    private void initVideoView(Context context) {
        mAppContext = context.getApplicationContext();
        HiCamPlayer.initNative();

        getHolder().addCallback(this);

        mCurrentState = STATE_IDLE;
        mTargetState  = STATE_IDLE;
        mGesture = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Both values should be positive because onMeasure divides by them; they only matter until the
     * player reports a real size.
     */
    public void setDefaultVideoSize(int width, int height) {
        this.mVideoWidth = width;
        this.mVideoHeight = height;
    }

    /**
     * Only stores the path; playback begins on the next surfaceCreated or an explicit playVideo or
     * restart call.
     */
    public void setVideoPath(String path) {
        mfilePath = path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        mGesture.onTouchEvent(ev);
        return true;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener{
        public static final int GESTURE_STATE_START = 1;
        public static final int GESTURE_STATE_RUN = 2;
        public static final int GESTURE_STATE_END = 3;


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            if (isInPlaybackState() && mMediaController != null) {
                toggleMediaControlsVisiblity();
                return false;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
            // fit the video aspect ratio (w'/h') inside the spec sizes
            float specAspectRatio = (float)widthSpecSize / (float)heightSpecSize;
            // Example: a 640x360 video in AT_MOST 1080x1920 gives a display ratio of 1.78 above
            // the spec ratio of 0.56, so width becomes 1080 and height 1080/1.78 = 607.
            float displayAspectRatio = (float)mVideoWidth / (float)mVideoHeight;
            boolean shouldBeWider = displayAspectRatio > specAspectRatio;
            if (shouldBeWider) {
                width = widthSpecSize;
                height = (int)(width / displayAspectRatio);
            } else {
                height = heightSpecSize;
                width = (int)(height * displayAspectRatio);
            }
        } else if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
            // shrink one side so the video aspect ratio is kept
            width = widthSpecSize;
            height = heightSpecSize;

            // Cross-multiplying compares the ratios in integers; for 640x360 in EXACTLY 1080x1920,
            // 640*1920 exceeds 1080*360, so height shrinks to 1080*360/640 = 607.
            if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            } else if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            }
        } else if (widthSpecMode == MeasureSpec.EXACTLY) {
            // h = widthSpecSize * (h'/w')
            width = widthSpecSize;
            // With width EXACTLY 1080 and a 640x360 video, height is 607, then capped to an
            // AT_MOST height limit if that is smaller.
            height = width * mVideoHeight / mVideoWidth;
            if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                height = heightSpecSize;
            }
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            // w = heightSpecSize * (w'/h')
            height = heightSpecSize;
            width = height * mVideoWidth / mVideoHeight;
            if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                width = widthSpecSize;
            }
        } else {
            // w = w', h = h', shrunk to fit AT_MOST limits
            width = mVideoWidth;
            height = mVideoHeight;

            // Height is capped first, then width; the second check can shrink height again, so the
            // result fits both AT_MOST limits.
            if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                height = heightSpecSize;
                width = height * mVideoWidth / mVideoHeight;
            }
            if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                width = widthSpecSize;
                height = width * mVideoHeight / mVideoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Needs both a path and a live surface, otherwise it returns without doing anything. The
     * release call bumps mSetupGeneration, and the value captured after it identifies this setup
     * to the worker thread.
     */
    public void playVideo() {
        if (TextUtils.isEmpty(mfilePath) || mSurfaceHolder == null) {
            return ;
        }
        release(false);
        final int generation = mSetupGeneration;

        final AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested with no listener, so focus changes are not reported back;
        // release abandons it.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each mSurfaceDestroyed check below makes a teardown that happens mid-setup
                    // end the thread without touching the holder that was cleared.
                    Thread.sleep(100);
                    if (mSurfaceDestroyed) {
                        return;
                    }
                    HiCamPlayer player = new HiCamPlayer();
                    player.setHiCamPlayerListener(mPlayerListener);
                    player.setOnSeekBufferingStateListener(mSeekListener);
                    // The generation check and the publish happen under the same lock that release
                    // uses to increment, so either release sees this player and frees it, or this
                    // thread sees the new generation and frees it itself.
                    synchronized (mPlayerLock) {
                        if (generation != mSetupGeneration) {
                            player.release();
                            return;
                        }
                        mHiCamPlayer = player;
                    }
                    if (mSurfaceDestroyed) {
                        return ;
                    }
                    player.setDisplay(mSurfaceHolder);
                    player.setDataSource(mfilePath);
                    if (mSurfaceDestroyed) {
                        return;
                    }
                            // Posted before prepare, so the controller is bound to this view but
                            // enabled only if playback state already allows it; handleStateChange
                            // enables it on PREPARED.
                            mPlayerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    attachMediaController();
                                }
                            });

                    player.prepare();
                    if (mSurfaceDestroyed) {
                        return;
                    }
                    player.start();
                    // mCurrentState becomes STATE_PLAYING only when this post runs on the handler
                    // thread, so isInPlaybackState stays false until then.
                    mPlayerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentState = STATE_PLAYING;
                            if (mMediaController != null)
                                mMediaController.showDefault();
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception from a setup that is still current ends as STATE_ERROR on the
                    // handler thread, passing whatever mHiCamPlayer holds when the post runs.
                    if (generation != mSetupGeneration) {
                        return;
                    }
                    mPlayerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handlePlayerErr(mHiCamPlayer);
                        }
                    });
                }
            }
        }).start();

    }


    /**
     * Hides a previously attached controller before replacing it; the new one is bound now only if
     * a player exists, otherwise playVideo binds it later.
     */
    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mHiCamPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnSeekBufferingStateListener(OnSeekBufferingStateListener l) {
        mOnSeekBufferingStateListener = l;
    }

    /**
     * Disables the controller while a seek buffers; handleSeekBufferingEnd re-enables it.
     */
    private void handleSeekBufferingStart(HiCamPlayer mplayer) {
        if(mMediaController != null) {
            mMediaController.setEnabled(false);
        }
        if (mOnSeekBufferingStateListener != null) {
            mOnSeekBufferingStateListener.onSeekBufferingStart(mplayer);
        }
    }

    private void handleSeekBufferingLoadingPercent(HiCamPlayer mplayer, int progress) {
        if (mOnSeekBufferingStateListener != null) {
            mOnSeekBufferingStateListener.onSeekBufferingLoadingPercent(mplayer, progress);
        }
    }

    private void handleSeekBufferingEnd(HiCamPlayer mplayer) {
        if(mMediaController != null) {
            mMediaController.setEnabled(true);
        }
        if (mOnSeekBufferingStateListener != null) {
            mOnSeekBufferingStateListener.onSeekBufferingEnd(mplayer);
        }
    }

    /**
     * Only PREPARED and PLAY change anything; other player states are logged by the callback and
     * otherwise ignored.
     */
    private void handleStateChange(HiCamPlayer mplayer, HiCamPlayer.HiCamPlayerState state) {
        if (state == HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PREPARED) {
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mplayer);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
                mMediaController.onPlaybackStart();
            }
        } else if (state == HiCamPlayer.HiCamPlayerState.HICAMPLAYER_STATE_PLAY) {
            mCurrentState = STATE_PLAYING;
        }
    }

    /**
     * Both states become STATE_PLAYBACK_COMPLETED, which keeps isInPlaybackState true so seekTo
     * can restart playback from this state.
     */
    private void handlePlayerComplete(HiCamPlayer mplayer) {
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;
        if (mMediaController != null) {
            mMediaController.onResume();
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mplayer);
        }
    }

    /**
     * mplayer can be null when this is reached from playVideo's catch block, because mHiCamPlayer
     * is read when the post runs and may not be set or may have been cleared.
     */
    private void handlePlayerErr(HiCamPlayer mplayer) {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;

        if (mMediaController != null) {
            mMediaController.hide();
        }

        if (mOnErrorListener != null) {
            mOnErrorListener.onError(mplayer);
        }
    }

    /**
     * Ignores reports with a zero or negative size, so the last good size or the default stays in
     * use.
     */
    private void handleASRChange(HiCamPlayer mplayer) {
        if (mplayer != null && mplayer.getVideoWidth() > 0 && mplayer.getVideoHeight() > 0) {
            mVideoWidth = mplayer.getVideoWidth();
            mVideoHeight = mplayer.getVideoHeight();
            if (mSurfaceHolder != null) {
                // The buffer width is rounded down to a multiple of 16, for example 1926 becomes
                // 1920, while the height is used as reported.
                mSurfaceHolder.setFixedSize(mVideoWidth / 16 * 16, mVideoHeight);
            }
            requestLayout();
        }
    }

    /**
     * Callers must have checked that mMediaController is non-null.
     */
    private void toggleMediaControlsVisiblity() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.showDefault();
        }
    }

    private boolean isInPlaybackState() {
        return (mHiCamPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE);
    }

    /**
     * Abandons audio focus and bumps the generation even when no player exists; state fields
     * change only when a player was present. reset and release each have their own try so a
     * failing reset still lets release run.
     */
    public void release(boolean cleartargetstate) {
        final AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        synchronized (mPlayerLock) {
            mSetupGeneration++;
        }

        if (mHiCamPlayer != null) {
            try {
                mHiCamPlayer.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mHiCamPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mHiCamPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                // Passing false keeps the caller's requested state across a restart from
                // playVideo; surfaceDestroyed passes true.
                mTargetState = STATE_IDLE;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceDestroyed = false;
        mSurfaceHolder = holder;
        mSurfaceHolder.setFormat(PixelFormat.RGB_565);
        playVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // not implemented
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is set before release so a setup thread still running stops at its next check
        // rather than using the cleared holder.
        mSurfaceDestroyed = true;
        mSurfaceHolder = null;
        release(true);
        if (mMediaController != null) {
            mMediaController.hide();
        }
    }

    //--------------------------
    // MediaController
    //--------------------------

    public boolean isPaused() {
        return (mCurrentState == STATE_PAUSED);
    }

    @Override
    public void restart() {
        playVideo();
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mHiCamPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pausing is skipped when the player is not actually playing, so mCurrentState stays as it
        // was in that case.
        if (isInPlaybackState()) {
            if (mHiCamPlayer.isPlaying()) {
                mHiCamPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 signals an unknown duration and 0 an unknown position whenever no player is playing,
        // paused or completed.
        return isInPlaybackState() ? mHiCamPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? mHiCamPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mHiCamPlayer.seekTo(msec);
            // Seeking after playback completed also restarts playback, moves back to STATE_PLAYING
            // and shows the controller.
            if (mCurrentState == STATE_PLAYBACK_COMPLETED) {
                mHiCamPlayer.start();
                mCurrentState = STATE_PLAYING;
                if(mMediaController != null) {
                    mMediaController.showDefault();
                }
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports true during seek buffering even if the player itself has not resumed, so the
        // controller keeps showing a playing state.
        return isInPlaybackState() && (mSeekBuffering || mHiCamPlayer.isPlaying());
    }

    @Override
    public int getBufferPercentage() {
        // Always -1, meaning no buffering figure is reported to the controller.
        return -1;
    }

    @Override
    public boolean isPlayStateError() { return mCurrentState == STATE_ERROR; }

    @Override
    public boolean isPlayStateComplete() { return mCurrentState == STATE_PLAYBACK_COMPLETED; }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }


    //--------------------------
    // Listeners
    //--------------------------
    HiCamPlayer.onSeekBufferingStateListener mSeekListener = new HiCamPlayer.onSeekBufferingStateListener() {
        @Override
        public void onSeekBufferingStart(final HiCamPlayer mplayer) {
            mSeekBuffering = true;
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleSeekBufferingStart(mplayer);
                }
            });
        }

        @Override
        public void onSeekBufferingLoadingPercent(final HiCamPlayer mplayer, final int progress) {
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleSeekBufferingLoadingPercent(mplayer, progress);
                }
            });
        }

        @Override
        public void onSeekBufferingEnd(final HiCamPlayer mplayer) {
            mSeekBuffering = false;
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleSeekBufferingEnd(mplayer);
                }
            });
        }
    };

    /**
     * Each callback forwards to a handle* method on the handler thread, so state fields and the
     * controller are only touched there; buffering updates are dropped.
     */
    HiCamPlayer.HiCamPlayerStateListener mPlayerListener = new HiCamPlayer.HiCamPlayerStateListener() {
        @Override
        public void onStateChange(final HiCamPlayer mplayer, final HiCamPlayer.HiCamPlayerState curstate) {
            Logger.log(TAG, "onStateChange curstate: " + curstate);
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleStateChange(mplayer, curstate);
                }
            });
        }

        @Override
        public void onFinish(final HiCamPlayer mplayer) {
            Logger.log(TAG, "onFinish");
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePlayerComplete(mplayer);
                }
            });
        }

        @Override
        public void onError(final HiCamPlayer mplayer, String err, int time) {
            Logger.log(TAG, "Error: " + err + "," + time);
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePlayerErr(mplayer);
                }
            });
        }

        @Override
        public void onBufferingUpdate(final HiCamPlayer mplayer, int buffered) {
        }

        @Override
        public void onASRChange(final HiCamPlayer mplayer) {
            if (mplayer != null) {
                // Logging happens on the callback thread before the post, so it shows the size at
                // report time.
                Logger.log(TAG, "onASRChange Width: " + mplayer.getVideoWidth() + ",Height: " + mplayer.getVideoHeight());
            }
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleASRChange(mplayer);
                }
            });
        }
    };

    /**
     * Created with the default constructor, so it is bound to the looper of the thread that builds
     * the view; it is used only through post, and handleMessage takes no action.
     */
    Handler mPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            final int what = message.what;
        }
    };

    /**
     * Client callbacks, all invoked on mPlayerHandler's thread with the player that raised the
     * event.
     */
    interface OnCompletionListener {
        void onCompletion(HiCamPlayer mp);
    }

    interface OnErrorListener {
        void onError(HiCamPlayer mp);
    }

    interface OnPreparedListener {
        void onPrepared(HiCamPlayer mp);
    }

    interface OnSeekBufferingStateListener {
        void onSeekBufferingStart(HiCamPlayer mp);
        void onSeekBufferingLoadingPercent(HiCamPlayer mp, int progress);
        void onSeekBufferingEnd(HiCamPlayer mp);
    }
}

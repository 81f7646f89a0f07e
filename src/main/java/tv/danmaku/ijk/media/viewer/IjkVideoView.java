/*
 * A FrameLayout that plays one path through an IjkMediaPlayer. Its render view (a SurfaceView or a
 * TextureView) is always child 0 and hands its surface to the player through bindSurface, whether
 * or not a player exists yet. setVideoPath only stores the path. openVideo builds a fresh player
 * with the codec and stream options, binds the current surface and prepares it asynchronously. Two
 * states drive playback: mCurrentState follows the player, and mTargetState records what callers
 * asked for. The prepared callback applies any pending seek, and starts playback if start was
 * requested earlier. The same state gates every MediaController.PlayerControl method, so calls
 * made before the player is prepared are either deferred or answered with defaults.
 */
package tv.danmaku.ijk.media.viewer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.mibetro.midrive.viewer.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over an IjkMediaPlayer. Its first child is the render view (a SurfaceView or a
 * TextureView). It drives the viewer MediaController and forwards the player's prepared,
 * completion, error and info events to the listeners set on it.
 */
public class IjkVideoView extends FrameLayout implements MediaController.PlayerControl {

    /**
     * These are the render kinds for setCurrentRender. Any other value leaves the view without a
     * render view.
     */
    public static final int RENDER_NONE = 0;
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;

    /**
     * STATE_PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states in
     * isInPlaybackState. ERROR, IDLE and PREPARING do not.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String mPath;
    private IjkMediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * A seek in milliseconds that was asked for before the player could take it. The prepared
     * callback applies it, and setVideoPath clears it.
     */
    private int mSeekWhenPrepared;

    private int mCurrentRender = RENDER_NONE;
    private View mRenderView;
    /**
     * The latest surface from the render view, or null while there is none. Each new player is
     * given this value in openVideo.
     */
    private Surface mSurface;

    /**
     * These options are read only in openVideo, so changing them affects the next open, not the
     * current player.
     */
    private boolean mMediacodecHevc;
    private String mAst;
    private String mVst;

    private MediaController mMediaController;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    private void initVideoView() {
        // Every constructor starts with a SurfaceView render view.
        setCurrentRender(RENDER_SURFACE_VIEW);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    public int getCurrentRender() {
        return mCurrentRender;
    }

    /**
     * Replaces the render view, kept as the first child.
     */
    public void setCurrentRender(int render) {
        if (mRenderView != null) {
            removeView(mRenderView);
            mRenderView = null;
        }
        mCurrentRender = render;
        if (render == RENDER_SURFACE_VIEW) {
            SurfaceView surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(mSHCallback);
            mRenderView = surfaceView;
        } else if (render == RENDER_TEXTURE_VIEW) {
            TextureView textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(mSTListener);
            mRenderView = textureView;
        } else {
            // For an unknown render value the old render view has already been removed, and no new
            // one is added.
            mCurrentRender = RENDER_NONE;
            return;
        }
        // Index 0 keeps the render view beneath every child added later, because a FrameLayout
        // draws its children in order.
        addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void enableMediacodechevc(boolean enable) {
        mMediacodecHevc = enable;
    }

    public void setAST(String ast) {
        mAst = ast;
    }

    public void setVST(String vst) {
        mVst = vst;
    }

    /**
     * Only stores the path; openVideo opens it.
     */
    public void setVideoPath(String path) {
        mPath = path;
        // A new path drops any seek still pending for the previous one.
        mSeekWhenPrepared = 0;
    }

    public void openVideo() {
        if (mPath == null)
            return;
        // A new open drops the old player but keeps the requested state.
        release(false);
        try {
            mMediaPlayer = new IjkMediaPlayer();
            // The HEVC flag turns on both the general mediacodec option and its HEVC variant.
            if (mMediacodecHevc) {
                mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
            }
            // A null ast or vst leaves the player's own default in place.
            if (mAst != null)
                mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "ast", mAst);
            if (mVst != null)
                mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vst", mVst);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            // The surface may still be null here. bindSurface hands it over once the render view
            // creates it.
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.prepareAsync();
            // The state stays PREPARING until mPreparedListener marks it PREPARED. Until then the
            // controller attached below is disabled.
            mCurrentState = STATE_PREPARING;
            attachMediaController();
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            // A failure to open puts both states into ERROR and reports MEDIA_ERROR_UNKNOWN with
            // extra 0 through the same path as player errors, so the outer error listener hears of
            // it too.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            // The previous controller is hidden before it is replaced.
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        // The controller is attached only when both it and a player exist. If it comes first,
        // openVideo attaches it later.
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null)
                mOnPreparedListener.onPrepared(mMediaPlayer);
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
                mMediaController.onPlaybackStart();
            }
            // seekTo now runs against the player, because the state is already PREPARED, and it
            // clears the pending value.
            int seekToPosition = mSeekWhenPrepared;
            if (seekToPosition != 0)
                seekTo(seekToPosition);
            // Playback starts here only if start was called before preparation finished. restart,
            // for example, calls openVideo and then start, and it is this branch that actually
            // begins playing.
            if (mTargetState == STATE_PLAYING) {
                start();
                if (mMediaController != null)
                    mMediaController.showDefault();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Both states become COMPLETED. A later prepared event therefore does not auto-start
            // unless start is called again.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null)
                mMediaController.onResume();
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(mMediaPlayer);
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null)
                mMediaController.hide();
            if (mOnErrorListener != null)
                return mOnErrorListener.onError(mMediaPlayer, what, extra);
            // With no outer listener, the error still counts as handled, so the answer is true.
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null)
                mOnInfoListener.onInfo(mp, what, extra);
            // The answer is true whatever the outer listener returns.
            return true;
        }
    };

    private void bindSurface(Surface surface) {
        // The surface is kept even when no player exists, so the next openVideo can use it.
        mSurface = surface;
        if (mMediaPlayer != null)
            mMediaPlayer.setSurface(surface);
    }

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            bindSurface(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Passing null detaches the player from the surface that is being destroyed.
            bindSurface(null);
        }
    };

    private final TextureView.SurfaceTextureListener mSTListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // This Surface wraps the texture and is released in onSurfaceTextureDestroyed.
            bindSurface(new Surface(surfaceTexture));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The player is detached before the Surface is released, so it never draws to a
            // released surface. Returning true lets the TextureView release the SurfaceTexture
            // itself.
            Surface surface = mSurface;
            bindSurface(null);
            if (surface != null)
                surface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // stop comes before release, and both states return to IDLE. Without a player this
            // does nothing.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    public void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            // With cleartargetstate false, the requested state survives. This is how openVideo
            // keeps a pending start across a reopen.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate)
                mTargetState = STATE_IDLE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each touch-down during playback toggles the controls. Returning false means the view
        // does not take the rest of the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mMediaController != null) {
            toggleMediaControlsVisiblity();
        }
        return false;
    }

    private void toggleMediaControlsVisiblity() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.showDefault();
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }

    //--------------------------
    // MediaController
    //--------------------------

    @Override
    public void start() {
        // Before the player is prepared, only the target is recorded, and the prepared callback
        // starts playback.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            // The player is paused only if it is actually playing, but the target is always set to
            // PAUSED. This cancels a start that was requested before preparation.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public void restart() {
        openVideo();
        start();
    }

    @Override
    public int getDuration() {
        // The answer is -1 while the duration is unknown. Otherwise the player's millisecond value
        // is narrowed to int.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        // Outside a playback state the seek is kept and applied by the prepared callback.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // No buffering percentage is reported.
        return -1;
    }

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
    public boolean isPlayStateComplete() {
        return mCurrentState == STATE_PLAYBACK_COMPLETED;
    }

    @Override
    public boolean isPlayStateError() {
        return mCurrentState == STATE_ERROR;
    }

    @Override
    public int getAudioSessionId() {
        // No audio session id is reported.
        return 0;
    }
}

/*
 * Plays a live stream URL in a video view and keeps trying until it starts. load or reLoad post
 * playLiveStream, and play then opens the video, shows a spinner and arms a timeout message on a
 * main-thread handler. Player callbacks and the timeout share mPlayRetryCount and mPlaying: onPlay
 * clears the retry budget, while errors, completion and timeouts stop the player and call
 * videoPlayRetry. The fullscreen button and onSizeChange feed orientation and aspect ratios into
 * initSurfaceSize, which resizes the root view, the frame and the video view. onCreate must run
 * before anything uses the handler, and createView must run before any code that touches the
 * views.
 */
package org.videolan.libvlc.media;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.MediaPlayerView;

public class VlcRtspStreamPlayerFragment extends MediaPlayerView
    implements View.OnClickListener {
    public static final String TAG = "VLC/VlcRtspStreamPlayerFragment";
    /**
     * Milliseconds that play allows between openVideo and onPlay before MSG_PLAY_TIMEOUT fires.
     */
    public static final int PLAY_TIMEOUT = 5 * 1000;

    private VlcVideoViewer mVideoView;
    private VideoPlayerCallback mPlayerActivity;
    private boolean mPlaying;

    private FrameLayout mSurfaceFrame;
    private ImageView mLoading;
    private ImageView mDefaultPreview;
    private ImageView mFullScreen;

    private int mScreenWidth, mScreenHeight;
    private boolean mPortrait = true;

    /**
     * The 16:9 frame ratio applies until setDefaultRatio or onSizeChange replaces it; the two
     * visible ratios scale the video view inside the frame.
     */
    private double mFrameAspectRatio = 16.0 / 9.0;
    private double mVideoVisibleWidthRatio = 1.0;
    private double mVideoVisibleHeightRatio = 1.0;

    private View mRootView;
    /**
     * Counts consecutive retries. It is reset by onPlay, load and reLoad, and after the third
     * retry is used up.
     */
    private int mPlayRetryCount;

    private Handler mMainHandler;
    private String mMediaUrl;
    private boolean mDisableLoading;
    private final static int MSG_PLAY_TIMEOUT = 1;
    /**
     * A timeout is handled like a player error: release the player, then spend one retry.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIMEOUT:
                    stop();
                    videoPlayRetry();
                    break;
                default:
                    break;
            }
        }
    }

    public static VlcRtspStreamPlayerFragment newInstance() {
        return new VlcRtspStreamPlayerFragment();
    }

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback activity) {
        mPlayerActivity = activity;
    }

    /**
     * Only a landscape request on the activity is consumed, by switching back to portrait; false
     * leaves back handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() != null && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setOrientation(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the view does not exist yet, the URL is only stored, and createView applies it with the
     * same second argument.
     */
    @Override
    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
        if (mVideoView != null)
            mVideoView.setVideoURI(mMediaUrl, 600);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the main looper, so delayed plays and timeouts run on the UI
        // thread.
        mMainHandler = new MyHandler(Looper.getMainLooper());
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The metrics are read once here. initSurfaceSize treats them as portrait dimensions and
        // swaps them for landscape.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // With attachToRoot true, inflate returns container itself, so mRootView is the container
        // and initSurfaceSize resizes it.
        mRootView = inflater.inflate(R.layout.midrive_vlc_preview_player, container, true);
        mLoading = (ImageView) mRootView.findViewById(R.id.loading);
        mSurfaceFrame = (FrameLayout) mRootView.findViewById(R.id.surface_frame);
        mDefaultPreview = (ImageView) mRootView.findViewById(R.id.default_preview);

        mVideoView = (VlcVideoViewer) mRootView.findViewById(R.id.player_surface);

        mFullScreen = (ImageView) mRootView.findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(this);
        if (!TextUtils.isEmpty(mMediaUrl)) {
            mVideoView.setVideoURI(mMediaUrl, 600);
        }
        mVideoView.requestFocus();
        mVideoView.setMediaPlayerListener(new VlcVideoViewer.MediaPlayerListener() {
            @Override
            public void onError() {
                Logger.log("VlcRtspStreamPlayerFragment onError!");
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                stop();
                videoPlayRetry();
            }

            @Override
            public void onCompletion() {
                Logger.log("VlcRtspStreamPlayerFragment onCompletion!");
                mPlaying = false;
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                videoPlayRetry();
            }

            @Override
            public void onStop() {
                Logger.log("VlcRtspStreamPlayerFragment onStop!");
                mPlaying = false;
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                mDefaultPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlay() {
                Logger.log("VlcRtspStreamPlayerFragment onPlay!");
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                mPlayRetryCount = 0;
                mDefaultPreview.setVisibility(View.GONE);
            }

            @Override
            public void onBuffer(int percent) {
                // The spinner hides once buffering reaches 95: 94 keeps it spinning, 95 removes
                // it.
                if (percent >= 95) {
                    removeLoadIng();
                } else {
                    showLoadIngAnimation();
                }
            }

            @Override
            public void onSizeChange(int vw, int vh, int sw, int sh) {
                // The frame ratio comes from sw/sh, and vw and vh are kept as fractions of it. For
                // example, sw=1920, sh=1080, vw=1920, vh=1072 gives 1.777, 1.0 and about 0.993.
                mFrameAspectRatio = 1.0 * sw / sh;
                mVideoVisibleWidthRatio = 1.0 * vw / sw;
                mVideoVisibleHeightRatio = 1.0 * vh / sh;
                initSurfaceSize();
            }
        });
        initSurfaceSize();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void showDefaultPreview() {
        if (mDefaultPreview != null) {
            mDefaultPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            showLoadIngAnimation();
        } else {
            removeLoadIng();
        }
    }

    @Override
    public void disableLoading() {
        mDisableLoading = true;
    }

    @Override
    public void setDefaultRatio(double aspectRatio) {
        mFrameAspectRatio = aspectRatio;
    }

    /**
     * The spinner does nothing when disabled, and hides instead when the view is paused. An
     * existing animation is kept, so repeated buffer callbacks do not restart it. New animations
     * spin about the view's center once per 1000 ms, and -1 repeats them forever.
     */
    public void showLoadIngAnimation() {
        if (mDisableLoading) {
            return;
        }
        if (mVideoView.isPaused()) {
            removeLoadIng();
            return;
        }
        if (mLoading == null)
            return;
        if (mLoading.getVisibility() != View.VISIBLE)
            mLoading.setVisibility(View.VISIBLE);
        Animation loadingAnimation = mLoading.getAnimation();
        if (loadingAnimation != null) {
            return;
        } else {
            loadingAnimation = new RotateAnimation(
                    0,
                    360,
                    Animation.RELATIVE_TO_SELF,
                    0.5F,
                    Animation.RELATIVE_TO_SELF,
                    0.5F
            );
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(-1);
            mLoading.setAnimation(loadingAnimation);
            loadingAnimation.start();
        }
    }

    /**
     * This also returns early when loading is disabled, so a spinner shown before disableLoading
     * stays visible.
     */
    public void removeLoadIng() {
        if (mDisableLoading) {
            return;
        }
        if (mLoading == null)
            return;
        if (mLoading.getVisibility() == View.VISIBLE) {
            mLoading.setVisibility(View.GONE);
            mLoading.clearAnimation();
        }
    }

    /**
     * Three retries are allowed. Counts 0, 1 and 2 each increment and replay; a call at 3 resets
     * to 0 and reports the error, so mPlayerActivity must have been set.
     */
    public void videoPlayRetry() {
        if (mPlayRetryCount < 3) {
            mPlayRetryCount ++;
            Logger.log("PlayRetryCount:" + mPlayRetryCount);
            playLiveStream();
        } else {
            mPlayRetryCount = 0;
            mPlayerActivity.onEncounteredError();
        }
    }

    /**
     * The activity is not rotated here; the callback is told the new orientation, the icon is
     * swapped, and the surface is resized for it.
     */
    private void setOrientation(boolean portrait) {
        mPortrait = portrait;
        mPlayerActivity.onOrientationChanged(mPortrait);
        mFullScreen.setImageResource(mPortrait ?
                R.drawable.midrive_media_controller_fullscreen
                : R.drawable.midrive_media_controller_exit_fullscreen);
        initSurfaceSize();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fullscreen) {
            setOrientation(!mPortrait);
        }
    }

    /**
     * Clearing every message and runnable cancels pending timeouts and delayed plays, so nothing
     * restarts the player after it is released.
     */
    @Override
    public void onStop() {
        super.onStop();
        mMainHandler.removeCallbacksAndMessages(null);
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(false);
            stop();
        }
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void resumeVideo() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void showController(boolean show) {
        mFullScreen.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Detaching the listener keeps later player callbacks from touching this destroyed view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.setMediaPlayerListener(null);
            mVideoView.setMediaController(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(true);
        }
    }

    @Override
    public void reLoad() {
        // Unlike load, this does nothing while playing or when no URL is set.
        if (!mPlaying && !TextUtils.isEmpty(mMediaUrl)) {
            mPlayRetryCount = 0;
            mDefaultPreview.setVisibility(View.VISIBLE);
            mMainHandler.postDelayed(new Runnable() {
                public void run() {
                    playLiveStream();
                }
            }, 100);
        }
    }

    /**
     * The start is delayed: 100 ms here plus 100 ms in play(100), so openVideo runs about 200 ms
     * later.
     */
    @Override
    public void load() {
        mPlayRetryCount = 0;
        mDefaultPreview.setVisibility(View.VISIBLE);
        mMainHandler.postDelayed(new Runnable() {
            public void run() {
                playLiveStream();
            }
        }, 100);
    }

    @Override
    public void stop() {
        // Clearing mPlaying lets reLoad start the stream again.
        mPlaying = false;
        removeLoadIng();
        if (mVideoView != null) {
            mVideoView.releasePlayer(true);
        }
    }

    /**
     * Nothing is scheduled without an attached activity. Each run arms a new timeout, which
     * onPlay, onError, onCompletion or onStop must cancel.
     */
    public void play(int delayMillis) {
        if (getActivity() != null) {
            mMainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mVideoView != null) {
                        mPlaying = true;
                        mVideoView.openVideo();
                        showLoadIngAnimation();
                        mMainHandler.sendEmptyMessageDelayed(MSG_PLAY_TIMEOUT, PLAY_TIMEOUT);
                    }
                }
            }, delayMillis);
        }
    }

    private void playLiveStream() {
        play(100);
    }

    /**
     * The frame ratio is fitted into the screen. In portrait on 1080x1920 at 16:9, 0.5625 < 1.777,
     * so rw=1080 and rh=(int)(1080/1.777)=607, and the root view becomes 1080x607. If the screen
     * were wider than the ratio, the height would be kept and the width derived instead.
     */
    private void initSurfaceSize() {
        int rw, rh;
        if (mPortrait) {
            if (1.0 * mScreenWidth / mScreenHeight < mFrameAspectRatio) {
                rw = mScreenWidth;
                rh = (int) (rw / mFrameAspectRatio);
            } else {
                rh = mScreenHeight;
                rw = (int) (rh * mFrameAspectRatio);
            }
            // the root view always spans the full screen width in portrait
            ViewGroup.LayoutParams lp = mRootView.getLayoutParams();
            lp.width = mScreenWidth;
            lp.height = rh;
            mRootView.setLayoutParams(lp);
            mRootView.invalidate();
        } else {
            // In landscape the root view fills its parent, and the frame is fitted into the
            // swapped screen size.
            ViewGroup.LayoutParams lp = mRootView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mRootView.setLayoutParams(lp);
            mRootView.invalidate();
                            // For example, 1080x1920 swaps to rw=1920, rh=1080; at 4:3, 1.78 ≥
                            // 1.33, so rw=(int)(1080*4/3)=1440.
                            rw = mScreenHeight;
                            rh = mScreenWidth;
                if ( 1.0 * rw / rh < mFrameAspectRatio) {
                    rh = (int) (rw / mFrameAspectRatio);
                } else {
                    rw = (int) (rh * mFrameAspectRatio);
                }

        }

        // The frame takes the fitted rw x rh size.
        ViewGroup.LayoutParams lp = mSurfaceFrame.getLayoutParams();
        lp.width = rw;
        lp.height = rh;

        mSurfaceFrame.setLayoutParams(lp);
        mSurfaceFrame.invalidate();

        // The video view is the frame scaled by the visible ratios; with a height ratio of 0.993
        // and rh=607, its height is (int)602.7=602.
        lp = mVideoView.getLayoutParams();
        lp.width = (int) (rw * mVideoVisibleWidthRatio);
        lp.height = (int) (rh * mVideoVisibleHeightRatio);
        mVideoView.setLayoutParams(lp);
        mVideoView.invalidate();
    }
}

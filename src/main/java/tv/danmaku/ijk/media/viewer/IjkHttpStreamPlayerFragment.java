/*
 * Plays a media URL in an IjkVideoView and adds a MediaController overlay, a rotating loading
 * spinner and a GPS info view placed against the video's right edge. Setters called before
 * createView only store the URL, codec flags, render type, controller and prepared listener, and
 * createView applies them, wires the player callbacks and calls play. play sets the path and posts
 * MSG_PLAY 100 ms later to mMainHandler, which opens and starts the video and shows the spinner.
 * Prepared, buffering, completion and error events toggle the spinner and report to the
 * VideoPlayerCallback, and orientation changes all go through setOrientation.
 */
package tv.danmaku.ijk.media.viewer;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.GPSInfoView;
import com.mibetro.midrive.viewer.MediaController;
import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.VideoPlayerCallback;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkHttpStreamPlayerFragment extends PositionProvider {

    private static final String TAG = IjkHttpStreamPlayerFragment.class.getSimpleName();

    private VideoPlayerCallback mPlayerActivity;
    private ImageView mLoading;
    private View mForgroundFrame;
    private IjkVideoView mVideoView;
    private TableLayout mHudView;
    private GPSInfoView mGPSInfoView;
    /**
     * Tracks the orientation requested through setOrientation: true for portrait, false after the
     * full-screen button.
     */
    private boolean mPortrait = true;
    /**
     * Stays null until a setRenderTo method runs (1 for surface view, 2 for texture view), so
     * createView changes the view's render only if one was chosen beforehand.
     */
    private Integer mRender;

    private String mMediaUrl;
    private String mThumbUrl;
    private MediaController mMediaController;
    private ThrowingAction mPreparedlistener;

    private static final int MSG_PLAY = 0;
    private static final int MSG_REMOVE_LOADING_AFTER_PREPARE = 1;

    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * These three values are only forwarded to the video view in createView, so changing them
     * afterwards does not affect the view that already exists.
     */
    private boolean mMediacodechevc = false;
    private String mAst;
    private String mVst;

    public static IjkHttpStreamPlayerFragment newInstance() {
        IjkHttpStreamPlayerFragment instance = new IjkHttpStreamPlayerFragment();
        return instance;
    }

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback activity) {
        mPlayerActivity = activity;
    }

    @Override
    public void setOnPreparedListener(ThrowingAction l) {
        mPreparedlistener = l;
    }

    @Override
    public void setMediaUrl(String mediaurl, String thumbUrl) {
        mMediaUrl = mediaurl;
        mThumbUrl = thumbUrl;
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Native profiling begun here is ended in onDestroy.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;

        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        View view = inflater.inflate(R.layout.midrive_ijk_video_player, container, true);
        mForgroundFrame = view.findViewById(R.id.forground_frame);
        mLoading = (ImageView) view.findViewById(R.id.loading);
        mVideoView = (IjkVideoView) view.findViewById(R.id.player_surface);
        mGPSInfoView = (GPSInfoView) view.findViewById(R.id.gps_container);

        // Each change to the video view's bounds reruns layoutGps, so the GPS overlay keeps
        // following the right edge of the rendered video.
        mVideoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutGps();
            }
        });

        mVideoView.enableMediacodechevc(mMediacodechevc);
        mVideoView.setAST(mAst);
        mVideoView.setVST(mVst);

        if (mRender != null)
            setRender();

        // A controller supplied through setMediaController replaces the layout's own, which is
        // removed from the container; otherwise the layout's controller is adopted.
        if (mMediaController == null)
            mMediaController = (MediaController) view.findViewById(R.id.controller);
        else
            ((ViewGroup) view).removeView(view.findViewById(R.id.controller));
        // Back returns to portrait, full screen switches to landscape, and next is passed to the
        // callback.
        mMediaController.setActivityListener(new MediaController.ActivityListener() {
            @Override
            public void OnBack() {
                setOrientation(true);
            }

            @Override
            public void OnNext() {
                mPlayerActivity.playNext();
            }

            @Override
            public void OnFullScreen() {
                setOrientation(false);
            }

            @Override
            public void removeLoading() {
                removeLoadIng();
            }
        });
        // Kept hidden until onPrepared makes it visible.
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // A false result from playNext means there is no next item, so end handling runs:
                // landscape is left and the callback is told.
                if (!mPlayerActivity.playNext()) {
                    endReached();
                }
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The order is: stop the spinner, stop playback, mask the controller, then leave
                // landscape and notify. Returning true marks the error as handled.
                removeLoadIng();
                mVideoView.stopPlayback();
                mMediaController.showMask();
                encounteredError();
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mMediaController.setVisibility(View.VISIBLE);
                Logger.debug(TAG, "OnPrepared");
                // The listener runs on every prepare, and its exceptions are printed and swallowed
                // so the spinner removal below still gets scheduled.
                if (mPreparedlistener != null) {
                    try {
                        mPreparedlistener.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The spinner is hidden 300 ms after prepare, not at once. A buffering start
                // inside that window cancels this message in showLoadIngAnimation.
                mMainHandler.sendEmptyMessageDelayed(MSG_REMOVE_LOADING_AFTER_PREPARE, 300);
            }
        });
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Only buffering start and end are acted on. Other info codes are ignored but
                // still reported as handled.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Logger.debug(TAG, "MEDIA_INFO_BUFFERING_START");
                        showLoadIngAnimation();
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Logger.debug(TAG, "MEDIA_INFO_BUFFERING_END");
                        removeLoadIng();
                        break;
                }
                return true;
            }
        });

        initSurfaceSize();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        play(mMediaUrl, mThumbUrl);
    }

    @Override
    public void play(String mediaUrl, String thumbUrl) {
        mThumbUrl = thumbUrl;
        mVideoView.setVideoPath(mediaUrl);
        playLiveStream();
        mGPSInfoView.setDataSource(mediaUrl, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(false);
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending MSG_PLAY and spinner-removal messages are dropped before the player is released,
        // so none of them runs against a released view.
        mMainHandler.removeCallbacksAndMessages(null);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(true);
            if (!mVideoView.isPlaying() && mMediaController != null) {
                mMediaController.updatePlayButton();
                mMediaController.showDefault();
            }
        }
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null)
            mVideoView.pause();
        removeLoadIng();
        if (mMediaController != null) {
            mMediaController.updatePlayButton();
            mMediaController.showDefault();
        }
    }

    @Override
    public void resumeVideo() {
        if (mVideoView != null)
            mVideoView.start();
        if (mMediaController != null) {
            mMediaController.updatePlayButton();
            mMediaController.showDefault();
        }
    }

    @Override
    public void enableMediacodechevc(boolean enable) {
        mMediacodechevc = enable;
    }

    @Override
    public void setAST(String ast) {
        mAst = ast;
    }

    @Override
    public void setVst(String vst) {
        mVst = vst;
    }

    @Override
    public void setRenderToSurfaceView() {
        // surface view render
        mRender = 1;
        setRender();
    }

    @Override
    public void setRenderToTextureView() {
        // texture view render
        mRender = 2;
        setRender();
    }

    /**
     * Does nothing before createView, because the stored mRender is applied there instead. The
     * render is only switched when it differs from the current one.
     */
    private void setRender() {
        if (mVideoView != null && mVideoView.getCurrentRender() != mRender)
            mVideoView.setCurrentRender(mRender);
    }

    @Override
    public void setMediaController(MediaController mediaController) {
        mMediaController = mediaController;
    }

    @Override
    public int getCurrentPosition() {
        if (mVideoView != null)
            return mVideoView.getCurrentPosition();
        else
            return 0;
    }

    @Override
    public void seekto(int position) {
        if (mVideoView != null)
            mVideoView.seekTo(position);
    }

    @Override
    public boolean onBackPressed() {
        if (getActivity() != null
                && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setOrientation(true);
            return true;
        }

        return false;
    }

    public void showLoadIngAnimation() {
        // While the player is paused a buffering start does not show the spinner, and any spinner
        // already showing is removed.
        if (mVideoView.isPaused()) {
            removeLoadIng();
            return ;
        }
        if (mLoading == null)
            return;
        // Cancels a pending post-prepare removal so that it cannot hide the spinner during this
        // new buffering period.
        mMainHandler.removeMessages(MSG_REMOVE_LOADING_AFTER_PREPARE);
        if (mLoading.getVisibility() != View.VISIBLE) {
            mLoading.setVisibility(View.VISIBLE);
        }
        // The animation is built only when none is attached: one turn about the image centre every
        // 1000 ms, repeating forever. removeLoadIng clears it, so the next call builds a fresh
        // one.
        if (mLoading.getAnimation() == null) {
            RotateAnimation r = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setDuration(1000);
            r.setRepeatCount(RotateAnimation.INFINITE);
            mLoading.setAnimation(r);
            r.start();
        }
    }

    public void removeLoadIng() {
        if (mLoading == null)
            return;
        // Only acts when the spinner is visible, so repeated calls are harmless.
        if (mLoading.getVisibility() == View.VISIBLE) {
            mLoading.setVisibility(View.GONE);
            mLoading.clearAnimation();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * MSG_PLAY opens and starts the video and shows the spinner, which prepare or buffering end
     * later removes.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PLAY) {
                if (mVideoView != null) {
                    mVideoView.openVideo();
                    mVideoView.start();
                    showLoadIngAnimation();
                }
            } else if (msg.what == MSG_REMOVE_LOADING_AFTER_PREPARE) {
                removeLoadIng();
            }
        }
    };

    /**
     * Nothing is scheduled while the fragment is detached from an activity.
     */
    public void play(int delay) {
        if (getActivity() != null)
            mMainHandler.sendEmptyMessageDelayed(MSG_PLAY, delay);
    }

    private void playLiveStream() {
        play(100);
    }

    private void setOrientation(boolean portrait) {
        mPortrait = portrait;
        // The callback is told first, then the controller switches its layout and shows its
        // default state.
        mPlayerActivity.onOrientationChanged(mPortrait);
        mMediaController.setPortrait(mPortrait);
        mMediaController.showDefault();
        initSurfaceSize();
    }

    private void layoutGps() {
        if (mVideoView != null) {
            View firstchild = null;
            if (mVideoView != null && mVideoView.getChildAt(0) != null)
                firstchild = mVideoView.getChildAt(0);
            if (firstchild != null && mGPSInfoView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        mGPSInfoView.getLayoutParams();
                // The margin is the gap between the video view's right edge and its first child's
                // right edge, plus 10 dp. For example, right edges of 1080 and 1000 with 10 dp =
                // 30 px give 80 + 30 = 110.
                params.rightMargin = mVideoView.getRight() - firstchild.getRight()
                        + (int)CommonUtils.dp2px(getResources(), 10);
                mGPSInfoView.setLayoutParams(params);
            }
        }
    }

    private void initSurfaceSize() {
    }

    private void endReached() {
        // onBackPressed is reused here to drop out of landscape before the callback hears of the
        // end. encounteredError below does the same.
        onBackPressed();
        mPlayerActivity.onEndReached();
    }

    private void encounteredError() {
        onBackPressed();

        mPlayerActivity.onEncounteredError();
    }

}

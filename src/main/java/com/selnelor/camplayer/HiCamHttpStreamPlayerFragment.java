/*
 * A fragment that plays one HiCam media URL and reports to the VideoPlayerCallback. The setters
 * only store the callback, the prepared action, the URLs and optionally a controller, and
 * createView later reads them. createView inflates the player layout into the container and picks
 * the controller. It then hooks the view's prepared, completion, error and seek-buffering events
 * to the loading spinner, the controller and the callback, and only after that starts play. The
 * lifecycle and pause/resume methods pause the view and refresh the controller. Orientation
 * changes go through setOrientation, which notifies both the callback and the controller.
 */
package com.selnelor.camplayer;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.MediaController;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.VideoPlayerCallback;

/**
 * Plays a file or HTTP stream of a HiCam (Hisi mirror) device in a HiCamPlayerView, with the
 * viewer media controller and a loading spinner. It reports completion and errors to the
 * VideoPlayerCallback like IjkHttpStreamPlayerFragment. The HiCam player chooses its decoder and
 * streams itself, so the codec, stream and render options are not used.
 */
public class HiCamHttpStreamPlayerFragment extends PositionProvider {

    private static final String TAG = HiCamHttpStreamPlayerFragment.class.getSimpleName();

    /**
     * This must be set before createView, because the completion, error, next and orientation
     * paths call it without a null check.
     */
    private VideoPlayerCallback mPlayerActivity;
    private HiCamPlayerView mVideoView;
    private ImageView mLoading;
    private MediaController mMediaController;
    /**
     * This action is optional. It runs each time the view reports prepared, and any exception it
     * throws is printed and not rethrown.
     */
    private ThrowingAction mPreparedListener;
    private String mMediaUrl;
    private String mThumbUrl;
    /**
     * The orientation most recently requested through setOrientation.
     */
    private boolean mPortrait = true;

    public static HiCamHttpStreamPlayerFragment newInstance() {
        return new HiCamHttpStreamPlayerFragment();
    }

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback activity) {
        mPlayerActivity = activity;
    }

    @Override
    public void setOnPreparedListener(ThrowingAction l) {
        mPreparedListener = l;
    }

    @Override
    public void setMediaUrl(String mediaUrl, String thumbUrl) {
        mMediaUrl = mediaUrl;
        mThumbUrl = thumbUrl;
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // With attachToRoot true the returned view is the container, as in the ijk fragment.
        View view = inflater.inflate(R.layout.hicam_video_player, container, true);
        mVideoView = (HiCamPlayerView) view.findViewById(R.id.player_surface);
        mLoading = (ImageView) view.findViewById(R.id.loading);

        // A controller supplied through setMediaController before createView takes precedence. In
        // that case the layout's own controller view is removed from the container, and the
        // supplied one receives the listener and is handed to the video view.
        if (mMediaController == null)
            mMediaController = (MediaController) view.findViewById(R.id.controller);
        else
            ((ViewGroup) view).removeView(view.findViewById(R.id.controller));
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
        // The controller stays hidden until the view reports prepared.
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(new HiCamPlayerView.OnPreparedListener() {
            @Override
            public void onPrepared(HiCamPlayer mp) {
                Logger.debug(TAG, "OnPrepared");
                mMediaController.setVisibility(View.VISIBLE);
                removeLoadIng();
                if (mPreparedListener != null) {
                    try {
                        mPreparedListener.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mVideoView.setOnCompletionListener(new HiCamPlayerView.OnCompletionListener() {
            @Override
            public void onCompletion(HiCamPlayer mp) {
                // playNext answering false means nothing follows. Only then does the fragment
                // leave landscape, through onBackPressed, and report that the end was reached.
                if (!mPlayerActivity.playNext()) {
                    onBackPressed();
                    mPlayerActivity.onEndReached();
                }
            }
        });
        mVideoView.setOnErrorListener(new HiCamPlayerView.OnErrorListener() {
            @Override
            public void onError(HiCamPlayer mp) {
                // On error the spinner stops and the controller shows its mask. A landscape screen
                // returns to portrait before the callback hears of the error.
                removeLoadIng();
                mMediaController.showMask();
                onBackPressed();
                mPlayerActivity.onEncounteredError();
            }
        });
        mVideoView.setOnSeekBufferingStateListener(new HiCamPlayerView.OnSeekBufferingStateListener() {
            @Override
            public void onSeekBufferingStart(HiCamPlayer mp) {
                showLoadIngAnimation();
            }

            @Override
            public void onSeekBufferingLoadingPercent(HiCamPlayer mp, int progress) {
            }

            @Override
            public void onSeekBufferingEnd(HiCamPlayer mp) {
                removeLoadIng();
            }
        });
        // While this activity is in front, the volume keys adjust the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Playback starts only after every listener is in place, so the events of this play reach
        // them.
        play(mMediaUrl, mThumbUrl);
    }

    /**
     * The view starts playing once its surface exists (at once if it already does).
     */
    @Override
    public void play(String mediaUrl, String thumbUrl) {
        mMediaUrl = mediaUrl;
        mThumbUrl = thumbUrl;
        mVideoView.setVideoPath(mediaUrl);
        mVideoView.playVideo();
        // The spinner is requested after playback starts. showLoadIngAnimation skips it while the
        // view is paused.
        showLoadIngAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // The screen may turn off again while the fragment is paused. onResume sets it back to
            // stay on.
            mVideoView.setKeepScreenOn(false);
            mVideoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(true);
            // Resuming does not restart playback. If the view is not playing, the controller only
            // refreshes its play button and shows its default state.
            if (!mVideoView.isPlaying() && mMediaController != null) {
                mMediaController.updatePlayButton();
                mMediaController.showDefault();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null)
            mVideoView.release(true);
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null)
            mVideoView.pause();
        // The spinner is hidden even if a seek was still buffering, so a paused player never shows
        // it.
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
    }

    @Override
    public void setAST(String ast) {
    }

    @Override
    public void setVst(String vst) {
    }

    @Override
    public void setRenderToSurfaceView() {
    }

    @Override
    public void setRenderToTextureView() {
    }

    @Override
    public void setMediaController(MediaController mediaController) {
        mMediaController = mediaController;
    }

    @Override
    public int getCurrentPosition() {
        // The position is 0 until createView has built the view.
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }

    @Override
    public void seekto(int position) {
        if (mVideoView != null)
            mVideoView.seekTo(position);
    }

    @Override
    public boolean onBackPressed() {
        // A back press is consumed, with true, only when the activity is locked to landscape; the
        // fragment then switches to portrait. Otherwise it answers false and the caller handles
        // the press. A detached fragment has no activity and answers false.
        if (getActivity() != null
                && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setOrientation(true);
            return true;
        }
        return false;
    }

    private void setOrientation(boolean portrait) {
        // The callback and the controller must both exist here, since both are called without a
        // check.
        mPortrait = portrait;
        mPlayerActivity.onOrientationChanged(mPortrait);
        mMediaController.setPortrait(mPortrait);
        mMediaController.showDefault();
    }

    private void showLoadIngAnimation() {
        // Nothing is shown before createView has run, or while the view is paused, for example
        // when a seek buffers during a pause.
        if (mLoading == null || mVideoView.isPaused())
            return;
        mLoading.setVisibility(View.VISIBLE);
        // An animation is built only when the view has none. removeLoadIng clears it, so the next
        // show builds a fresh one.
        if (mLoading.getAnimation() == null) {
            // One full turn about the image's own center every 1000 ms, repeated without end.
            RotateAnimation r = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setDuration(1000);
            r.setRepeatCount(RotateAnimation.INFINITE);
            mLoading.setAnimation(r);
            r.start();
        }
    }

    private void removeLoadIng() {
        // The visibility check makes repeated calls harmless; only the first one hides the view
        // and clears its animation.
        if (mLoading != null && mLoading.getVisibility() == View.VISIBLE) {
            mLoading.setVisibility(View.GONE);
            mLoading.clearAnimation();
        }
    }
}

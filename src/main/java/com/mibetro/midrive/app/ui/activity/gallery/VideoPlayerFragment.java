/*
 * Fragment that plays one video in a native-backed view, with a loading spinner and an overlay
 * controller. createView loads the native player, wires the view's listeners and calls playVideo
 * with the path stored by setVideoInfo. playVideo posts a delayed start message to the handler,
 * and the handler opens and starts the video and shows the spinner. The prepared, buffering and
 * error callbacks then toggle the spinner, and controller fullscreen events flow out through the
 * FullscreenListener. setVideoInfo must run before the view is created, and setFullscreenListener
 * before the controller reports a fullscreen change.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.util.Logger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerFragment extends VideoPlayerBase {

    /**
     * Message codes for the handler: postStartPlayback posts the start message, and the prepared
     * callback posts the hide-loading message.
     */
    private static final int MSG_START_PLAYBACK = 0;
    private static final int MSG_HIDE_LOADING = 1;

    private FullscreenListener fullscreenListener;

    private FeedVideoView videoView;
    private ProgressBar loadingView;
    private FeedMediaController mediaController;
    private View foregroundFrame;

    private TableLayout infoTable;

    private boolean fullscreen = true;
    private boolean mute = false;

    private int screenWidth;
    private int screenHeight;

    private String videoPath;
    private String videoTitle;

    /**
     * The handler is bound to the looper of the thread that constructs the fragment. Its delayed
     * messages therefore run in order with the view callbacks and can touch views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == MSG_START_PLAYBACK) {
                //Start playback.
                if (videoView != null) {
                    videoView.openVideo();
                    videoView.startPlayback();
                    showLoading();
                }
            } else if (message.what == MSG_HIDE_LOADING) {
                hideLoading();

                // The controller's mask is cleared together with the spinner, 300 ms after the
                // player reports it is prepared.
                mediaController.hideDefaultMask();
            }
        }
    };

    private void showLoading() {
        // If playback has already begun, a show request, such as a late buffering-start event,
        // hides the spinner instead.
        if (videoView.isPlaybackStarted()) {
            hideLoading();
            return;
        }

        if (loadingView == null) return;
        // Dropping a queued hide-loading message keeps it from clearing the spinner that is about
        // to be shown. This also skips the mask hide that the message would have done.
        handler.removeMessages(MSG_HIDE_LOADING);
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        // Does nothing when the spinner was not found or is already hidden; otherwise it hides the
        // spinner and stops any running animation.
        if (loadingView == null) return;
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            loadingView.clearAnimation();
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // The native libraries must be loaded before any player is created. The profile begun here
        // is ended in onDestroyView.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // Screen size in pixels is captured once, at view creation, and is not refreshed
        // afterwards.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // With attachToRoot set to true, inflate returns parent itself, so the lookups below
        // search the whole parent hierarchy.
        View view = inflater.inflate(R.layout.feed_ijk_video_player, parent, true);

        foregroundFrame = view.findViewById(R.id.forground_frame);

        loadingView = (ProgressBar) view.findViewById(R.id.loading);


        videoView = (FeedVideoView) view.findViewById(R.id.player_surface);
        videoView.setMuted(mute);

        mediaController = (FeedMediaController) view.findViewById(R.id.controller);
        mediaController.setActivityListener(new MediaControllerListener() {
            @Override
            public void onFullscreenEnter() {
                applyFullscreen(true);
            }

            @Override
            public void onFullscreenExit() {
                applyFullscreen(false);
            }

            @Override
            public void onLoadingHidden() {
                hideLoading();
            }

            @Override
            public void onControllerHidden() {

            }
        });
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // On error the spinner is hidden, playback stops and the controller shows its
                // ended state; returning true reports the error as handled.
                hideLoading();
                videoView.stopPlayback();
                mediaController.onPlaybackEnded();

                return true;
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Logger.debug("janedoe", "OnPrepared");
                // The spinner and mask are hidden 300 ms after prepare, not at once. A buffering
                // start inside that window cancels the hide through showLoading.
                handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 300);
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Buffering start and end drive the spinner, and every info event, including any
                // other kind, is reported as handled.
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    Logger.debug("janedoe", "MEDIA_INFO_BUFFERING_START");
                    showLoading();
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    Logger.debug("janedoe", "MEDIA_INFO_BUFFERING_END");
                    hideLoading();
                }
                return true;
            }

        });

        refreshLayout();

        // While this activity is in front, the hardware volume keys adjust the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Uses the path and title stored by setVideoInfo, so that call must come before the view
        // is created.
        playVideo(videoPath, videoTitle);

    }

    /**
     * Records the mode, notifies the listener and shows the controller. fullscreenListener is
     * called without a null check, so it must be set beforehand.
     */
    private void applyFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenListener.onFullscreenChanged(this.fullscreen);
        mediaController.setPortraitMode(this.fullscreen);
        mediaController.show();
        refreshLayout();
    }

    @Override
    public void setVideoInfo(String videoPath, String videoTitle) {
        this.videoPath = videoPath;
        this.videoTitle = videoTitle;
    }

    @Override
    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void setMute(boolean b) {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the native profiling begun in createView.
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void release() {
    }

    @Override
    public void resume() {
    }


    @Override
    public void playVideo(String videoPath, String title) {
        // videoView exists only after createView, so this must follow view creation. The actual
        // start is deferred 100 ms through the handler.
        videoView.setVideoPath(videoPath);
        startPlaybackSoon();
    }

    private void startPlaybackSoon() {
        postStartPlayback(100);
    }

    public void postStartPlayback(int delayMs) {
        // Nothing is posted when the fragment has no activity, so a request made while detached is
        // dropped.
        if (getActivity() != null) {
            handler.sendEmptyMessageDelayed(MSG_START_PLAYBACK, delayMs);
        }
    }

    private void refreshLayout() {
    }

}

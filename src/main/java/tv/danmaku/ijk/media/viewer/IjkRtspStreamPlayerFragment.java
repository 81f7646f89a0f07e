/*
 * Shows a live stream in an IjkVideoView inside a frame sized from the screen, and displays a
 * default preview image whenever the stream is not playing. The URL may be set before or after
 * createView. Starting always goes through a delayed runnable on mMainHandler, and the mPlaying
 * flag keeps it from opening twice. stop cancels queued starts and releases the player only if it
 * was playing. onPause calls stop, and reLoad restarts playback with a 100 ms delay when it is
 * stopped and a URL is known.
 */
package tv.danmaku.ijk.media.viewer;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.MediaPlayerView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkRtspStreamPlayerFragment extends MediaPlayerView {

    private int mScreenWidth;
    private int mScreenHeight;
    private ImageView mDefaultPreview;
    private VideoPlayerCallback mPlayerActivity;
    private FrameLayout mSurfaceFrame;
    private IjkVideoView mVideoView;
    private Handler mMainHandler;
    /**
     * Set true only inside play's runnable, and cleared on completion, error and stop. It gates
     * play, reLoad and stop.
     */
    private boolean mPlaying;
    private String mMediaUrl;
    public static String mSensorMode = "";
    public static String mUIMode = "";

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback activity) {
        mPlayerActivity = activity;
    }

    @Override
    public void setMediaUrl(String url) {
        // If the view already exists the path is applied at once; otherwise createView applies it.
        mMediaUrl = url;
        if (mVideoView != null)
            mVideoView.setVideoPath(mMediaUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the delayed start runnables on the looper of the thread that created the fragment.
        mMainHandler = new Handler();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;

        View view = inflater.inflate(R.layout.midrive_ijk_preview_player, container, true);
        mSurfaceFrame = (FrameLayout) view.findViewById(R.id.surface_frame);
        mDefaultPreview = (ImageView) view.findViewById(R.id.default_preview);
        mVideoView = (IjkVideoView) view.findViewById(R.id.player_surface);

        // An empty URL is skipped here, and the path can still arrive later through setMediaUrl.
        if (!TextUtils.isEmpty(mMediaUrl))
            mVideoView.setVideoPath(mMediaUrl);
        mVideoView.requestFocus();
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Completion stops playback and clears mPlaying, leaving the preview image up so
                // that reLoad can start the stream again.
                mVideoView.stopPlayback();
                mPlaying = false;
                mDefaultPreview.setVisibility(View.VISIBLE);
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                mVideoView.stopPlayback();
                mPlaying = false;
                encounteredError();
                mDefaultPreview.setVisibility(View.VISIBLE);
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The preview image stays up until the stream is prepared.
                mDefaultPreview.setVisibility(View.GONE);
            }
        });

        // Sizes the surface frame from the metrics captured above, so it must come after they and
        // mSurfaceFrame are set.
        initSurfaceSize();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing fully stops the stream. onResume only restores keep-screen-on, so playback comes
        // back only through reLoad.
        mVideoView.setKeepScreenOn(false);
        stop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.setKeepScreenOn(true);
    }

    @Override
    public void load() {
    }

    @Override
    public void reLoad() {
        // Only acts while stopped and with a URL. The preview is shown right away and playback
        // starts 100 ms later.
        if (!mPlaying && !TextUtils.isEmpty(mMediaUrl)) {
            mDefaultPreview.setVisibility(View.VISIBLE);
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playLiveStream();
                }
            }, 100);
        }
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null)
            mVideoView.pause();
    }

    @Override
    public void resumeVideo() {
        if (mVideoView != null)
            mVideoView.start();
    }

    @Override
    public void stop() {
        // Queued start runnables are removed first so none can reopen the stream after this stop.
        // The player is only stopped and released when it was playing.
        if (mMainHandler != null)
            mMainHandler.removeCallbacksAndMessages(null);
        if (mPlaying) {
            mPlaying = false;
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * The runnable checks mPlaying when it runs, not when it is posted, so several queued calls
     * start the stream only once.
     */
    public void play(int delay) {
        if (getActivity() != null)
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mPlaying && mVideoView != null) {
                        mPlaying = true;
                        mVideoView.openVideo();
                        mVideoView.start();
                    }
                }
            }, delay);
    }

    private void playLiveStream() {
        play(100);
    }

    private void initSurfaceSize() {
        int width;
        int height;

        // This uses the screen size captured in createView. Portrait is 16:9 at full width, for
        // example 1080 wide gives 1080 * 9 / 16 = 607 high. Landscape uses the stored width and
        // height.
        int orientation = getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            width = mScreenWidth;
            height = width * 9 / 16;
        } else {
            width = mScreenWidth;
            height =  mScreenHeight;
        }

        ViewGroup.LayoutParams params = mSurfaceFrame.getLayoutParams();
        params.width = width;
        params.height = height;
        mSurfaceFrame.setLayoutParams(params);
        mSurfaceFrame.invalidate();
    }

    private void encounteredError() {
        mPlayerActivity.onEncounteredError();
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes back, so the host always handles it.
        return false;
    }

    @Override
    public void showDefaultPreview() {
        if (mDefaultPreview != null) {
            mDefaultPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showController(boolean show) {

    }

    @Override
    public void setDefaultRatio(double ratio) {

    }

    @Override
    public void showLoading(boolean show) {

    }

    @Override
    public void disableLoading() {

    }
}

package com.mibetro.midrive.viewer;

import com.mibetro.midrive.base.ui.BaseFragment;

/**
 * A player fragment for a live preview stream (RTSP): a preview image until the stream plays,
 * and load/reload/stop instead of seeking.
 */
public abstract class MediaPlayerView extends BaseFragment {

    public abstract void setVideoPalyerActivity(VideoPlayerCallback activity);

    public abstract void setMediaUrl(String url);

    public abstract void load();

    public abstract void reLoad();

    public abstract void pauseVideo();

    public abstract void resumeVideo();

    public abstract void stop();

    /**
     * True when the player consumed the back press.
     */
    public abstract boolean onBackPressed();

    public abstract void showDefaultPreview();

    public abstract void showController(boolean show);

    public abstract void setDefaultRatio(double ratio);

    public abstract void showLoading(boolean show);

    public abstract void disableLoading();
}

package com.mibetro.midrive.viewer;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.BaseFragment;

/**
 * A player fragment for files and HTTP streams that can seek and report its playback position
 * (the GPS overlay reads the position from it).
 */
public abstract class PositionProvider extends BaseFragment {

    public abstract void setVideoPalyerActivity(VideoPlayerCallback activity);

    public abstract void setOnPreparedListener(ThrowingAction l);

    public abstract void setMediaUrl(String mediaUrl, String thumbUrl);

    public abstract void play(String mediaUrl, String thumbUrl);

    public abstract void pauseVideo();

    public abstract void resumeVideo();

    public abstract void enableMediacodechevc(boolean enable);

    public abstract void setAST(String ast);

    public abstract void setVst(String vst);

    public abstract void setRenderToSurfaceView();

    public abstract void setRenderToTextureView();

    public abstract void setMediaController(MediaController mediaController);

    /**
     * Playback position in milliseconds.
     */
    public abstract int getCurrentPosition();

    public abstract void seekto(int position);

    /**
     * True when the player consumed the back press.
     */
    public abstract boolean onBackPressed();
}

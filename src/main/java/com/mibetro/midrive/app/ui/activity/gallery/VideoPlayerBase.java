/*
 * Abstract fragment contract for an embeddable video player. Callers supply a path and title,
 * attach a fullscreen listener, and drive playback, muting, release and resume through these
 * methods.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import com.mibetro.midrive.base.ui.BaseFragment;

public abstract class VideoPlayerBase extends BaseFragment {

    public abstract void setFullscreenListener(FullscreenListener fullscreenListener);

    public abstract void playVideo(String videoPath, String videoTitle);

    public abstract void setMute(boolean mute);

    public abstract void setVideoInfo(String videoPath, String videoTitle);

    public abstract boolean isPlaying();

    public abstract void release();

    public abstract void resume();
}

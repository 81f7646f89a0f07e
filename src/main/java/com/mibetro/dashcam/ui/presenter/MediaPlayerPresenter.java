package com.mibetro.dashcam.ui.presenter;

/**
 * Supplies a title and URL for playback, with play, pause and isPlaying.
 */
public interface MediaPlayerPresenter {
    public String getTitle();

    public String getUrl();

    public void play();

    public void pause();

    public boolean isPlaying();
}

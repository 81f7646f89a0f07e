package com.mibetro.dashcam.ui.presenter;

/**
 * Supplies the playback and download URLs of a file, with schedulePlay, delete and isPlaying.
 */
public interface MediaPlayerPresenter {
    public String getPlayUrl();

    public String getUrl();

    public void schedulePlay();

    public void delete();

    public boolean isPlaying();
}

/*
 * Contract for starting, pausing, resuming and stopping playback.
 */
package com.mibetro.dashcam.ui.presenter;

public interface PlaybackPresenter {
    void startPlayback();

    void pausePlayback();

    void resumePlayback();

    void stopPlayback();
}

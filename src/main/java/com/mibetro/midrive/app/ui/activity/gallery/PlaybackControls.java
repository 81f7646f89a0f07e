/*
 * Contract for controls that are bound to a player through setMediaPlayer and can then be shown,
 * hidden, enabled or disabled, and refreshed.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

/**
 * Interface for displaying playback controls.
 */

public interface PlaybackControls {
    void show();

    void showForTimeout(int timeout);

    boolean isShowing();

    void hide();

    void togglePlayback();

    void updateProgress();

    void setEnabled(boolean enabled);

    void setMediaPlayer(FeedMediaController.MediaPlayerControl player);
}

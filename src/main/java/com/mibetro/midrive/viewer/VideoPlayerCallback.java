package com.mibetro.midrive.viewer;

/**
 * Implemented by the screen that hosts a player fragment; the player reports to it.
 */
public interface VideoPlayerCallback {

    /**
     * The player asks for portrait (true) or for full-screen landscape (false); the screen does
     * the rotation.
     */
    void onOrientationChanged(boolean portrait);

    /**
     * Playback reached the end and there was no next item.
     */
    void onEndReached();

    /**
     * Playback failed (after any retries of the player).
     */
    void onEncounteredError();

    /**
     * The player is set up and about to play.
     */
    void onPlayerReady();

    /**
     * The title to show for the given media url.
     */
    String getPlayerTitle(String mediaUrl);

    /**
     * Asks the screen to play its next item; false means there is none.
     */
    boolean playNext();
}

/*
 * Callback that receives the new fullscreen flag each time the player switches modes.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

public interface FullscreenListener {
    void onFullscreenChanged(boolean fullscreen);
}

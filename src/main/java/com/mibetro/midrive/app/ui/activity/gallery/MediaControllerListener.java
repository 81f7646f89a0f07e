/*
 * Events that a media controller raises for entering and leaving fullscreen, for hiding itself and
 * for the end of loading.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

public interface MediaControllerListener {

    void onFullscreenEnter();

    void onControllerHidden();

    void onFullscreenExit();

    void onLoadingHidden();
}

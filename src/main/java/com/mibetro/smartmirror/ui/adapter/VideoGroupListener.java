/*
 * Callback that asks for a video group's expansion to be set to a given state.
 */
package com.mibetro.smartmirror.ui.adapter;

public interface VideoGroupListener {
    void onExpandChanged(VideoGroup videoGroup, boolean expanded);
}

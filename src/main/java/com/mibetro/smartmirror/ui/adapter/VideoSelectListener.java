/*
 * Callback for clicks on a video cell or a group header.
 */
package com.mibetro.smartmirror.ui.adapter;

import com.mibetro.smartmirror.model.CardvrVideo;

public interface VideoSelectListener {

    void onVideoClick(CardvrVideo video);

    void onGroupClick(VideoGroup title);
}

package com.mibetro.midrive.viewer;

import org.videolan.libvlc.media.VlcRtspStreamPlayerFragment;

import tv.danmaku.ijk.media.viewer.IjkHttpStreamPlayerFragment;

/**
 * Creates the player fragments: a seekable player for files and HTTP streams, and a live
 * preview player for RTSP streams.
 */
public class VideoPlayerFactory {

    private VideoPlayerFactory() {
    }

    public static PositionProvider create() {
        return IjkHttpStreamPlayerFragment.newInstance();
    }

    public static MediaPlayerView createPlayer() {
        return VlcRtspStreamPlayerFragment.newInstance();
    }
}

/*
 * Stand-in for the VLC video view org.videolan.libvlc.media.VlcVideoViewer (libVLC and its
 * native libraries are not served). It is a renderer that decodes and draws nothing: it keeps
 * the stream uri, the network caching and the play/pause state, and reports buffering, play,
 * completion, stop and error to its listener on the main thread like the real view. A local
 * file that cannot be read reports an error; a local file completes after its duration (read
 * with MediaMetadataRetriever); a stream (the rtsp or http MJPEG live view it is given; not
 * fetched) plays until it is released.
 */
package org.videolan.libvlc.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.mibetro.midrive.viewer.MediaController;

import java.io.File;

import standin.media.MediaFiles;

public class VlcVideoViewer extends SurfaceView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String uri;
    private int networkCaching;
    private boolean opened;
    private boolean playing;
    private boolean paused;
    private MediaPlayerListener listener;
    private MediaController mediaController;
    private long remaining;
    private long playedAt;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            opened = false;
            playing = false;
            if (listener != null)
                listener.onCompletion();
        }
    };

    public VlcVideoViewer(Context context) {
        super(context);
    }

    public VlcVideoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VlcVideoViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param networkCaching the network caching in milliseconds
     */
    public void setVideoURI(String uri, int networkCaching) {
        this.uri = uri;
        this.networkCaching = networkCaching;
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setMediaController(MediaController controller) {
        this.mediaController = controller;
    }

    public void openVideo() {
        releasePlayer(false);
        if (uri == null || uri.length() == 0)
            return;
        opened = true;
        paused = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBuffer(0);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!opened)
                    return;
                String file = MediaFiles.localPath(uri);
                if (file != null && !new File(file).canRead()) {
                    opened = false;
                    if (listener != null)
                        listener.onError();
                    return;
                }
                playing = true;
                remaining = file == null ? 0 : MediaFiles.duration(uri, file);
                scheduleCompletion();
                if (listener != null) {
                    listener.onBuffer(100);
                    listener.onPlay();
                }
            }
        }, networkCaching);
    }

    public void start() {
        if (opened && paused) {
            paused = false;
            playing = true;
            scheduleCompletion();
            if (listener != null)
                listener.onPlay();
        }
    }

    public void pause() {
        if (playing) {
            playing = false;
            paused = true;
            remaining -= SystemClock.uptimeMillis() - playedAt;
            handler.removeCallbacks(completion);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Stops and drops the player; a player that was open reports onStop.
     */
    public void releasePlayer(boolean clearTarget) {
        handler.removeCallbacksAndMessages(null);
        boolean wasOpen = opened;
        opened = false;
        playing = false;
        paused = false;
        if (wasOpen && listener != null)
            listener.onStop();
    }

    private void scheduleCompletion() {
        playedAt = SystemClock.uptimeMillis();
        if (remaining > 0)
            handler.postDelayed(completion, remaining);
    }

    public interface MediaPlayerListener {
        void onError();

        void onCompletion();

        void onStop();

        void onPlay();

        void onBuffer(int percent);

        void onSizeChange(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight);
    }
}

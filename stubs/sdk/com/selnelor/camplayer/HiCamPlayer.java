/*
 * Stand-in for the HiCam player SDK class com.selnelor.camplayer.HiCamPlayer (a native player,
 * not served). It is a renderer that decodes and draws nothing: it keeps the data source,
 * state, position and duration, and reports state changes, seek buffering, finish and errors to
 * its listeners like the real player. prepare() blocks while it fetches a file at an http(s)
 * address whole, and fails for a local file that cannot be read or an http(s) file whose fetch
 * fails (an answer other than 2xx, an IO error). The duration is read with
 * MediaMetadataRetriever, for an http(s) file from its URL (0 when unknown; the player then never
 * finishes).
 */
package com.selnelor.camplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;

import standin.media.MediaFiles;

public class HiCamPlayer {

    public enum HiCamPlayerState {
        HICAMPLAYER_STATE_INIT,
        HICAMPLAYER_STATE_PREPARED,
        HICAMPLAYER_STATE_PLAY,
        HICAMPLAYER_STATE_PAUSE,
        HICAMPLAYER_STATE_STOP
    }

    public interface HiCamPlayerStateListener {
        void onStateChange(HiCamPlayer player, HiCamPlayerState state);

        void onFinish(HiCamPlayer player);

        void onError(HiCamPlayer player, String err, int time);

        void onBufferingUpdate(HiCamPlayer player, int buffered);

        void onASRChange(HiCamPlayer player);
    }

    public interface onSeekBufferingStateListener {
        void onSeekBufferingStart(HiCamPlayer player);

        void onSeekBufferingLoadingPercent(HiCamPlayer player, int percent);

        void onSeekBufferingEnd(HiCamPlayer player);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private HiCamPlayerStateListener stateListener;
    private onSeekBufferingStateListener seekListener;
    private SurfaceHolder display;
    private String dataSource;
    private HiCamPlayerState state = HiCamPlayerState.HICAMPLAYER_STATE_INIT;
    private volatile long duration;
    private volatile long position;
    private volatile long startedAt;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            position = duration;
            state = HiCamPlayerState.HICAMPLAYER_STATE_STOP;
            if (stateListener != null)
                stateListener.onFinish(HiCamPlayer.this);
        }
    };

    public static void initNative() {
        // nothing to load: there is no native library
    }

    public HiCamPlayer() {
    }

    public void setHiCamPlayerListener(HiCamPlayerStateListener listener) {
        stateListener = listener;
    }

    public void setOnSeekBufferingStateListener(onSeekBufferingStateListener listener) {
        seekListener = listener;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.length() == 0)
            throw new IOException("empty data source");
        dataSource = path;
    }

    /**
     * Blocks until the source is open.
     */
    public void prepare() throws IOException {
        if (dataSource == null)
            throw new IllegalStateException("no data source");
        long length = MediaFiles.open(dataSource);
        if (length < 0) {
            throw new IOException("cannot open " + dataSource);
        }
        duration = length;
        position = 0;
        state = HiCamPlayerState.HICAMPLAYER_STATE_PREPARED;
        if (stateListener != null)
            stateListener.onStateChange(this, state);
    }

    public void start() {
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY || state == HiCamPlayerState.HICAMPLAYER_STATE_INIT)
            return;
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_STOP)
            position = 0;
        state = HiCamPlayerState.HICAMPLAYER_STATE_PLAY;
        startedAt = SystemClock.uptimeMillis();
        scheduleFinish();
        if (stateListener != null)
            stateListener.onStateChange(this, state);
    }

    public void pause() {
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY) {
            position = getCurrentPosition();
            state = HiCamPlayerState.HICAMPLAYER_STATE_PAUSE;
            handler.removeCallbacks(finish);
            if (stateListener != null)
                stateListener.onStateChange(this, state);
        }
    }

    public boolean isPlaying() {
        return state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY;
    }

    public void seekTo(int msec) {
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_INIT)
            return;
        if (seekListener != null)
            seekListener.onSeekBufferingStart(this);
        long target = Math.max(0, msec);
        if (duration > 0)
            target = Math.min(target, duration);
        position = target;
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY) {
            startedAt = SystemClock.uptimeMillis();
            scheduleFinish();
        }
        if (seekListener != null) {
            seekListener.onSeekBufferingLoadingPercent(this, 100);
            seekListener.onSeekBufferingEnd(this);
        }
    }

    public int getDuration() {
        return (int) duration;
    }

    public int getCurrentPosition() {
        if (state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY) {
            long now = position + SystemClock.uptimeMillis() - startedAt;
            return (int) (duration > 0 ? Math.min(now, duration) : now);
        }
        return (int) position;
    }

    /**
     * The size is not known without decoding, so it reads 0.
     */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public void reset() {
        handler.removeCallbacks(finish);
        state = HiCamPlayerState.HICAMPLAYER_STATE_INIT;
        dataSource = null;
        duration = 0;
        position = 0;
    }

    public void release() {
        handler.removeCallbacks(finish);
        state = HiCamPlayerState.HICAMPLAYER_STATE_INIT;
        stateListener = null;
        seekListener = null;
        display = null;
    }

    private void scheduleFinish() {
        handler.removeCallbacks(finish);
        if (duration > 0)
            handler.postDelayed(finish, Math.max(0, duration - position));
    }
}

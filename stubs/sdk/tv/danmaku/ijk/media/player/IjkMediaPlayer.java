/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (ijkplayer and its native
 * libraries are not served). It is a renderer that decodes and draws nothing: it keeps the data
 * source, options, state, position and duration, and reports prepared, completion and error on
 * the main thread like the real player. A file at an http(s) address is fetched whole off the
 * main thread while preparing. A local file that cannot be read, or an http(s) file whose fetch
 * fails (an answer other than 2xx, an IO error), fails to prepare (onError with
 * MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO). The duration is read with MediaMetadataRetriever, for an
 * http(s) file from its URL (0 when unknown, as for a live rtsp/udp stream, which is not fetched
 * and then never completes).
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.media.MediaFiles;

public final class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_COMPLETED = 7;
    private static final int STATE_ERROR = 8;
    private static final int STATE_END = 9;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();

    private String dataSource;
    private int state = STATE_IDLE;
    private long duration;
    private long position;
    private long startedAt;
    private Surface surface;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            state = STATE_COMPLETED;
            if (onCompletionListener != null)
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        // nothing to load: there are no native libraries
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public IjkMediaPlayer() {
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (state != STATE_IDLE)
            throw new IllegalStateException("setDataSource in state " + state);
        if (path == null || path.length() == 0)
            throw new IllegalArgumentException("empty data source");
        dataSource = path;
        state = STATE_INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        if (state != STATE_INITIALIZED && state != STATE_STOPPED)
            throw new IllegalStateException("prepareAsync in state " + state);
        state = STATE_PREPARING;
        final String source = dataSource;
        if (MediaFiles.isHttp(source)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final long length = MediaFiles.open(source);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            opened(source, length);
                        }
                    });
                }
            }).start();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    opened(source, MediaFiles.open(source));
                }
            });
        }
    }

    /** Reports the source prepared with its duration, or an error for -1, unless it was given up meanwhile. */
    private void opened(String source, long length) {
        if (state != STATE_PREPARING || !source.equals(dataSource))
            return;
        if (length < 0) {
            state = STATE_ERROR;
            if (onErrorListener == null || !onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO)) {
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion(this);
            }
            return;
        }
        duration = length;
        position = 0;
        state = STATE_PREPARED;
        if (onPreparedListener != null)
            onPreparedListener.onPrepared(this);
    }

    @Override
    public void start() {
        if (state == STATE_PREPARED || state == STATE_PAUSED || state == STATE_COMPLETED || state == STATE_STARTED) {
            if (state == STATE_COMPLETED)
                position = 0;
            if (state != STATE_STARTED) {
                state = STATE_STARTED;
                startedAt = SystemClock.uptimeMillis();
                scheduleCompletion();
            }
        } else if (state != STATE_PREPARING) {
            throw new IllegalStateException("start in state " + state);
        }
    }

    @Override
    public void pause() {
        if (state == STATE_STARTED) {
            position = getCurrentPosition();
            state = STATE_PAUSED;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public void stop() {
        if (state == STATE_STARTED)
            position = getCurrentPosition();
        handler.removeCallbacks(completion);
        if (state != STATE_IDLE && state != STATE_END)
            state = STATE_STOPPED;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    @Override
    public void seekTo(long msec) {
        if (state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED || state == STATE_COMPLETED) {
            long target = Math.max(0, msec);
            if (duration > 0)
                target = Math.min(target, duration);
            position = target;
            if (state == STATE_COMPLETED)
                state = STATE_PAUSED;
            if (state == STATE_STARTED) {
                startedAt = SystemClock.uptimeMillis();
                scheduleCompletion();
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        if (state == STATE_STARTED) {
            long now = position + SystemClock.uptimeMillis() - startedAt;
            return duration > 0 ? Math.min(now, duration) : now;
        }
        return position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = STATE_END;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
        dataSource = null;
        duration = 0;
        position = 0;
    }

    /** Keeps the surface that a real player would draw into; this one draws nothing. */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (duration > 0)
            handler.postDelayed(completion, Math.max(0, duration - position));
    }
}

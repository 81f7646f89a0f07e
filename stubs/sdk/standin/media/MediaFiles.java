/*
 * Shared by the player stand-ins (ijk, VLC and HiCam, renderers that draw nothing): whether a
 * source is a local file, opening a source as a player would (a local file must be readable, a
 * file at an http(s) address is fetched whole), and a clip's duration as MediaMetadataRetriever
 * reads it (for an http(s) file, of its address: under Robolectric what a test registers for
 * the URL).
 */
package standin.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public final class MediaFiles {

    private static final int TIMEOUT_MS = 10_000;

    private MediaFiles() {
    }

    /** The path of a local source ("/..." or "file:..."), or null for a stream. */
    public static String localPath(String source) {
        if (source.startsWith("/"))
            return source;
        if (source.startsWith("file:"))
            return Uri.parse(source).getPath();
        return null;
    }

    /** Whether the source is a file at an http(s) address, which open fetches. */
    public static boolean isHttp(String source) {
        String scheme = Uri.parse(source).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Opens the source as a player would: its duration in ms (0 when unknown, as for a stream),
     * or -1 when it cannot be read: a local file that is not readable, or an http(s) file whose
     * fetch fails (an answer other than 2xx, an IO error). An http(s) file is fetched whole, so
     * that one must be opened off the main thread.
     */
    public static long open(String source) {
        String file = localPath(source);
        if (file != null && !new File(file).canRead())
            return -1;
        if (file == null && isHttp(source) && !fetch(source))
            return -1;
        return duration(source, file);
    }

    /** Reads the whole file at the http(s) address; false on an answer other than 2xx or an IO error. */
    private static boolean fetch(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2)
                return false;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    // the bytes are not decoded
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The duration in ms of the local file when there is one, else of the source; 0 when unreadable. */
    public static long duration(String source, String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null)
                retriever.setDataSource(file);
            else
                retriever.setDataSource(source, new HashMap<String, String>());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

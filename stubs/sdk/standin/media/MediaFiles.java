/*
 * Shared by the player stand-ins (ijk, VLC and HiCam, renderers that draw nothing): whether a
 * source is a local file, and a clip's duration as MediaMetadataRetriever reads it.
 */
package standin.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

public final class MediaFiles {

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

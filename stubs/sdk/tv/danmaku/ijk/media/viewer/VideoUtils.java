/*
 * Stand-in for the native (ffmpeg) helpers tv.danmaku.ijk.media.viewer.VideoUtils, not served.
 * Without the demuxer no GPS track can be read, so getGps finds none; filterStream copies the
 * input stream to the output unchanged (the filter parameters need ffmpeg) and keeps the
 * progress that getCutProgress reports.
 */
package tv.danmaku.ijk.media.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoUtils {

    private static volatile int cutProgress;

    private VideoUtils() {
    }

    /**
     * The GPS records stored in the video (36 bytes each), or null when there are none.
     */
    public static byte[] getGps(String url) {
        return null;
    }

    /**
     * Writes the stream of input to output; true on success.
     */
    public static boolean filterStream(String input, String output, String params) {
        cutProgress = 0;
        File in = new File(input);
        long total = in.length();
        if (!in.canRead())
            return false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(output);
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                done += n;
                cutProgress = total > 0 ? (int) Math.min(99, done * 100 / total) : 99;
            }
            os.flush();
            cutProgress = 100;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Progress of the running filterStream, 0..100.
     */
    public static int getCutProgress() {
        return cutProgress;
    }
}

/*
 * Filters a video file in place on the calling thread and reports progress and the outcome on the
 * main thread. run moves the source to temp.mp4 in the same directory and passes both paths and
 * the filter parameters to VideoUtils.filterStream. While that runs, ProgressHandler polls
 * VideoUtils.getCutProgress every 50 ms. When filtering ends, run posts exactly one terminal
 * message; each terminal message cancels the pending poll before calling FilterListener. On
 * failure, hasEnoughStorage decides whether the listener hears onNoSpace or onFailure.
 */
package com.mibetro.dashcam.ui.filter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import java.io.File;

import com.mibetro.midrive.base.util.Logger;
import tv.danmaku.ijk.media.viewer.VideoUtils;

public class StreamFilterTask implements Runnable {

    private static final String TAG = "f";

    /**
     * Message codes shared by run and ProgressHandler. Only MSG_PROGRESS reschedules itself; the
     * other three end the reporting for this task.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_DONE = 2;
    private static final int MSG_NO_SPACE = 4;
    private static final int MSG_FAILED = 3;

    private Handler handler;
    private FilterListener listener;
    private Context context;
    private String sourcePath;
    private String tempPath;
    private String directory;
    private String filterParams;

    public interface FilterListener {

        void onProgress(int progress);

        void onSuccess(File file);

        void onNoSpace();

        void onFailure();
    }

    public StreamFilterTask(Context context, FilterListener listener, File sourcePath, String filterParams) {
        this.context = context;
        // The handler is bound to the main looper, so handleMessage and every listener callback
        // run on the main thread, whichever thread calls run.
        this.handler = new ProgressHandler(context.getMainLooper());
        this.listener = listener;
        this.sourcePath = sourcePath.getAbsolutePath();
        this.filterParams = filterParams;
        this.directory = sourcePath.getParent();
        // The temp name is fixed, so any two tasks on files in the same directory use the same
        // temp path.
        this.tempPath = new File(directory, "temp.mp4").getAbsolutePath();
    }


    @Override
    public void run() {

        // Removing before sending keeps at most one poll queued, even if run is called again on
        // the same task.
        handler.removeMessages(MSG_PROGRESS);
        handler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);
        boolean result = false;
        try {
            File tempFile = new File(tempPath);
            // A leftover temp from an earlier run is deleted so that the rename finds no existing
            // file at its target.
            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            // Move the source aside and write the filtered stream back to the source path.
            new File(sourcePath).renameTo(tempFile);

            // The filter reads from the moved-aside temp and writes to the original path. If it
            // throws, result stays false and the finally block treats the run as a failure.
            result = VideoUtils.filterStream(tempPath, sourcePath, filterParams);

            Logger.debug(TAG, "FFMPEG filterStream:" + result);

        } catch (Exception e) {
            Logger.debug(TAG, e);
        } finally {

            if (result) {
                handler.sendEmptyMessage(MSG_DONE);
            } else {
                // Low space and other errors both arrive here as false. Free space in the file's
                // directory picks which message the listener gets.
                if (hasEnoughStorage()) {
                    handler.sendEmptyMessage(MSG_FAILED);
                } else {
                    handler.sendEmptyMessage(MSG_NO_SPACE);
                }
                // On failure, whatever is at the source path is deleted. The temp file is deleted
                // below in both outcomes, so after a successful run only the filtered output at
                // sourcePath remains.
                File sourceFile = new File(sourcePath);
                if (sourceFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    sourceFile.delete();
                }
            }
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected boolean hasEnoughStorage(){
        try {
            StatFs statF = new StatFs(directory);
            long avaliableSize;
            int API_LEVEL = Build.VERSION.SDK_INT;
            // From API 18 the long getters are used. The older branch casts the block size to long
            // before multiplying, so the product cannot overflow int.
            if (API_LEVEL >= 18) {
                statF.getBlockCountLong();
                avaliableSize = statF.getBlockSizeLong() * statF.getAvailableBlocksLong();
            } else {
                statF.getBlockCount();
                avaliableSize = (long) statF.getBlockSize() * statF.getAvailableBlocks();
            }
            // The threshold is 8192 bytes. With 4096-byte blocks, 1 free block gives 4096, which
            // means no space (MSG_NO_SPACE); 2 free blocks give 8192, which counts as enough
            // (MSG_FAILED).
            if (avaliableSize < 1024 * 8) {
                Logger.error(TAG, "FilterStream error storage unavailable!!");
                return false;
            }
            return true;
        } catch (Exception e) {
            // If the StatFs query throws, space counts as enough, so the run is reported as a
            // plain failure.
            return true;
        }
    }

    public class ProgressHandler extends Handler {

        public ProgressHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROGRESS:
                    int ffPro = VideoUtils.getCutProgress();
                    if (listener != null) {
                        listener.onProgress(ffPro);
                    }
                    // Polling stops on its own once progress reaches 100; otherwise it continues
                    // until a terminal message removes it.
                    if (ffPro < 100) {
                        handler.removeMessages(MSG_PROGRESS);
                        handler.sendEmptyMessageDelayed(MSG_PROGRESS, 50);
                    }
                    break;
                case MSG_DONE:
                    handler.removeMessages(MSG_PROGRESS);
                    if (listener != null)
                        listener.onSuccess(new File(sourcePath));
                    break;
                case MSG_NO_SPACE:
                    handler.removeMessages(MSG_PROGRESS);
                    if (listener != null)
                        listener.onNoSpace();
                    break;
                case MSG_FAILED:
                    handler.removeMessages(MSG_PROGRESS);
                    if (listener != null)
                        listener.onFailure();
                    break;

            }
        }
    }
}

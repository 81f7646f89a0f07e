/*
 * Uploads a file in 100 KiB pieces, each sent as its own multipart POST to the address from
 * ApiUrls.uploadUrl, on an AsyncTask thread. upload() creates a PushTask that starts at the byte
 * offset of startSegment, then for each piece reads the bytes and posts them with the md5 string.
 * It retries failed posts and publishes progress. Results reach the UploadListener on the main
 * thread through onProgressUpdate, onPostExecute and onCancelled, and are dropped when the context
 * is null or a destroyed Activity. cancel() raises the task's volatile flag and cancels the
 * AsyncTask; the loop reads the flag after failed posts and after each piece.
 */
package com.mibetro.dashcam.network.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.BasicHttpContext;

public class SegmentUploader {
    private static final String TAG = "y";

    // multipart transfer-encoding headers; not used by this class
    private final byte[] binaryPartHeader =
            "Content-Transfer-Encoding: binary\r\n\r\n".getBytes();
    private final byte[] eightBitPartHeader =
            "Content-Transfer-Encoding: 8bit\r\n\r\n".getBytes();

    /**
     * We'll be splitting the upload into chunks of this size.
     */
    private static final int CHUNK_SIZE = 100 * 1024;

    /**
     * Only the latest task is kept; a second upload() call replaces it, and cancel() then reaches
     * only the newer task.
     */
    private PushTask pushTask;

    /**
     * May be null; each callback path checks it before calling.
     */
    private UploadListener listener;

    /**
     * Supplies the upload URL and, through isContextDestroyed, decides whether callbacks are
     * delivered.
     */
    private Context context;

    public SegmentUploader(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * AsyncTask.execute must be called on the main thread, and a task can run only once, so each
     * call builds a fresh PushTask. A null URL becomes an empty string, which doInBackground
     * rejects, so the listener gets onFinished(false).
     */
    public void upload(File file, String fileName, String md5, int startSegment) {
        URL url = ApiUrls.uploadUrl(context);
        String strurl = "";
        if (url != null) {
            strurl = url.toString();
        }
        pushTask = new PushTask(strurl, file, fileName, md5, startSegment);
        pushTask.execute();
    }

    /**
     * 终止上传
     */
    public void cancel() {
        // Does nothing before upload() has run. Afterwards it cancels the task and raises the
        // task's flag that the retry loop checks.
        if (pushTask != null) {
            pushTask.cancelUpload();
        }
    }

    /**
     * 上传事件接口
     */
    public interface UploadListener {
        /**
         * 进度回调
         *
         * @param total    文件总长度
         * @param finished 已上传长度
         */
        void onProgress(long total, long finished);

        /**
         * 完成回调
         *
         * @param succeeded
         */
        void onFinished(boolean succeeded);

        /**
         * 取消回调
         */
        void onCancelled();
    }

    /**
     * 数据上传线程，只上传一个文件，上传失败则回调函数返回false
     */
    public class PushTask extends AsyncTask<String, Long, Boolean> {
        private String url;
        private File file;
        private String fileName;
        private String md5;
        /**
         * Kept as a field so onCancelled, which runs on the main thread, can shut down the client
         * that the background thread created.
         */
        private HttpClient httpClient;
        private long totalLength;
        /**
         * Index of the first piece to send; reading starts at byte startSegment * CHUNK_SIZE, so
         * earlier pieces are skipped entirely.
         */
        private int startSegment;
        // Set by this task's cancel method and read by its background loop, hence volatile. Each
        // upload has its own task, so a cancel stays with the upload it was meant for.
        private volatile boolean cancelled;

        public PushTask(String url, File file, String fileName, String md5, int startSegment) {
            this.url = url;
            this.file = file;
            this.fileName = fileName;
            this.md5 = md5;
            this.startSegment = startSegment;
        }

        /**
         * 终止上传
         */
        public void cancelUpload() {
            // The flag is raised before cancel(true), so the background loop and any queued
            // progress callbacks see it even if the interrupt does not stop the thread at once;
            // after cancel, AsyncTask calls onCancelled instead of onPostExecute.
            cancelled = true;
            this.cancel(true);
        }

        protected Boolean doInBackground(String... args) {
            // A cancel that lands before the thread starts ends the task without opening the file
            // or creating a client.
            if (cancelled) {
                return false;
            }

            if (TextUtils.isEmpty(url)) {
                return false;
            }

            if (file == null || !file.exists()) {
                return false;
            }
            totalLength = file.length();
            // open file
            RandomAccessFile in = null;
            try {
                in = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // The retry handler below allows zero retries, so every retry comes from the loop
            // further down; socket reads time out after 20 seconds unless the last piece raises
            // it.
            HttpClient client = new DefaultHttpClient();
            httpClient = client;
            ((DefaultHttpClient) client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            client.getParams().setParameter("http.socket.timeout", 20 * 1000);

            // The piece count rounds up: a 250,000-byte file gives 250000 / 102400 = 2 with a
            // remainder, so segNum becomes 3, with pieces of 102,400, 102,400 and 45,200 bytes. An
            // empty file gives 0 pieces.
            int segNum = (int) (totalLength / CHUNK_SIZE);
            // segment points to current segment being uploaded
            long segment = (long) startSegment * CHUNK_SIZE;
            if (totalLength % CHUNK_SIZE != 0)
                segNum++;
            Logger.debug(TAG, "PushTask segmentCount :" + segNum);
            // If startSegment is not below segNum, the loop is skipped and the task reports full
            // progress and success without sending anything.
            for (
                    int i = startSegment;
                    i < segNum;
                    i++) {
                // publish progress before each chunk
                publishProgress(totalLength, segment);

                long segmentLength;

                // the last chunk may be shorter than CHUNK_SIZE
                byte[] data;
                // segment is the byte offset of this piece, so only the final piece can have fewer
                // than CHUNK_SIZE bytes left, e.g. 250,000 - 204,800 = 45,200.
                if (totalLength - segment < CHUNK_SIZE) {
                    segmentLength = totalLength - segment;
                    data = new byte[(int) segmentLength];
                } else {
                    // create new buffer, keep track of size
                    data = new byte[CHUNK_SIZE];
                    segmentLength = CHUNK_SIZE;
                }

                // Names come from fileName, or the file's own name when fileName is empty,
                // followed by the index, zero-padded below 10: file00, file07, file12. The last
                // piece also gets end, as in file02end for three pieces.
                String segmentFileName = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
                if (i < 10) {
                    // 文件名 + 两位分段编号，末段再追加 end
                    segmentFileName += "0" + i;
                } else {
                    segmentFileName += i;
                }
                // The last piece gets a 50-second socket timeout instead of 20; the client is shut
                // down after this piece, so the change affects nothing else.
                if (i >= segNum - 1) {
                    // 末尾段
                    client.getParams().setParameter("http.socket.timeout", 50 * 1000);
                    segmentFileName += "end";
                }

                // read the segment and push it, retrying on failure
                try {
                    // seek to segment location (in case)
                    in.seek(segment);
                    // The seek matters when resuming from startSegment; on later passes the
                    // position already follows the previous read.
                    in.read(data, 0, (int) segmentLength);
                    // push to destination
                    int times = 0;
                    // The check sits before times++, so one piece gets at most six attempts (the
                    // first plus five retries), and a cancel stops the retries after the current
                    // failed attempt.
                    while ((!pushDataSegment(client, url, data, segmentFileName, md5))) {
                        if (cancelled || times >= 5) {
                            // failure. bail
                            client.getConnectionManager().shutdown();
                            in.close();
                            return false;
                        }
                        times++;
                    }
                    // segment pushed. save position
                    segment += segmentLength;

                } catch (IOException e) {
                    // A seek or read failure ends the whole upload with false after shutting down
                    // the client and closing the file.
                    e.printStackTrace();
                    client.getConnectionManager().shutdown();
                    try {
                        in.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                    return false;
                }

                // Checked after each successful piece, so a cancel made during a push stops the
                // task before the next piece is read.
                if (cancelled) {
                    // 取消
                    client.getConnectionManager().shutdown();
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                // next segment if any

            }
            // On the success path the final progress is total of total, even when no piece was
            // sent.
            publishProgress(totalLength, totalLength);
            client.getConnectionManager().shutdown();

            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // succeeded!
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread with doInBackground's result, which is always true or false,
            // never null.
            notifyFinished(result);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            notifyProgress(values);
        }

        /**
         * Stays silent when the context is gone or the cancel flag is up, so a cancelled upload
         * reports only through onCancelled.
         */
        protected void notifyFinished(Boolean result) {
            if (isContextDestroyed()) {
                return;
            }
            if (listener != null) {
                if (cancelled) {
                    // 取消
                } else {
                    listener.onFinished(result.booleanValue());
                }
            }
        }

        /**
         * values are (total, bytes already sent) in that order; the third of three pieces of a
         * 250,000-byte file is announced as (250000, 204800).
         */
        protected void notifyProgress(Long... values) {
            if (isContextDestroyed()) {
                return;
            }
            if (listener != null) {
                if (cancelled) {
                    // 取消
                } else {
                    listener.onProgress(values[0].longValue(), values[1].longValue());
                }
            }
        }

        /**
         * Shuts down the client before the context check, so connections are released even when no
         * listener call follows.
         */
        protected void onCancelled() {
            if (httpClient != null) {
                try {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isContextDestroyed()) {
                return;
            }
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    /**
     * Activity.isDestroyed exists only from API 17, so on older versions an Activity counts as
     * alive; a non-Activity context counts as alive unless it is null.
     */
    @TargetApi(17)
    public boolean isContextDestroyed() {
        if (context == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one piece with a file part named after fileName and a UTF-8 md5 text part, and returns
     * true only if the status line contains 200, as in HTTP/1.1 200 OK.
     */
    private boolean pushDataSegment(HttpClient client, String url, byte[] data, String fileName, String md5) {
        HttpPost post = new HttpPost(url);
        try {
            // Both callbacks are empty here, so the byte counting only feeds the debug log.
            ProgressMultipartEntity entity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressListener() {
                @Override
                public void onStart(long max) {

                }

                @Override
                public void onBytesWritten(long value) {

                }
            });

            entity.addPart("file", new ByteArrayBody(data, fileName));
            entity.addPart("md5", new StringBody(md5, Charset.forName("UTF-8")));

            post.setEntity(entity);

            // Only the status line is read; the response body is left unread.
            String respText = client.execute(post, new BasicHttpContext()).getStatusLine().toString();
            Logger.debug(TAG, "pushDataSegment " + fileName + ":" + respText);
            if (respText != null && respText.toLowerCase().contains("200")) {
                return true;
            }
            return false;
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Runs on every path and ends the request and its connection whether or not the
                // post succeeded; errors from abort are ignored.
                post.abort();
            } catch (Exception e) {
            }
        }
        // Reached after a ClientProtocolException, which is swallowed without logging.
        return false;
    }

    /**
     * A MultipartEntity that sends its bytes through a counting stream so the listener hears the
     * running byte total.
     */
    public class ProgressMultipartEntity extends MultipartEntity {
        private final ProgressListener progressListener;

        public ProgressMultipartEntity(ProgressListener progressListener) {
            super();
            this.progressListener = progressListener;
        }

        public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener progressListener) {
            super(mode);
            this.progressListener = progressListener;
        }

        public ProgressMultipartEntity(
                HttpMultipartMode mode, final String boundary, final Charset charset,
                ProgressListener progressListener) {
            super(mode, boundary, charset);
            this.progressListener = progressListener;
        }

        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            // A new ProgressOutputStream is made per writeTo call, so the count restarts at 0 each
            // time the entity is written.
            super.writeTo(new ProgressOutputStream(outputStream, progressListener));
        }

        public class ProgressOutputStream extends FilterOutputStream {
            private final ProgressListener progressListener;
            private long bytesWritten;

            public ProgressOutputStream(OutputStream proxy, ProgressListener progressListener) {
                super(proxy);
                this.progressListener = progressListener;
                this.bytesWritten = 0;
            }

            /**
             * Overridden to pass the whole block on in one call, where FilterOutputStream's
             * default would split it into single-byte writes. Counts are cumulative: writes of
             * 4,096 and then 1,000 bytes report 4,096 and then 5,096.
             */
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                bytesWritten += length;
                Logger.debug(TAG, "transferred [" + bytesWritten + "] len [" + length + "]");
                if (this.progressListener != null) {
                    this.progressListener.onBytesWritten(bytesWritten);
                }
            }

            public void write(int oneByte) throws IOException {
                out.write(oneByte);
                bytesWritten++;
                Logger.debug(TAG, "transferred [" + bytesWritten + "]");
                if (this.progressListener != null) {
                    this.progressListener.onBytesWritten(bytesWritten);
                }
            }
        }
    }

    /**
     * onBytesWritten receives the running total written so far, not the size of the last write.
     */
    public interface ProgressListener {
        void onStart(long max);

        void onBytesWritten(long value);
    }
}

/*
 * Uploads one file to the address from ApiUrls.getUploadUrl on an AsyncTask background thread,
 * splitting it into 102400-byte pieces and posting each piece as its own multipart request. push
 * or pushNamed creates a PushTask and runs it. pushSegments reads each piece with a
 * RandomAccessFile, names it after the file plus a segment index, and retries failed posts made
 * through pushDataSegment. Progress, completion and cancellation reach the UploadListener on the
 * main thread, and are dropped when the context is null or a destroyed Activity. cancel affects
 * only the task started most recently.
 */
package com.mibetro.dashcam.network.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.Charset;

import com.mibetro.dashcam.config.ApiUrls;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.BasicHttpContext;

public class UploadTask {
    private static final String TAG = "aa";
    /**
     * Used both to build the upload address and, through isActivityDestroyed, to decide whether
     * callbacks may still be delivered.
     */
    private Context context;
    /**
     * Receives the callbacks of every task this object starts; when null, each notify method skips
     * its call.
     */
    private UploadListener listener;

    private PushTask pushTask;

    /**
     * Piece size in bytes (102400); every piece but the last is exactly this long.
     */
    private static final int SEGMENT_SIZE = 1024 * 100;
    private final byte[] BINARY_HEADER = "Content-Transfer-Encoding: binary\r\n\r\n".getBytes();
    private final byte[] EIGHT_BIT_HEADER = "Content-Transfer-Encoding: 8bit\r\n\r\n".getBytes();

    public UploadTask(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts a new task with its own cancel flag, so an earlier cancel still stops the task it was
     * meant for. After this, pushTask refers only to the newest upload.
     */
    public void push(File file) {
        URL url = ApiUrls.getUploadUrl(context);
        String realUrl = url != null ? url.toString() : "";
        pushTask = new PushTask(realUrl, file);
        pushTask.execute();
    }

    /**
     * Same as push, but piece names start with filename instead of the file's own name; a null or
     * empty filename falls back to the file name.
     */
    public void pushNamed(File file, String filename) {
        URL url = ApiUrls.getUploadUrl(context);
        String realUrl = null != url ? url.toString() : "";
        pushTask = new PushTask(realUrl, file, filename);
        pushTask.execute();
    }

    /**
     * Does nothing before the first push; otherwise it sets the newest task's flag and cancels its
     * AsyncTask.
     */
    public void cancel() {
        if (pushTask != null) {
            pushTask.cancelPush();
        }
    }

    /**
     *
     * @return true if context is null or context is activity and it is destroyed
     */
    @TargetApi(17)
    public boolean isActivityDestroyed() {
        if (context == null) {
            return true;
        } else if (Build.VERSION.SDK_INT >= 17 && context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        } else {
            return false;
        }
    }

    /**
     * Ignores its execute parameters: the address and the file come through the constructor, and
     * push calls execute with none.
     */
    public class PushTask extends AsyncTask<String, Long, Boolean> {
        private String url;
        private File file;
        private String segmentName;
        /**
         * Set from file.length() before splitting; every progress call reports it as the total.
         */
        private long totalLength;
        /**
         * Kept so onCancelled, on the main thread, can shut down the connection manager and end a
         * request that is still blocking.
         */
        private HttpClient client;
        // Set by this task's cancel method and read by its background loop, hence volatile. Each
        // upload has its own task, so a cancel stays with the upload it was meant for.
        private volatile boolean cancelled;

        public PushTask(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public PushTask(String url, File file, String name) {
            this.url = url;
            this.file = file;
            this.segmentName = name;
        }

        /**
         * Sets the flag first so the background loop sees it at its next check; cancel(true) also
         * interrupts the thread and makes AsyncTask call onCancelled rather than onPostExecute.
         */
        public void cancelPush() {
            cancelled = true;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return pushSegments(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            notifyFinished(aBoolean);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            notifyProgress(values);
        }

        /**
         * Returns true only after every piece was accepted. It returns false if cancelled before
         * starting, if the address is empty, if the file is missing or cannot be opened, if a
         * piece fails six times in a row or fails after a cancel, if reading throws, or if a
         * cancel is seen between pieces.
         */
        protected Boolean pushSegments(String... params) {
            if (cancelled) {
                return false;
            }

            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (file == null || !file.exists()) {
                return false;
            }
            // A zero-length file gives zero pieces, so no request is sent, progress (0, 0) is
            // reported and the method returns true.
            totalLength = file.length();

            // open the file for reading the segments
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // init http client
            HttpClient httpClient = new DefaultHttpClient();
            client = httpClient;
            ((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
                    0, false));
            // The retry handler above is set to 0 retries, so the client never retries by itself
            // and retries happen only in the loop below; pieces before the last wait at most 20 s
            // on the socket.
            httpClient.getParams().setParameter("http.socket.timeout", 20000);

            // Ceiling division: a 250000-byte file gives 2 full pieces plus a remainder, so 3
            // pieces of 102400, 102400 and 45200 bytes.
            int segmentCount = (int) (totalLength / SEGMENT_SIZE) + ((totalLength % SEGMENT_SIZE) != 0 ? 1 : 0);
            Logger.debug(TAG, "PushTask segmentCount :" + segmentCount);
            long offset = 0;
            for (int i = 0; i < segmentCount; i++) {
                // Reports the bytes already sent before each piece, e.g. (250000, 102400) before
                // the second piece of that file.
                publishProgress(totalLength, offset);
                int size = SEGMENT_SIZE;
                byte[] tmp;
                // Only the last piece can be shorter; its buffer is sized to the remaining bytes
                // so no bytes beyond the file end are posted.
                if (totalLength - offset < SEGMENT_SIZE) {
                    size = (int) (totalLength - offset);
                    tmp = new byte[size];
                } else {
                    tmp = new byte[SEGMENT_SIZE];
                }

                // segment names carry a two-digit index; the last one ends with "end"
                String seg = TextUtils.isEmpty(segmentName) ? file.getName() : segmentName;
                // For a file named clip.mp4 split in three this gives clip.mp400, clip.mp401 and
                // clip.mp402end; a one-piece file sends clip.mp400end.
                if (i < 10) {
                    seg += "0" + i;
                } else {
                    seg += i;
                }
                if (i >= segmentCount - 1) {
                    // The final piece gets 50 s instead of 20 s to answer; the setting stays on
                    // the shared client, which is shut down right after.
                    httpClient.getParams().setParameter("http.socket.timeout", 50000);
                    seg = seg + "end";
                }

                try {
                    // Seeking to offset first keeps each read aligned with the bytes already
                    // accepted.
                    raf.seek(offset);
                    raf.read(tmp, 0, size);
                    int retry = 0;
                    // Allows up to six attempts per piece, the first plus five retries.
                    // Cancellation is checked only after a failed attempt, and on either exit the
                    // client and the file are closed before returning false.
                    while (!pushDataSegment(httpClient, url, tmp, seg)) {
                        if (cancelled || retry >= 5) {
                            httpClient.getConnectionManager().shutdown();
                            raf.close();
                            return false;
                        }
                        retry++;
                    }
                    // offset moves on only after the piece was accepted.
                    offset += size;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpClient.getConnectionManager().shutdown();
                    try {
                        raf.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                    return false;
                }

                // Checked after each accepted piece, so a cancel stops the upload between pieces
                // even while posts succeed.
                if (cancelled) {
                    httpClient.getConnectionManager().shutdown();
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
            // The final report is total/total, so listeners see the full count before onFinished.
            publishProgress(totalLength, totalLength);
            httpClient.getConnectionManager().shutdown();
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs on the main thread from onPostExecute; nothing is reported once the task was
         * cancelled, the listener is null or the context is gone.
         */
        protected void notifyFinished(Boolean success) {
            if (!isActivityDestroyed() && listener != null && !cancelled) {
                listener.onFinished(success);
            }
        }

        /**
         * values are (total, bytes sent) as published by pushSegments.
         */
        protected void notifyProgress(Long... values) {
            if (!isActivityDestroyed() && listener != null && !cancelled) {
                listener.onProgress(values[0], values[1]);
            }
        }

        /**
         * Shuts the client down from the main thread so a blocked post ends; unlike progress and
         * completion, this callback is sent although the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            if (client != null) {
                try {
                    client.getConnectionManager().shutdown();
                    client = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isActivityDestroyed() && listener != null) {
                listener.onCancelled();
            }
        }
    }

    /**
     * Posts one piece as a multipart body with a single part named file, whose filename is the
     * piece name. It returns true only when the status line text contains 200, as in HTTP/1.1 200
     * OK, and false for any other status or an exception.
     */
    private boolean pushDataSegment(HttpClient client, String url, byte[] data, String filename) {
        HttpPost post = new HttpPost(url);
        try {
            // Both callbacks are empty, so the byte counts from ProgressStream reach only the
            // debug log.
            ProgressEntity multipartEntity = new ProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressListener() {
                @Override
                public void onBytesQueued(long byteCount) {

                }

                @Override
                public void onBytesWritten(long byteCount) {

                }
            });
            multipartEntity.addPart("file", new ByteArrayBody(data, filename));
            post.setEntity(multipartEntity);
            HttpResponse response = client.execute(post, new BasicHttpContext());
            StatusLine statusLine = response.getStatusLine();
            String statusStr = statusLine.toString();
            Logger.debug(TAG, "pushDataSegment " + filename + ":" + statusStr);
            if (statusStr != null
                    && statusStr.toLowerCase().contains("200")) {
                return true;
            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Aborting in finally ends this request on every path, success included, before
                // the client is used for the next piece.
                post.abort();
            } catch (Exception e) {
            }
        }
        return false;
    }


    /**
     * Called on the main thread; onProgress gets (total bytes, bytes sent so far), updated once
     * per piece.
     */
    public interface UploadListener {
        void onProgress(long total, long progress);

        void onFinished(boolean success);

        void onCancelled();
    }

    public interface ProgressListener {
        /**
         * @param byteCount total bytes written so far
         */
        void onBytesWritten(long byteCount);

        void onBytesQueued(long byteCount);
    }

    /**
     * Multipart body whose writeTo wraps the output in a counting ProgressStream, so each write
     * reports the running byte total to the listener.
     */
    public class ProgressEntity extends MultipartEntity {
        private final ProgressListener listener;

        public ProgressEntity(final ProgressListener listener) {
            super();
            this.listener = listener;
        }

        public ProgressEntity(final HttpMultipartMode mode, final ProgressListener listener) {
            super(mode);
            this.listener = listener;
        }

        public ProgressEntity(final HttpMultipartMode mode, final String boundary,
                              final Charset charset, final ProgressListener listener) {
            super(mode, boundary, charset);
            this.listener = listener;
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            super.writeTo(new ProgressStream(outstream, listener));
        }

        public class ProgressStream extends FilterOutputStream {

            private final ProgressListener listener;
            /**
             * Running total for a single writeTo call, since writeTo makes a new stream each time.
             */
            private long bytesWritten;

            public ProgressStream(final OutputStream out, final ProgressListener listener) {
                super(out);
                this.listener = listener;
                this.bytesWritten = 0;
            }

            @Override
            public void write(final byte[] buffer, final int offset, final int length)
                    throws IOException {
                out.write(buffer, offset, length);
                // Counted only after the underlying write returns, so a write that throws leaves
                // the total unchanged.
                bytesWritten += length;
                Logger.debug(TAG, "transferred [" + bytesWritten + "] len [" + length + "]");
                if (listener != null) {
                    listener.onBytesWritten(bytesWritten);
                }
            }

            @Override
            public void write(final int oneByte) throws IOException {
                out.write(oneByte);
                bytesWritten++;
                Logger.debug(TAG, "transferred [" + bytesWritten + "]");
                if (listener != null) {
                    listener.onBytesWritten(bytesWritten);
                }
            }
        }
    }

}

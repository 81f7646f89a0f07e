/*
 * Splits a file into segments of SEGMENT_SIZE bytes and uploads them as multipart POSTs on a
 * background AsyncTask, from a chosen segment index to the last. It reports progress and the
 * result to a SegmentUploadListener on the main thread. start builds a SegmentUploadTask, whose
 * uploadFile reads each segment through a RandomAccessFile, names it from the part name plus its
 * index, and hands it to pushSegment. cancel flags and cancels that task, and the loop stops at
 * its next check. pushSegment holds a static lock, so posts from all SegmentUploader instances go
 * one at a time.
 */
package com.mibetro.dashcam.command;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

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

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.util.Logger;

public class SegmentUploader {
    private static final String TAG = "w";
    /**
     * isContextDestroyed checks this before each listener call; a null context suppresses every
     * callback.
     */
    private Context context;
    private SegmentUploadListener listener;
    // 分段的大小
    private static final int SEGMENT_SIZE = 1048576;

    /**
     * onProgress receives the file length and the byte position reached so far. All calls come
     * from the task's main-thread hooks.
     */
    public interface SegmentUploadListener {
        void onProgress(long maxCurrent,long currentProgress);

        void onCancelled();//取消
        void onResult(boolean success);
    }

    /**
     * Only the most recently started task is held, so cancel reaches that one alone.
     */
    private SegmentUploadTask uploadTask;

    public SegmentUploader(Context context, SegmentUploadListener listener) {
        this.context = context;
        this.listener = listener;
    }
    //开始上传
    public void start(File file, String name, String remoteFolder,int startNum) {
        // Each call builds a new task because an AsyncTask runs only once. The task has its own
        // cancel flag, so an earlier cancel does not end the new task.
        uploadTask = new SegmentUploadTask(ApiUrls2.getSegmentUploadUrl(), file, name, remoteFolder,startNum);
        uploadTask.execute();
    }

    //取消上传
    public void cancel() {
        if (uploadTask != null) {
            uploadTask.cancelTask();
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isContextDestroyed() {
        // A null context counts as destroyed; a non-Activity context, or any context below API 17,
        // counts as alive.
        if (context == null) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context instanceof
                Activity) {
            return ((Activity) context).isDestroyed();
        }
        return false;
    }
    //上传的进度回调
    public interface ProgressListener {
        void onBytesStart(long total);
        void onBytesWritten(long num);
    }

    //上传分块
    public class ProgressEntity extends MultipartEntity {
        private final ProgressListener progressListener;

        public ProgressEntity(final ProgressListener listener) {
            super();
            this.progressListener = listener;
        }

        public ProgressEntity(final HttpMultipartMode mode,
                              final ProgressListener listener) {
            super(mode);
            this.progressListener = listener;
        }

        public ProgressEntity(final HttpMultipartMode mode, final String boundary, final Charset charset,
                              final ProgressListener listener) {
            super(mode, boundary, charset);
            this.progressListener = listener;
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            // Routes everything the entity writes, boundaries and headers included, through a
            // ProgressStream whose count starts at zero.
            super.writeTo(new ProgressStream(outstream, this.progressListener));
        }

        public class ProgressStream extends FilterOutputStream {
            private final ProgressListener listener;
            private long bytesWritten;

            public ProgressStream(final OutputStream out,
                                  final ProgressListener listener) {
                super(out);
                this.listener = listener;
                this.bytesWritten = 0;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                bytesWritten += len;
                Logger.log(TAG, "transferred [" + bytesWritten + "] len [" + len + "]");
                if (listener != null) {
                    listener.onBytesWritten(bytesWritten);
                }
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                bytesWritten++;
                Logger.log(TAG, "transferred [" + bytesWritten + "]");
                if (listener != null) {
                    listener.onBytesWritten(bytesWritten);
                }
            }
        }
    }

    //计算分块上传包的数量
    public static int segmentCount(long totalSize) {
        // Rounds up: 2,500,000 bytes hold 2 full segments of 1048576 plus 402,848 bytes, giving 3.
        // An empty file gives 0, so the upload loop does not run.
        int count = (int) (totalSize / SEGMENT_SIZE);
        if ((totalSize % SEGMENT_SIZE) != 0) {
            count = count + 1;
        }
        return count;
    }
    /**
     * Publishes (file length, position) pairs as progress. The result is true once every segment
     * from startSegment to the last was accepted.
     */
    public class SegmentUploadTask extends AsyncTask<String, Long, Boolean> {
        private String url;
        private File file;
        /**
         * Stored so onCancelled, on the main thread, can shut down the client that uploadFile
         * created.
         */
        private HttpClient httpClient;
        private long fileLength = 0;
        private String remoteFolder;
        private String partName;
        private int startSegment = 0;//从第几个包开始上传，默认从第一个包开始上传
        // Set by this task's cancel method and read by its background loop, hence volatile. Each
        // upload has its own task, so a cancel stays with the upload it was meant for.
        private volatile boolean cancelled;

        public SegmentUploadTask(String url, File file, String partname, String remoteFolder,int startSegment) {
            this.url = url;
            this.file = file;
            this.remoteFolder = remoteFolder;
            this.partName = partname;
            // A value of zero or below keeps the default 0, so the upload starts from the first
            // segment.
            if(startSegment > 0){
                this.startSegment = startSegment;
            }

        }

        public void cancelTask() {
            // The flag is set before cancel(true) so the loop and the notify methods see it.
            // AsyncTask then calls onCancelled rather than onPostExecute.
            cancelled = true;
            cancel(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return uploadFile(params);
        }


        protected Boolean uploadFile(String... params) {
            if (cancelled) {
                return false;
            }
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (file == null || !file.exists()) {
                return false;
            }

            // The segment count and the final segment's length both come from this single reading
            // of the length.
            fileLength = file.length();
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            HttpClient client = new DefaultHttpClient();
            httpClient = client;
            ((DefaultHttpClient) client).setHttpRequestRetryHandler(
                    new DefaultHttpRequestRetryHandler(0, false));
            // The library's own retries are set to zero just above, so the retry loop below is the
            // only retry. A socket read waiting longer than 20000 ms fails the attempt.
            client.getParams().setParameter(
                    "http.socket.timeout", 20000);
            //共包含多少块
            int segmentCount = segmentCount(fileLength);
            //每段开始位置
            long pos = (long) startSegment * SEGMENT_SIZE;
            // pos is cast to long before the multiply, so a start of 3000 segments gives
            // 3,145,728,000 instead of an overflowed int. If startSegment is at or past
            // segmentCount, the loop is skipped and the task reports full progress and returns
            // true.
            Logger.log(TAG, "PushTask segmentCount :" + segmentCount);
            //从startSegmet到totalSegmnet依次上传
            for (int i =startSegment;i < segmentCount; i++) {

                //通知进度   Start
                publishProgress(fileLength,pos);
                //通知进度   end
                int len = SEGMENT_SIZE;
                // Only the last segment can be short: in a 2,500,000-byte file, segment 2 starts
                // at 2,097,152, so len is 402,848.
                if ((fileLength - pos) < SEGMENT_SIZE) {
                    len = (int) (fileLength - pos);
                }

                byte[] buffer = new byte[len];
                // The name is the part name, or the file's own name when that is empty, followed
                // by the index padded to two digits. For example, part name clip over 3 segments
                // gives clip00, clip01 and clip02end, while index 12 adds 12 and index 100 or more
                // adds three digits.
                String fileName = partName;
                if (TextUtils.isEmpty(fileName)) {
                    fileName = file.getName();
                }

                if (i < 10) {
                    fileName = fileName + "0" + i;
                } else {
                    fileName = fileName + i;
                }

                // True only on the final pass, which marks the last segment's name.
                if (i >= segmentCount - 1) {
                    fileName = fileName + "end";
                }
                try {
                    randomAccessFile.seek(pos);
                    randomAccessFile.read(buffer, 0, len);
                    // A failing segment is posted at most three times: retry reaches 1, then 2,
                    // and a third failure ends the task. A cancel seen after any failed attempt
                    // ends it immediately.
                    int retry = 0;
                    //失败时最多重试两次，仍失败或已取消则结束上传
                    while (!pushSegment(client, url, buffer, fileName,
                                        remoteFolder)) {
                        if(cancelled || retry >= 2){
                            client.getConnectionManager().shutdown();
                            randomAccessFile.close();
                            return false;
                        }
                        retry ++;
                    }
                    // pos advances only after the server accepted the segment, so each progress
                    // report counts accepted bytes.
                    pos = pos + len;

                } catch (IOException e) {
                    e.printStackTrace();
                    client.getConnectionManager().shutdown();
                    try {
                        randomAccessFile.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                    return false;
                }

                // Checked between segments, so a cancel during a successful post stops the task
                // before the next segment is read.
                if (cancelled) {
                    client.getConnectionManager().shutdown();
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
            //通知进度   Start
            publishProgress(fileLength,fileLength);
            //通知进度   end

            client.getConnectionManager().shutdown();

            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //文件已经全部处理完成
            return true;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Long[] longs = {values[0], values[1]};
            notifyProgress(longs);
        }

        @Override
        protected void onPostExecute(Boolean o) {
            notifyResult(o);
        }

        protected void notifyResult(Boolean result) {
            // Suppressed after a cancel, when onCancelled reports instead.
            if (isContextDestroyed() || listener == null || cancelled) {
                return;
            }

            listener.onResult(result);
        }

        protected void notifyProgress(Long... progress) {
            if (isContextDestroyed() || listener == null || cancelled) {
                return;
            }
            listener.onProgress((long) progress[0],(long) progress[1]);
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after a cancel. It shuts down and clears the stored client,
            // then notifies the listener if the context is still alive.
            if (httpClient != null) {
                try {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isContextDestroyed() || listener == null) {
                return;
            }

            listener.onCancelled();
        }

    }

    /**
     * Sends the segment as the multipart part named file, carrying fileName. It returns true only
     * when the status line text contains 200, and false on any exception.
     */
    private boolean pushSegment(HttpClient httpClient, String url,
                                byte[] content, String fileName, String remoteFolder) {
        // The static lock serialises posts across all SegmentUploader instances, but not against
        // RangeUploader, which has its own lock.
        synchronized (LOCK) {
            HttpPost httpPost = new HttpPost(url);
            try {
                // Both callbacks are empty, so ProgressStream's byte counts appear only in the
                // log.
                org.apache.http.entity.mime.MultipartEntity multipartEntity = new ProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                        new SegmentUploader.ProgressListener() {

                            @Override
                            public void onBytesWritten(long num) {
                            }

                            @Override
                            public void onBytesStart(long arg0) {
                            }

                        }
                );

                multipartEntity.addPart("file", new ByteArrayBody(content, fileName));
                httpPost.setEntity(multipartEntity);
                StatusLine statusLine = httpClient.execute(
                        httpPost,
                        new BasicHttpContext()).getStatusLine();

                String response = statusLine.toString();
                Logger.log(TAG, "pushDataSegment " + fileName + ":" + response);
                // A line such as HTTP/1.1 200 OK passes this check.
                if (response != null && response.toLowerCase().contains("200")) {
                    return true;
                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The response body is never read, so the request is aborted in finally
                    // whatever the outcome, releasing its connection.
                    httpPost.abort();
                } catch (Exception e) {

                }
            }
            return false;
        }
    }

    private static final Object LOCK = new Object();
}

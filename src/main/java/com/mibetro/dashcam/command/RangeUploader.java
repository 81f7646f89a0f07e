/*
 * Uploads a file from a given byte offset as multipart POSTs, one block per POST, on a background
 * AsyncTask, and reports progress and the result to a RangeUploadListener on the main thread.
 * start builds a RangeUploadTask. Its uploadFile reads each block through a RandomAccessFile,
 * hands it to pushSegment, and advances the offset once the server answers with a status
 * containing 200. cancel sets that task's flag and cancels it, and the loop stops at its next
 * check. pushSegment holds a static lock, so posts from all RangeUploader instances go out one at
 * a time.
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

//从文件已上传的字节位置开始读取文件，再按块大小分块上传
public class RangeUploader {
    private static final String TAG = "x";
    /**
     * isContextDestroyed checks this before every listener call, so a null context silences all
     * callbacks, onCancelled included.
     */
    private Context context;
    private RangeUploadListener listener;

    /**
     * Callbacks come from the task's main-thread hooks. onProgress receives the file length and
     * the byte offset reached so far, and onResult is skipped after a cancel.
     */
    public interface RangeUploadListener {
        void onProgress(long maxCurrent,long currentProgress);

        void onCancelled();

        void onResult(boolean success);
    }


    private RangeUploadTask uploadTask;

    public RangeUploader(Context context, RangeUploadListener listener) {
        this.context = context;
        this.listener = listener;
    }
    //开始上传
    public void start(File file, String fileName,String name, Long pos,Long len) {
        // Each call builds a new task because an AsyncTask runs only once. The task has its own
        // cancel flag, so an earlier cancel does not end the new task.
        uploadTask = new RangeUploadTask(ApiUrls2.getRangeUploadUrl(), file,fileName, name, pos, len);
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
        // Only an Activity on API 17 or later can report that it was destroyed; any other non-null
        // context is treated as alive.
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
            // Every byte the multipart entity writes passes through a fresh ProgressStream,
            // including boundaries and part headers as well as content, so the count restarts on
            // each writeTo.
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

            /**
             * FilterOutputStream's own array write sends bytes one at a time through write(int).
             * Writing the slice straight to out keeps it to a single call, with one log line and
             * one callback per chunk.
             */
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
    private int segmentCount(long totalSize,long rangelen) {
        // Rounds up: 420 bytes in blocks of 100 give 4 whole blocks plus a partial one, so 5. A
        // rangelen of 0 throws ArithmeticException, so the block size must be positive.
        int count = (int) (totalSize / rangelen);
        if ((totalSize % rangelen) != 0) {
            count = count + 1;
        }
        return count;
    }
    /**
     * Progress is published as (file length, offset) pairs. The Boolean result is true only when
     * every block from the starting one to the last was accepted.
     */
    public class RangeUploadTask extends AsyncTask<String, Long, Boolean> {
        private String url;
        private File file;
        private HttpClient httpClient;
        private long fileLength = 0;//文件大小
        private String partName;
        private String fileName ;
        private Long offset = 0L;//分块上传文件的位移（即位置pos）
        private Long blockSize; //分块大小
        // Set by this task's cancel method and read by its background loop, hence volatile. Each
        // upload has its own task, so a cancel stays with the upload it was meant for.
        private volatile boolean cancelled;

        /**
         * @param url : 地址
         * @param file ：上传的文件
         * @param fileName ： 上传时使用的文件名，为空时使用文件本身的名字
         * @param pos ： 文件的位移
         * @param len ： 每块的大小
         */
        public RangeUploadTask(String url, File file,String fileName, String partname, Long pos, Long len) {
            this.url = url;
            this.file = file;
            this.partName = partname;
            this.fileName = fileName;
            // pos and len are unboxed in uploadFile, so neither may be null. len also sizes the
            // buffer of a full block, so it must fit in an int.
            this.offset = pos;
            this.blockSize = len;
        }

        public void cancelTask() {
            cancelled = true;
            // The flag is set first so that the loop and the notify methods see it. cancel(true)
            // may interrupt the background thread, and it makes AsyncTask call onCancelled instead
            // of onPostExecute.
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

            // The length is read once. The block count and the size of the last block come from
            // it, so bytes appended to the file later are not sent.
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
            // The handler above turns off the library's own retries, so the loop's retry counter
            // is the only retry. A read that waits longer than 20000 ms fails that attempt.
            client.getParams().setParameter(
                    "http.socket.timeout", 20000);
            //共包含多少块
            int segmentCount = segmentCount(fileLength,blockSize);
            //每一块的大小
            long len = blockSize;
            // This is the index of the block that holds offset: with blockSize 100 and offset 150
            // it is 1. If it already equals segmentCount, the loop is skipped and the task reports
            // full progress and returns true.
            int i = (int)(offset/blockSize);//已经上传到第几个块
            //这里从i（i对应第几个分块）到segmentCount依次上传
            for (int j = i; j < segmentCount; j++) {

                //通知进度   Start
                publishProgress(fileLength,offset);
                //通知进度   end

                if(j == i){
                    //第一块的起点可能不对齐
                    long blockstrip = (i + 1) * len;
                    // Trace with blockSize 100, offset 150 and a 420-byte file: the first block
                    // ends at 200, so len is 50. Later passes send 100, 100, and then 20 through
                    // the last-block branch, ending at 420.
                    if(blockstrip > fileLength){//如果块的结束位置大于fileLength ，那么大小从当前位置到文件末尾
                        // Here the starting block is also the file's last, so only the tail from
                        // offset to the end is sent.
                        len = fileLength - offset;
                    }
                    else  {
                        len = blockstrip - offset;//如果小于fileLength,那么大小就是第一块的结束位置减去当前位置
                    }
                }
                else if ((fileLength - offset) < blockSize) {
                    // After the first pass, offset sits on a block boundary, so only the final
                    // block can be shorter than blockSize.
                    len = fileLength - offset;//最后一块的长度从当前位置到文件末尾
                }
                else {
                    len = blockSize;
                }

                byte[] buffer = new byte[(int)len];
                // An empty fileName falls back to the file's own name. pushSegment uses this as
                // the file name of the multipart part.
                String name = TextUtils.isEmpty(fileName) ? file.getName() : fileName;

                try {
                    randomAccessFile.seek(offset);
                    randomAccessFile.read(buffer, 0, (int)len);
                    // pushSegment runs up to three times per block. After the first and second
                    // failures, retry becomes 1 and then 2, and a third failure with retry at 2
                    // ends the upload. A cancel seen after any failure ends it at once.
                    int retry = 0;
                    //失败时最多重试两次，仍失败或已取消则结束上传
                    while (!pushSegment(client, url, buffer, name ,
                            partName)) {
                        if(cancelled || retry >= 2){
                            client.getConnectionManager().shutdown();
                            randomAccessFile.close();
                            return false;
                        }
                        retry ++;
                    }
                    Logger.log("ApiResourcePush2", name + "  " + j + "---offfset :" + offset + " ---- blocklen : " + len +"  totolCount ： " + segmentCount +"  startcount "
                            +i+" --- fileLenght " + fileLength);
                    // offset moves only after the block was accepted. The next pass and the next
                    // progress report both read it.
                    offset = offset + len;

                } catch (IOException e) {
                    e.printStackTrace();
                    client.getConnectionManager().shutdown();
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }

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
            //通知进度：
            publishProgress(fileLength,fileLength);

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
            // A cancelled task reports nothing here; onCancelled is the callback for that case.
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
            // Called on the main thread instead of onPostExecute after a cancel. It shuts down the
            // client stored by uploadFile and clears the field, then calls onCancelled unless the
            // context is gone.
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
     * Posts one block as the multipart part named filename, using the fourth argument as its file
     * name. It returns true only when the status line text contains 200, as in HTTP/1.1 200 OK;
     * any exception gives false.
     */
    private boolean pushSegment(HttpClient httpClient, String url,
                                byte[] content, String partname,String fileName) {
        // The lock is static, so this method posts one block at a time across all RangeUploader
        // instances.
        synchronized (LOCK) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Expect","100-continue");
            try {
                org.apache.http.entity.mime.MultipartEntity multipartEntity = new ProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                        new ProgressListener() {

                            @Override
                            public void onBytesWritten(long num) {
                            }

                            @Override
                            public void onBytesStart(long arg0) {
                            }

                        }
                );

                multipartEntity.addPart("filename", new ByteArrayBody(content, partname));
                httpPost.setEntity(multipartEntity);
                StatusLine statusLine = httpClient.execute(
                        httpPost,
                        new BasicHttpContext()).getStatusLine();

                String response = statusLine.toString();
                Logger.log(TAG, "pushDataSegment " +partname + ":" + response);
                if (response != null && response.toLowerCase().contains("200")) {
                    return true;
                }
            } catch (ClientProtocolException e) {
                 } catch (IOException e) {
                     e.printStackTrace();
                 } finally {
                    try {
                        // Aborting in finally, after success and failure alike, releases the
                        // request's connection, since the response body is never read.
                        httpPost.abort();
                    } catch (Exception e) {

                    }
                }
            return false;
        }
    }

    private static final Object LOCK = new Object();
}

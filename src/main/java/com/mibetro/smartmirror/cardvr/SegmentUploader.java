/*
 * Uploads one file to the local dash-cam server as a chain of 1 MiB POSTs, sending segment n+1
 * only after segment n returns a zero status. startUpload computes the segment count and sends
 * segment 0. Each SegmentRequest reads its slice of the file when the body is built, reports its
 * length as progress, and hands the parsed reply to handleSegmentResult, which stores it and
 * either requests the next segment or ends with onComplete or onFailure. Stored results survive
 * cancel, so resume can continue from the first segment not yet accepted.
 */
package com.mibetro.smartmirror.cardvr;

import com.mibetro.smartmirror.api.ApiConstants;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.service.HttpApi;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.util.Logger;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mibetro.smartmirror.model.CardvrApiResult;
import com.mibetro.smartmirror.ui.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SegmentUploader {
    private static final String TAG = "e";
    /**
     * 1048576 bytes; the segment count, offsets and last-segment length are all derived from it.
     */
    static final int SEGMENT_SIZE = 1048576;//1M
    static final int TIMEOUT_MS = 240000;//4分钟
    /**
     * Accepted replies keyed by segment index. Segments succeed strictly in order, so size() is
     * also the index of the next segment to send.
     */
    private SparseArray<CardvrApiResult> segmentResults = new SparseArray<>();
    /**
     * Bytes reported per segment index; putting a value again under the same index replaces it
     * rather than adding to it.
     */
    private SparseArray<Long> segmentProgress = new SparseArray<>();
    private HttpApi requestQueue;
    private File file;
    private String fileName;
    private String checksum;
    private String message;
    private String userName;
    private UploadListener listener;
    private long fileLength;
    private int segmentCount;
    /**
     * Held only so cancel can abort the request currently in flight.
     */
    private SegmentRequest currentRequest;
    private boolean cancelled;

    public SegmentUploader(BaseActivity mContext, UploadListener listener) {
        requestQueue = ServiceProvider.getHttpApi(mContext);
        this.listener = listener;
    }

    public void startUploadFromDir(String uid, String storageDir, String localName, String fileName, String checksum, String message) {
        this.startUpload(uid, new File(storageDir, localName), fileName, checksum, message);
    }

    /**
     * Resets the cancel flag and records the file length once; later offsets use this value even
     * if the file changes on disk.
     */
    public void startUpload(String uid, File file, String fileName, String checksum, String message) {
        cancelled = false;
        userName = uid;
        this.file = file;
        this.fileLength = file.length();
        Logger.debug(TAG, "mFileLength:" + fileLength);
        this.fileName = fileName;
        this.checksum = checksum;
        this.message = message;
        // Ceiling division: a 2.5 MiB file (2621440 bytes) gives 2 + 1 = 3 segments, and exactly 2
        // MiB gives 2. An empty file gives 0, yet segment 0 is still sent with zero length, and
        // its success completes the upload.
        if (this.fileLength % (long) SEGMENT_SIZE > 0L) {
            this.segmentCount = (int) (this.fileLength / (long) SEGMENT_SIZE) + 1;
        } else {
            this.segmentCount = (int) (this.fileLength / (long) SEGMENT_SIZE);
        }

        listener.onStart(this.fileLength);
        this.requestSegment(0);
    }

    /**
     * Cancels the in-flight segment request and reports onCancel at once. The flag keeps any later
     * result from sending the next segment.
     */
    public void cancel() {
        cancelled = true;
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }

    /**
     * Needs a non-null listener, because the previous one is dropped after any terminal callback.
     * Sends the segment at index segmentResults.size(), or reports completion at once if every
     * segment is already stored.
     */
    public void resume(SegmentUploader.UploadListener listener) {
        cancelled = false;
        this.listener = listener;
        this.listener.onStart(this.fileLength);
        if (this.segmentResults.size() < this.segmentCount) {
            this.requestSegment(this.segmentResults.size());
        } else {
            this.listener.onComplete();
        }

    }

    /**
     * A new request is built for each segment. A transport or parse error reaches
     * handleSegmentResult with a null result, which isSuccess treats as a failure.
     */
    public void requestSegment(final int index) {
        String url = ApiConstants.getLocalServerUrl() + "/update/file?userName=" + userName;

        currentRequest = new SegmentRequest(url, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, error);
                handleSegmentResult(index, null);
            }
        });
        currentRequest.configure(index, segmentCount, fileName, checksum, message);
        this.requestQueue.addRequest(currentRequest);
    }

    public interface UploadListener {
        void onStart(long size);

        void onProgress(long progress);

        void onComplete();

        void onCancel();

        void onFailure();
    }

    /**
     * Reports the running total across segments: after segments 0 and 1 each report 1048576, the
     * listener receives 2097152.
     */
    public void notifyProgress(int index, Long progress) {
        Logger.debug(TAG, "onProgress ::" + (index + 1) + " " + progress);
        this.segmentProgress.put(index, progress);
        long total = 0L;

        int i = 0;
        for (int size = this.segmentProgress.size(); i < size; ++i) {
            total += this.segmentProgress.valueAt(i);
        }

        this.listener.onProgress(total);
    }

    /**
     * Checks the cancel flag before the result, so a reply that arrives after cancel never starts
     * another segment.
     */
    public void handleSegmentResult(int index, CardvrApiResult result) {
        Logger.debug(TAG, "onSegmentComplete ::" + (index + 1) + " " + JSON.toJSONString(result));
        if (cancelled) {
            listener.onCancel();
            listener = null;
            return;
        }
        if (isSuccess(result)) {
            segmentResults.put(index, result);
            // Uses >= so an empty file (segmentCount 0) also completes after its single request.
            if (segmentResults.size() >= segmentCount) {
                listener.onComplete();
                listener = null;
            } else {
                requestSegment(index + 1);
            }
        } else {
            listener.onFailure();
            listener = null;
        }
    }

    public boolean isSuccess(CardvrApiResult result) {
        // getCode is compared to null before being unboxed, so a reply without a code fails
        // instead of throwing.
        return result != null && result.getStatus() != null && result.getStatus().getCode() != null
                && result.getStatus().getCode() == 0;
    }

    /**
     * Inner class: it reads the outer segmentCount, fileLength and file, so configure must run
     * after startUpload has set them.
     */
    public class SegmentRequest extends Request<CardvrApiResult> {
        private int segmentIndex;
        private int totalSegments;
        private String fileName;
        private String checksum;
        private String message;
        private long offset;
        private long segmentLength;

        public SegmentRequest(String url, Response.ErrorListener listener) {
            super(Request.Method.POST, url, listener);
        }

        public void configure(int index, int totalSegments, String fileName, String checksum, String message) {
            this.totalSegments = totalSegments;
            this.fileName = fileName;
            this.checksum = checksum;
            this.segmentIndex = index;
            // Multiplies as long so that offsets beyond 2 GiB (index 2048 and up) do not overflow
            // int.
            this.offset = (long) SEGMENT_SIZE * index;

            if (index < segmentCount - 1) {
                this.segmentLength = SEGMENT_SIZE;
            } else {
                // the message header is only sent with the last segment
                this.message = message;
                // The last segment takes whatever remains: for 2621440 bytes, index 2 has offset
                // 2097152 and length 524288.
                this.segmentLength = fileLength - offset;
            }
            // Each segment gets a 400 s initial timeout and 2 retries.
            this.setRetryPolicy(new DefaultRetryPolicy(400000, 2, 1F));
            Logger.debug(TAG, (this.segmentIndex + 1) + " length:" + this.segmentLength);
        }

        protected void deliverResponse(CardvrApiResult response) {
            this.onResponse(response);
        }

        /**
         * Progress is recorded before the result is checked, so a segment counts toward progress
         * even when its status is not success.
         */
        protected void onResponse(CardvrApiResult response) {
            SegmentUploader.this.notifyProgress(this.segmentIndex, this.segmentLength);
            SegmentUploader.this.handleSegmentResult(this.segmentIndex, response);
        }

        protected Response<CardvrApiResult> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body with the charset from the response headers. An unsupported
                // charset becomes a ParseError, which goes to the error listener and so counts as
                // a failed segment.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(JSON.parseObject(json, CardvrApiResult.class),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap headers = new HashMap();
            headers.put("content-type", "application/octet-stream");
            headers.put("total", this.totalSegments + "");
            // The segment number sent to the server is 1-based, while segmentIndex is 0-based.
            headers.put("current", this.segmentIndex + 1 + "");
            headers.put("filename", this.fileName);
            headers.put("checksum", this.checksum);
            if (!TextUtils.isEmpty(this.message)) {
                try {
                    // The message is URL-encoded as UTF-8 so that non-ASCII text fits in a header
                    // value.
                    headers.put("message", URLEncoder.encode(this.message, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            return headers;
        }

        public String getBodyContentType() {
            return "application/octet-stream";
        }

        /**
         * Reads exactly segmentLength bytes from the offset. If the file is now shorter, readFully
         * throws EOFException, which is rethrown as IllegalStateException.
         */
        public byte[] getBody() {
            RandomAccessFile raf = null;
            byte[] body = new byte[(int) this.segmentLength];
            try {
                raf = new RandomAccessFile(SegmentUploader.this.file, "r");
                raf.seek(this.offset);
                raf.readFully(body);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return body;
        }
    }
}

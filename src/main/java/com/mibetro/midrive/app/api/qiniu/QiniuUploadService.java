/*
 * Bound service whose binder runs each invoke on a new background thread, which builds a multipart
 * body by hand and streams it through HttpURLConnection. The service keeps a single Uploader, so
 * every client shares its listener and its cancel flag. setListener must run before invoke,
 * because upload reports every outcome through that listener. onDestroy sets the shared flag,
 * which stops any running copy loop and turns later failures into onFailure.
 */
package com.mibetro.midrive.app.api.qiniu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import com.mibetro.midrive.base.service.callback.EventListener;
import com.mibetro.midrive.base.service.callback.WebBridge;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The upload service bound by the action com.mibetro.midrive.action.qiniuuploadservice. Its binder
 * is a WebBridge: invoke(file, fileName, uploadToken) sends the file as a multipart form (token,
 * key, file) to the upload host that the token names and reports through the listener, each event
 * keyed by fileName: onNumber the fraction sent, onJson the host's answer, onMessage an error and
 * onFailure a cancel (the service was unbound before the upload ended).
 * The token is accessKey:signature:policy, the policy being URL-safe Base64 JSON whose uploadHost
 * is the address to post to.
 */
public class QiniuUploadService extends Service {
    private static final String TAG = "QiniuUploadService";

    private final Uploader uploader = new Uploader();

    @Override
    public IBinder onBind(Intent intent) {
        return uploader;
    }

    @Override
    public void onDestroy() {
        uploader.cancelled = true;
        super.onDestroy();
    }

    class Uploader extends Binder implements WebBridge {
        private EventListener listener;
        /**
         * volatile because onDestroy writes it on the main thread while upload threads read it
         * inside their loops.
         */
        private volatile boolean cancelled;

        @Override
        public void onInit() {
        }

        @Override
        public void setListener(EventListener listener) {
            this.listener = listener;
        }

        @Override
        public void invoke(final String file, final String fileName, final String uploadToken) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(file, fileName, uploadToken);
                }
            }, TAG).start();
        }

        private void upload(String path, String fileName, String token) {
            HttpURLConnection connection = null;
            try {
                // The policy is the text after the last ':' in the token. For "ak:sig:policy",
                // only the third part is decoded, using the URL-safe Base64 alphabet.
                String policy = new String(Base64.decode(token.substring(token.lastIndexOf(':') + 1), Base64.URL_SAFE), "UTF-8");
                String boundary = UUID.randomUUID().toString();
                // head holds the token and key fields plus the headers of the file part, ending
                // just before the file bytes; tail closes the last part and the whole body.
                byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + fileName
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                File file = new File(path);
                // The exact length must be known before sending, as fixed-length streaming
                // requires. For example, a 300-byte head, a 1,000,000-byte file and a 40-byte tail
                // give 1,000,340.
                long total = head.length + file.length() + tail.length;

                connection = (HttpURLConnection) new URL(new JSONObject(policy).getString("uploadHost")).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Fixed length lets the connection stream the file without buffering it all in
                // memory; writing more or fewer than total bytes makes the request fail.
                connection.setFixedLengthStreamingMode(total);
                OutputStream out = connection.getOutputStream();
                out.write(head);
                long sent = head.length;
                byte[] buffer = new byte[64 * 1024];
                InputStream in = new FileInputStream(file);
                try {
                    // Progress counts the head as already sent. In the example above, after one
                    // 65,536-byte chunk the fraction is (300+65,536)/1,000,340 ≈ 0.0658. The last
                    // report stays just below 1 because the tail is not counted.
                    for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        listener.onNumber(fileName, sent / (double) total);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the copy leaves the body short, so the connection is dropped
                // before the tail is written and the client hears onFailure instead of an answer.
                if (cancelled) {
                    connection.disconnect();
                    listener.onFailure(fileName);
                    return;
                }
                out.write(tail);
                out.close();

                int code = connection.getResponseCode();
                // A non-200 answer is read from the error stream, which can be null; the loop then
                // reads nothing and the body stays empty.
                InputStream answer = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int n; answer != null && (n = answer.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_OK) {
                    listener.onJson(fileName, new JSONObject(body.toString("UTF-8")));
                } else {
                    Logger.debug(TAG, "upload of " + fileName + " refused: " + code + " " + body.toString("UTF-8"));
                    listener.onMessage(fileName);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "upload of " + fileName + " failed: " + e);
                if (connection != null) {
                    connection.disconnect();
                }
                // An exception after onDestroy has set the flag is reported as a cancel; any other
                // failure, such as a bad token or a network error, is reported as onMessage.
                if (cancelled) {
                    listener.onFailure(fileName);
                } else {
                    listener.onMessage(fileName);
                }
            }
        }
    }
}

/*
 * Downloads URLs into one folder on a fixed thread pool and reports each step to a
 * DownloadListener through a handler on the main looper. download queues a task that names the
 * file with DownloadOptions, then calls fetch. fetch streams the body into a ".tmp" sibling,
 * optionally checks its MD5, renames the file into place and returns the final callback as a
 * Runnable; any exception becomes onError. cancel marks a URL in a shared set that the read loop
 * checks between chunks.
 */
package com.mibetro.midrive.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.download.options.DownloadOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP into one folder, on a pool of threadCount threads. A download is
 * written to "name.tmp" and renamed once complete and, when an MD5 is given, checked.
 */
public class FileDownloader {
    private final File directory;
    private final DownloadOptions options;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * cancel writes this set from the caller's thread and worker threads read it, hence the
     * synchronized wrapper.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private FileDownloader(DownloaderBuilder builder) {
        directory = builder.directory;
        options = builder.options != null ? builder.options : new DownloadOptions();
        // Math.max keeps a thread count of zero or below from failing the pool; such a count gives
        // one task at a time.
        executor = Executors.newFixedThreadPool(Math.max(1, builder.threadCount));
    }

    /**
     * With resume, a partial file left by an earlier attempt is continued rather than restarted.
     */
    public void download(final String url, final String md5, final DownloadListener listener, final boolean resume) {
        // Clears a cancel mark left for this URL, so an earlier cancel does not stop the new
        // download.
        cancelled.remove(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                // isDirectory is tested first because mkdirs also returns false for a folder that
                // already exists; reaching mkdirs and getting false means the folder could not be
                // made.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStorageUnavailable();
                        }
                    });
                    return;
                }
                final File file = new File(directory, options.toFileName(url));
                File tmp = new File(directory, file.getName() + ".tmp");
                Runnable outcome;
                try {
                    outcome = fetch(url, md5, file, tmp, resume, listener);
                } catch (Exception e) {
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    };
                }
                // Every callback goes through the same main-thread handler, so onStart, the
                // progress updates and the outcome arrive in posting order.
                post(outcome);
            }
        });
    }

    private Runnable fetch(String url, String md5, final File file, File tmp, boolean resume,
                           final DownloadListener listener) throws Exception {
        // The resolved file must sit directly in the download folder; a name such as ".." that
        // resolves elsewhere is rejected as an error.
        if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new Exception("invalid file name");
        }
        // Resume continues from the temporary file's length: with 1,000 bytes already written, the
        // request carries the header "bytes=1000-".
        long done = resume && tmp.exists() ? tmp.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (done > 0) {
            connection.setRequestProperty("Range", "bytes=" + done + "-");
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new Exception("HTTP " + status);
        }
        // A 200 answer means the whole file is coming despite any Range, so counting restarts and
        // the output stream below overwrites instead of appending.
        if (status == HttpURLConnection.HTTP_OK) {
            done = 0;
        }
        // Content-Length covers only the bytes still to come, so the total adds what is already on
        // disk: 1,000 kept plus a 206 body of 500 gives 1,500.
        final long total = done + connection.getContentLength();
        byte[] buffer = new byte[8192];
        long lastReport = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(tmp, done > 0)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                // remove both tests and consumes the mark, and the partial temporary file stays so
                // a later download with resume continues it.
                if (cancelled.remove(url)) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled();
                        }
                    };
                }
                out.write(buffer, 0, read);
                done += read;
                // lastReport starts at 0, so the first chunk always reports. After that, progress
                // posts at most about every 200 ms, plus once when the last expected byte arrives.
                if (System.currentTimeMillis() - lastReport > 200 || done == total) {
                    lastReport = System.currentTimeMillis();
                    final long now = done;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(total, now);
                        }
                    });
                }
            }
        } finally {
            connection.disconnect();
        }
        if (!TextUtils.isEmpty(md5)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onChecking();
                }
            });
            if (!md5.equalsIgnoreCase(CommonUtils.getFileMd5(tmp))) {
                // The temporary file is deleted on a mismatch so that a later resumed attempt does
                // not append to bad data.
                tmp.delete();
                throw new Exception("md5 mismatch");
            }
        }
        if (file.exists()) {
            file.delete();
        }
        if (!tmp.renameTo(file)) {
            throw new Exception("rename failed");
        }
        return new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(file);
            }
        };
    }

    /**
     * Stops the download of url; with resume, its partial file is continued by the next download.
     */
    public void cancel(String url) {
        cancelled.add(url);
    }

    /**
     * The folder of that name on the shared storage, where downloads are kept for the user.
     */
    public static File resolveDirectory(Context context, String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static class DownloaderBuilder {
        private File directory;
        private int threadCount = 1;
        private DownloadOptions options;

        public DownloaderBuilder(Context context) {
            // Without setDirectory, downloads go to the app's cache folder.
            directory = context.getCacheDir();
        }

        public DownloaderBuilder setDirectory(File directory) {
            this.directory = directory;
            return this;
        }

        public DownloaderBuilder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public DownloaderBuilder setOptions(DownloadOptions options) {
            this.options = options;
            return this;
        }

        public FileDownloader build() {
            return new FileDownloader(this);
        }
    }
}

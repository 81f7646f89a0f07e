package com.mibetro.midrive.download;

import java.io.File;

/**
 * Progress and outcome of one FileDownloader download, called on the main thread.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(long total, long downloadedBytes);

    void onCancelled();

    void onSuccess(File file);

    void onError();

    void onStorageUnavailable();

    /**
     * The file is complete and its MD5 is being checked.
     */
    void onChecking();
}

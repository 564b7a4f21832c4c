package com.drabedex.android.ibaby.download;

/**
 * Reports the state of one download. Called on the download's own thread.
 */
public interface DownloadListener {

    void onStart();

    void onConnecting();

    void onConnected(long totalSize, boolean isRangeRequestSupported);

    void onProgress(long downloadSoFar, long totalSize, int progress);

    void onCompleted();

    void onFailed(DownloadException e);

    void onDownloadPaused();

    void onDownloadCanceled();
}

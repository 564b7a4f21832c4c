package com.drabedex.android.ibaby.download;

/**
 * Why a download failed: an HTTP error or an I/O failure.
 */
public class DownloadException extends Exception {

    public DownloadException(Throwable cause) {
        super(cause);
    }
}

/*
 * Wraps the IOException that ended a download, for onFailed.
 */
package com.drabedex.android.ibaby.download;

public class DownloadException extends Exception {

    public DownloadException(Throwable cause) {
        super(cause);
    }
}

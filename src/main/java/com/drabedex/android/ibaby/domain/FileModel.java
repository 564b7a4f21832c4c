/*
 * Describes one download for display. Its name and URL are fixed, while status, percent progress
 * and the size text change as the transfer goes on. It is Serializable so that it can travel as an
 * intent extra.
 */
package com.drabedex.android.ibaby.domain;

import java.io.Serializable;

/**
 * A download as the app shows it; travels in intents as "extra_app_info". Status: 1 connecting,
 * 3 downloading, 4 paused, 5 failed, 6 completed.
 */
public class FileModel implements Serializable {

    private String name;
    private String url;
    private int status;
    private int progress;
    /**
     * In the tests this holds SizeFormatter text, such as "0.2M/0.4M".
     */
    private String downloadPerSize;

    public FileModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDownloadPerSize() {
        return downloadPerSize;
    }

    public void setDownloadPerSize(String downloadPerSize) {
        this.downloadPerSize = downloadPerSize;
    }
}

/*
 * Holds one download's file name, source URI and target folder; other packages build it through
 * RequestBuilder.
 */
package com.drabedex.android.ibaby.download;

import java.io.File;

public class DownloadRequest {

    final String name;
    final String uri;
    final File folder;

    DownloadRequest(String name, String uri, File folder) {
        this.name = name;
        this.uri = uri;
        this.folder = folder;
    }
}

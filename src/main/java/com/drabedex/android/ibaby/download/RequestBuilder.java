/*
 * Collects name, URI and folder through chained setters and turns them into a DownloadRequest.
 * build checks nothing, so any field left unset stays null.
 */
package com.drabedex.android.ibaby.download;

import java.io.File;

public class RequestBuilder {

    private String name;
    private String uri;
    private File folder;

    public RequestBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public RequestBuilder setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public RequestBuilder setFolder(File folder) {
        this.folder = folder;
        return this;
    }

    public DownloadRequest build() {
        return new DownloadRequest(name, uri, folder);
    }
}

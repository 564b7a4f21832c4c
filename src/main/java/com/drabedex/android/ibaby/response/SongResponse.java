package com.drabedex.android.ibaby.response;

import com.drabedex.android.ibaby.domain.AgeEntity;
import com.drabedex.android.ibaby.domain.ClientVersion;

import java.util.List;

/**
 * The song API's answer; the field names are its JSON keys.
 */
public class SongResponse {

    private ClientVersion app;
    private List<AgeEntity> contents;

    public ClientVersion getApp() {
        return app;
    }

    public List<AgeEntity> getContents() {
        return contents;
    }
}

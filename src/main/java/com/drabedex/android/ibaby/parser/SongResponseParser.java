/*
 * Turns the song API's JSON text into a SongResponse with Gson, matching JSON keys to field names.
 */
package com.drabedex.android.ibaby.parser;

import com.drabedex.android.ibaby.response.SongResponse;
import com.google.gson.Gson;

public class SongResponseParser {

    public SongResponse parse(String json) {
        return new Gson().fromJson(json, SongResponse.class);
    }
}

package com.drabedex.android.ibaby.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabedex.android.ibaby.domain.AgeEntity;
import com.drabedex.android.ibaby.domain.ClientVersion;
import com.drabedex.android.ibaby.domain.SongEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The song catalogue: the API's version, the categories and the songs.
 */
public class SongDatabase extends SQLiteOpenHelper {

    public SongDatabase(Context context) {
        super(context, "songs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE version (pc_version TEXT)");
        db.execSQL("CREATE TABLE category (catid INTEGER, catname TEXT, ads TEXT, states INTEGER)");
        db.execSQL("CREATE TABLE song (name TEXT, url TEXT, states INTEGER, cat_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static List<ClientVersion> getVersions(Context context) {
        List<ClientVersion> versions = new ArrayList<>();
        try (SongDatabase helper = new SongDatabase(context);
             Cursor cursor = helper.getReadableDatabase().query("version", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ClientVersion version = new ClientVersion();
                version.setPc_version(cursor.getString(0));
                versions.add(version);
            }
        }
        return versions;
    }

    public static void clearVersion(Context context) {
        clear(context, "version");
    }

    public static void clearCategories(Context context) {
        clear(context, "category");
    }

    public static void clearSongs(Context context) {
        clear(context, "song");
    }

    public static void saveVersion(Context context, ClientVersion version) {
        ContentValues values = new ContentValues();
        values.put("pc_version", version.getPc_version());
        List<ContentValues> rows = new ArrayList<>();
        rows.add(values);
        insert(context, "version", rows);
    }

    public static void saveCategories(Context context, List<AgeEntity> categories) {
        List<ContentValues> rows = new ArrayList<>();
        for (AgeEntity category : categories) {
            ContentValues values = new ContentValues();
            values.put("catid", category.getCatid());
            values.put("catname", category.getCatname());
            values.put("ads", category.getAds());
            values.put("states", category.getStates());
            rows.add(values);
        }
        insert(context, "category", rows);
    }

    public static void saveSongs(Context context, List<SongEntity> songs) {
        List<ContentValues> rows = new ArrayList<>();
        for (SongEntity song : songs) {
            ContentValues values = new ContentValues();
            values.put("name", song.getName());
            values.put("url", song.getUrl());
            values.put("states", song.getStates());
            values.put("cat_name", song.getCatName());
            rows.add(values);
        }
        insert(context, "song", rows);
    }

    private static void clear(Context context, String table) {
        try (SongDatabase helper = new SongDatabase(context)) {
            helper.getWritableDatabase().delete(table, null, null);
        }
    }

    private static void insert(Context context, String table, List<ContentValues> rows) {
        try (SongDatabase helper = new SongDatabase(context)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues values : rows) {
                    db.insert(table, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}

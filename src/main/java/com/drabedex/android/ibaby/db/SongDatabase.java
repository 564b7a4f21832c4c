/*
 * Stores the song catalogue in the SQLite file songs.db, with one table each for the API version,
 * the categories and the songs. Each static method opens its own helper and closes it when done,
 * so callers need only a Context. Every write goes through write, which runs one statement per row
 * inside a single transaction, so a batch lands whole or not at all. The tables have no keys or
 * constraints, so saving the same rows twice stores them twice; only the clear methods remove
 * rows.
 */
package com.drabedex.android.ibaby.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabedex.android.ibaby.domain.AgeEntity;
import com.drabedex.android.ibaby.domain.ClientVersion;
import com.drabedex.android.ibaby.domain.SongEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The song catalogue: the API's version, the categories and the songs.
 */
public class SongDatabase extends SQLiteOpenHelper {

    public SongDatabase(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising this number leaves the existing
        // tables as they are.
        super(context, "songs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE version (pc_version TEXT)");
        // Column order matters here, because saveCategories and saveSongs insert by position
        // without naming columns.
        db.execSQL("CREATE TABLE category (catid INTEGER, catname TEXT, ads TEXT, states INTEGER)");
        db.execSQL("CREATE TABLE song (name TEXT, url TEXT, states INTEGER, cat_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads every row of version; an empty table gives an empty list, not null.
     */
    public static List<ClientVersion> getVersions(Context context) {
        List<ClientVersion> versions = new ArrayList<>();
        try (SongDatabase helper = new SongDatabase(context);
             Cursor cursor = helper.getReadableDatabase().query("version", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ClientVersion version = new ClientVersion();
                // Column 0 is pc_version, the table's only column.
                version.setPc_version(cursor.getString(0));
                versions.add(version);
            }
        }
        return versions;
    }

    public static void clearVersion(Context context) {
        // A single empty argument array makes write run the DELETE exactly once.
        write(context, "DELETE FROM version", Collections.singletonList(new Object[0]));
    }

    public static void clearCategories(Context context) {
        write(context, "DELETE FROM category", Collections.singletonList(new Object[0]));
    }

    public static void clearSongs(Context context) {
        write(context, "DELETE FROM song", Collections.singletonList(new Object[0]));
    }

    public static void saveVersion(Context context, ClientVersion version) {
        write(context, "INSERT INTO version VALUES (?)", Collections.singletonList(new Object[] {version.getPc_version()}));
    }

    /**
     * An empty list opens and commits an empty transaction; a null list throws before anything is
     * written.
     */
    public static void saveCategories(Context context, List<AgeEntity> categories) {
        List<Object[]> rows = new ArrayList<>();
        for (AgeEntity category : categories) {
            rows.add(new Object[] {category.getCatid(), category.getCatname(), category.getAds(), category.getStates()});
        }
        write(context, "INSERT INTO category VALUES (?, ?, ?, ?)", rows);
    }

    public static void saveSongs(Context context, List<SongEntity> songs) {
        List<Object[]> rows = new ArrayList<>();
        for (SongEntity song : songs) {
            // Values are bound in the song table's column order: name, url, states, cat_name.
            rows.add(new Object[] {song.getName(), song.getUrl(), song.getStates(), song.getCatName()});
        }
        write(context, "INSERT INTO song VALUES (?, ?, ?, ?)", rows);
    }

    private static void write(Context context, String sql, List<Object[]> rows) {
        try (SongDatabase helper = new SongDatabase(context)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Object[] values : rows) {
                    // An exception on any row skips setTransactionSuccessful, so endTransaction
                    // rolls back every row of the batch.
                    db.execSQL(sql, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}

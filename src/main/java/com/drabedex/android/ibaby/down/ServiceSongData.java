/*
 * Refreshes the local song catalogue from the API as a started service. Each start command spawns
 * a SongDataFetcher thread, which calls handleResponse on that background thread. A matching
 * pc_version only rewrites the stored version row, while a different or absent one makes
 * saveSongData replace all categories and songs. Outcomes go to the handler as message codes 1 to
 * 3, and SongDataHandler records a code under "main_data" and stops the service. The isLoading
 * flag is shared with the fetcher to keep fetches from overlapping.
 */
package com.drabedex.android.ibaby.down;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.common.PreferenceStore;
import com.drabedex.android.ibaby.db.SongDatabase;
import com.drabedex.android.ibaby.domain.AgeEntity;
import com.drabedex.android.ibaby.domain.ClientVersion;
import com.drabedex.android.ibaby.domain.SongEntity;
import com.drabedex.android.ibaby.internal.util.DebugLog;
import com.drabedex.android.ibaby.response.SongResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceSongData extends Service {

    /**
     * Created during construction on the main thread, so its messages are handled there even
     * though the fetcher sends them from its own thread.
     */
    Handler handler = new SongDataHandler(this);
    /**
     * The fetcher's compareAndSet lets a fetch proceed only while this is false; the fetcher sets
     * it and never clears it.
     */
    final AtomicBoolean isLoading = new AtomicBoolean();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start command starts a new thread; isLoading decides whether it does any work.
        loadSongData();
        return super.onStartCommand(intent, flags, startId);
    }

    public void loadSongData() {
        SongDataFetcher fetcher = new SongDataFetcher(this);
        fetcher.start();
    }

    /**
     * Stores the outcome code chosen by SongDataHandler under the "main_data" key.
     */
    void saveDataVersion(int version) {
        DebugLog.log("==========api更新====" + version);
        AppUtils.putInt(this, version, "main_data");
    }

    /**
     * 保存 api返回的音频数据
     */
    void handleResponse(SongResponse response) {
        // Runs on the fetcher thread, so any exception thrown here or in saveSongData is caught
        // there and reported as message 1. Only the first stored version is compared: stored "1.2"
        // with new "1.2" gives message 2, while new "1.3" triggers a full save.
        ClientVersion newClient = response.getApp();
        List<AgeEntity> newdata = response.getContents();
        List<ClientVersion> localVersion = SongDatabase.getVersions(this);
        if (localVersion.size() > 0) {
            System.out.println(localVersion.get(0).getPc_version() + "======版本======" + newClient.getPc_version());
            if (localVersion.get(0).getPc_version().equals(newClient.getPc_version())) {// 比较版本号
                // Even when versions match, the version row is replaced with the new client object
                // so its other fields are refreshed.
                SongDatabase.clearVersion(this);
                SongDatabase.saveVersion(this, newClient);
                handler.sendEmptyMessage(2);
            } else {
                saveSongData(newClient, newdata);
            }
        } else {
            saveSongData(newClient, newdata);
        }
    }

    /**
     * 保存音频数据
     */
    void saveSongData(ClientVersion newClient, List<AgeEntity> newdata) {
        // Existing categories and songs are cleared before the new lists are saved; the version is
        // written last, so a failure part way leaves the old version stored.
        long start = System.currentTimeMillis();

        int ageSize = newdata.size();
        List<AgeEntity> categories = new ArrayList<>(ageSize);
        List<SongEntity> songs = new ArrayList<>();
        SongDatabase.clearCategories(this);
        SongDatabase.clearSongs(this);
        for (int i = 0; i < ageSize; i++) {
            AgeEntity ageItem = newdata.get(i);
            List<SongEntity> songItems = ageItem.getCat_contents();
            String catName = "";
            int catid = ageItem.getCatid();
            int songItemsSize = songItems.size();
            // The ads of category 816 are stored under "banner" whether or not it has songs.
            if (catid == 816) {
                DebugLog.log("===WelcomeActivity===banner===" + ageItem.getAds());
                PreferenceStore.getInstance(this).put("banner", ageItem.getAds());
            }
            // Only categories with at least one entry are kept; the same catid rules set the state
            // of a category and of each of its songs.
            if (songItemsSize > 0) {
                if (catid == 818 || catid == 819) {
                    ageItem.setStates(2);
                } else if (catid == 820) {
                    ageItem.setStates(3);
                } else {
                    ageItem.setStates(0);
                }
                categories.add(ageItem);// 音频分类
                // catName stays empty for categories with no entries, but such categories add no
                // songs.
                catName = ageItem.getCatname();
            }
            for (SongEntity songitem : songItems) {// 歌曲
                // Null entries are skipped but still count toward songItemsSize above.
                if (songitem != null) {
                    if (catid == 818 || catid == 819) {
                        songitem.setStates(2);
                    } else if (catid == 820) {
                        songitem.setStates(3);
                    } else {
                        songitem.setStates(0);
                    }
                    songitem.setCatName(catName);
                    songs.add(songitem);
                }
            }
        }

        System.out.println("===========****21*");
        SongDatabase.saveCategories(this, categories);
        SongDatabase.saveSongs(this, songs);
        System.out.println("===========****22*");
        SongDatabase.clearVersion(this);
        SongDatabase.saveVersion(this, newClient);
        handler.sendEmptyMessage(3);
        long end = System.currentTimeMillis();
        System.out.println("===========****2*项目复制，用时" + (end - start) + "ms*****");
    }
}

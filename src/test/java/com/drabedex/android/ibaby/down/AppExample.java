/*
 * Runs the app's sync and download flow end to end under Robolectric and prints what it sees,
 * asserting nothing. After host.sync it prints the main_data setting and the category and song row
 * counts. It then starts one download for each URL in the media property and prints every download
 * broadcast until the status reaches 5 (failed) or 6 (completed). After each download it prints
 * the expected .mp4 file and its size, or "none".
 */
package com.drabedex.android.ibaby.down;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.domain.FileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, against the song API stand-in. Only on request:
 * mvn -B test -Dtest=AppExample -Dmedia=URL[,URL...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /**
     * Set by the receiver and read by the await condition; it is reset to 0 before each download,
     * so the last download's final status can't end the next wait at once.
     */
    private int status;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.sync();
        System.out.println("main_data " + AppUtils.getInt(app, "main_data") + ", categories "
                + Host.count("category", null) + ", songs " + Host.count("song", null));

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FileModel model = (FileModel) intent.getSerializableExtra("extra_app_info");
                status = model.getStatus();
                System.out.println("position " + intent.getIntExtra("extra_position", 0) + ", status " + status
                        + ", progress " + model.getProgress() + ", " + model.getDownloadPerSize());
            }
        }, new IntentFilter("com.drabedex.android.ibaby:action_download_broad_cast"));
        String[] urls = System.getProperty("media", "").split(",");
        // An empty property splits into one empty string, so no download runs; the loop also stops
        // at the first empty entry, so "a,,b" downloads only a.
        for (int position = 0; position < urls.length && !urls[position].isEmpty(); position++) {
            String url = urls[position];
            status = 0;
            // The position sent with the download is the URL's index in the list.
            DownloadService.actionDownload(app, position, url, new FileModel(AppUtils.formatUrlName(url), url));
            host.await(() -> status == 5 || status == 6);
            File file = new File(DownloadService.downloadDir, AppUtils.formatUrlName(url) + ".mp4");
            System.out.println(file + (file.exists() ? ", " + file.length() + " bytes" : ", none"));
        }
    }
}

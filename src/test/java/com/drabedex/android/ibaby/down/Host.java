package com.drabedex.android.ibaby.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.ibaby.db.SongDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app's two services under Robolectric: starts them as Android does
 * and runs the main looper.
 */
class Host {

    ServiceController<DownloadService> downloads;
    private int startId;

    /** Hands every intent that the app started to DownloadService. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (downloads == null) {
                downloads = Robolectric.buildService(DownloadService.class, intent).create();
            }
            downloads.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Starts ServiceSongData and runs the main looper until the service has stopped itself. */
    void sync() throws InterruptedException {
        int[] finished = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0]++;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("com.drabedex.android.ibaby:action_finish_loading"));
        Robolectric.buildService(ServiceSongData.class).create().startCommand(0, 1);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        broadcasts.unregisterReceiver(receiver);
        assertEquals("finishLoading's broadcasts", 1, finished[0]);
    }

    /**
     * Delivers the started intents and runs the main looper, so that broadcasts are delivered,
     * until the condition holds; a minute at most.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static long count(String table, String where, String... args) {
        try (SongDatabase database = new SongDatabase(RuntimeEnvironment.getApplication())) {
            return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), table, where, args);
        }
    }
}

/*
 * Tests the download service end to end under Robolectric against a local HttpServer that sends
 * one 400 KB random file slowly, with and without Range support. Each test starts downloads
 * through DownloadService and records every download or alert broadcast as text in events. The
 * condition passed to host.await marks the end of each step. The tests then check broadcast order,
 * file contents and location, the Range header sent on resume, and partial files. setUp starts the
 * server and registers the receiver; tearDown cancels every DownloadManager task before stopping
 * the server.
 */
package com.drabedex.android.ibaby.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.domain.FileModel;
import com.drabedex.android.ibaby.download.DownloadManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * 400 KB is 409600 bytes; refilled from seed 7 before each test, so every saved file can be
     * compared byte for byte.
     */
    private static final byte[] MEDIA = new byte[400 * 1024];
    /**
     * The file goes out in 32 KB pieces with a 100 ms pause after each, 13 pieces and well over a
     * second in all, which leaves time to pause or cancel midway.
     */
    private static final int CHUNK = 32 * 1024;

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast as "position:status:progress:size" when it is delivered. */
    private final List<String> events = new ArrayList<>();
    /** The Range header of each media request. */
    private final List<String> ranges = new Vector<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            FileModel model = (FileModel) intent.getSerializableExtra("extra_app_info");
            // Alert broadcasts carry no model, so they are recorded as "alert:" plus their tag; a
            // model broadcast without a position is recorded as -1.
            events.add(model == null ? "alert:" + intent.getStringExtra("extra_tag")
                    : intent.getIntExtra("extra_position", -1) + ":" + model.getStatus() + ":"
                    + model.getProgress() + ":" + model.getDownloadPerSize());
        }
    };
    private HttpServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(MEDIA);
        // Port 0 lets the system pick a free loopback port, which model reads back for each URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets several transfers be served at once, which the two- and
        // three-download tests need.
        server.setExecutor(Executors.newCachedThreadPool());
        // /range/ honours Range and advertises Accept-Ranges, while /plain/ always sends the whole
        // file with 200; a path under no context, such as /missing/, gets 404.
        server.createContext("/range/", exchange -> serve(exchange, true));
        server.createContext("/plain/", exchange -> serve(exchange, false));
        server.start();
        IntentFilter filter = new IntentFilter("com.drabedex.android.ibaby:action_download_broad_cast");
        filter.addAction("com.drabedex.android.ibaby:action_alert_show");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Cancels any transfer a test left running before the server stops.
        DownloadManager.getInstance().cancelAll();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Serves MEDIA slowly; with ranges, from the offset of a "bytes=N-" Range header. */
    private void serve(HttpExchange exchange, boolean withRanges) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // Keeps only the header's digits, so "bytes=150000-" gives an offset of 150000; without
        // ranges or without the header the offset is 0.
        int from = withRanges && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (withRanges) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            Thread.sleep(300);
            // 206 only for a non-zero offset, with the remaining length: from 150000 that is
            // 409600 - 150000 = 259600 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, MEDIA.length - from);
            for (int at = from; at < MEDIA.length; at += CHUNK) {
                out.write(MEDIA, at, Math.min(CHUNK, MEDIA.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException stoppedReading) {
            exchange.close();
        }
    }

    private FileModel model(String path) {
        // The port is read at call time, after setUp has started the server.
        return new FileModel("song", "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private File mp4(String name) {
        // The default download folder the tests expect: qinbao/mp4 under external storage.
        return new File(Environment.getExternalStorageDirectory(), "qinbao/mp4/" + name);
    }

    /**
     * Every action name carries the same prefix; tag may be null for the actions that cover all
     * tasks.
     */
    private void start(String action, String tag) {
        context.startService(new Intent(context, DownloadService.class)
                .setAction("com.drabedex.android.ibaby:" + action).putExtra("extra_tag", tag));
    }

    private boolean seen(String event) {
        // Matches a prefix followed by a colon, so seen("1:4") matches "1:4:0:..." but not
        // "1:40:...".
        return events.stream().anyMatch(e -> e.startsWith(event + ":"));
    }

    @Test
    public void downloadBroadcastsEachStateAndLandsInTheStorageFolder() throws Exception {
        DownloadService.actionDownload(context, 7, "a", model("/range/a.mp4"));
        host.await(() -> seen("7:6"));

        // The first broadcast must have status 1, connecting.
        assertTrue(events.get(0).startsWith("7:1:"));
        // At least one downloading broadcast must show sizes in the SizeFormatter form, where 0.4M
        // is 409600 bytes.
        assertTrue(events.stream().anyMatch(e -> e.matches("7:3:\\d+:0\\.\\dM/0\\.4M")));
        assertTrue(events.get(events.size() - 1).startsWith("7:6:100:"));
        assertArrayEquals(MEDIA, Files.readAllBytes(mp4("a.mp4").toPath()));
        // The in-progress name ends in .download, and that file must not remain after completion.
        assertFalse(mp4("a.mp4.download").exists());
        // Completion must also record down_state "1" and count one download in
        // fragment_page_down_num.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("down_state", null));
        assertEquals(1, AppUtils.getInt(context, "fragment_page_down_num"));

        File chosen = new File(context.getFilesDir(), "card/qinbao");
        chosen.mkdirs();
        // commit writes synchronously, so the chosen folder is stored before the second download
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_path", chosen.getPath()).commit();
        DownloadService.actionDownload(context, 8, "b", model("/plain/b.mp4"));
        host.await(() -> seen("8:6"));
        // With a chosen folder the file lands in its mp4 subfolder, and the /plain/ server shows a
        // fresh download needs no Range support.
        assertArrayEquals(MEDIA, Files.readAllBytes(new File(chosen, "mp4/b.mp4").toPath()));
    }

    @Test
    public void pauseStopsOneTransferWhilePauseAllAndDestroyStopEvery() throws Exception {
        DownloadService.actionDownload(context, 1, "p1", model("/range/p1.mp4"));
        DownloadService.actionDownload(context, 2, "p2", model("/range/p2.mp4"));
        // Both transfers must have written bytes first, so the pauses land midway.
        host.await(() -> mp4("p1.mp4.download").length() > 0 && mp4("p2.mp4.download").length() > 0);

        start("action_pause", "p1");
        host.await(() -> seen("1:4"));
        // Pausing p1 must leave p2 running.
        assertFalse(seen("2:4"));
        start("action_pause_all", null);
        host.await(() -> seen("2:4"));
        long kept = mp4("p1.mp4.download").length();
        // The paused file keeps its bytes: more than none and fewer than all 409600.
        assertTrue(kept > 0 && kept < MEDIA.length);

        DownloadService.actionDownload(context, 3, "p3", model("/range/p3.mp4"));
        host.await(() -> mp4("p3.mp4.download").length() > 0);
        // Destroying the service must pause the running transfer, which the test checks through a
        // status 4 broadcast.
        host.downloads.destroy();
        host.await(() -> seen("3:4"));
    }

    @Test
    public void toggleTwicePausesThenGoesOnWithOrWithoutRanges() throws Exception {
        for (String kind : new String[] {"range", "plain"}) {
            FileModel model = model("/" + kind + "/" + kind + ".mp4");
            // The same intent is sent twice: the first must pause the running download, the second
            // must let it go on.
            Intent toggle = new Intent(context, DownloadService.class)
                    .setAction("com.drabedex.android.ibaby:action_pause_all_other")
                    .putExtra("extra_position", 5).putExtra("extra_app_info", model).putExtra("extra_tag", kind);
            File partial = mp4(kind + ".mp4.download");
            DownloadService.actionDownload(context, 5, kind, model);
            host.await(() -> partial.length() > 0);

            context.startService(toggle);
            host.await(() -> seen("5:4"));
            long kept = partial.length();
            assertTrue(kept < MEDIA.length);
            events.clear();
            // Cleared so that only the requests made after the second toggle are checked.
            ranges.clear();
            context.startService(toggle);
            host.await(() -> seen("5:6"));

            // Exactly one request must follow, asking from the kept length, such as
            // "bytes=163840-" after five pieces; /plain/ ignores it and resends everything, yet
            // the final file must still equal MEDIA.
            assertEquals(Arrays.asList("bytes=" + kept + "-"), ranges);
            assertArrayEquals(kind, MEDIA, Files.readAllBytes(mp4(kind + ".mp4").toPath()));
        }
    }

    @Test
    public void cancelDeletesThePartialFileWithoutAModelBroadcast() throws Exception {
        DownloadService.actionDownload(context, 1, "c1", model("/range/c1.mp4"));
        // Both downloads use position 1, so the final check covers both by position alone.
        DownloadService.actionDownload(context, 1, "c2", model("/range/c2.mp4"));
        host.await(() -> mp4("c1.mp4.download").length() > 0 && mp4("c2.mp4.download").length() > 0);

        DownloadService.actionCancel(context, "c1");
        // Cancelling c1 must delete only c1's partial file.
        host.await(() -> !mp4("c1.mp4.download").exists());
        assertTrue(mp4("c2.mp4.download").exists());
        start("action_cancel_all", null);
        host.await(() -> !mp4("c2.mp4.download").exists());
        // The pause and the extra await give any late broadcast time to arrive before the check.
        Thread.sleep(200);
        host.await(() -> true);
        // A cancel must send no paused, failed or completed broadcast for position 1.
        assertFalse(events.stream().anyMatch(e -> e.matches("1:[456]:.*")));
    }

    @Test
    public void notFoundAndServerDownEndFailed() throws Exception {
        int closedPort;
        // The socket is closed once its port is known, leaving a port with nothing listening, so
        // the second download cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // /missing/ falls under no server context and gets 404; both downloads must end in status
        // 5.
        DownloadService.actionDownload(context, 1, "f1", model("/missing/f1.mp4"));
        DownloadService.actionDownload(context, 2, "f2", new FileModel("song", "http://127.0.0.1:" + closedPort + "/f2.mp4"));
        host.await(() -> seen("1:5") && seen("2:5"));
    }

    @Test
    public void completeRebroadcastsTheModelAndAlertShowSendsTheTag() throws Exception {
        FileModel done = model("/range/done.mp4");
        done.setStatus(6);
        // actionComplete must broadcast the given model unchanged, with position 0 and no size
        // text.
        DownloadService.actionComplete(context, done);
        DownloadService.actionAlertShow(context, "t9");
        // Exactly two broadcasts must arrive, in the order of the calls.
        host.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("0:6:0:null", "alert:t9"), events);
    }
}

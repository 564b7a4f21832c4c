/*
 * Checks end to end that ServiceSongData fetches the catalogue from a separate local server
 * process, stores its categories, songs, version and banner, and leaves a result code in
 * main_data. Before each test a fresh server process starts on its own copy of the sample
 * catalogue, and Host runs the service on the main looper until it stops itself. The second test
 * rewrites that copy between syncs to change what the next request returns.
 */
package com.drabedex.android.ibaby.down;

import static com.drabedex.android.ibaby.down.Host.count;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.db.SongDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs ServiceSongData against the stand-in, stubs/SongApiStub.java, serving a copy of the sample
 * catalogue on api_data's port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSongDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private File catalogue;
    private Process stub;

    @Before
    public void setUp() throws Exception {
        // Copying to a temporary file lets the second test overwrite the catalogue without
        // touching the shared sample.
        catalogue = File.createTempFile("catalogue", ".json");
        Files.copy(new File("stubs/catalogue.json").toPath(), catalogue.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The server runs in its own JVM, and its "stubs" arguments are resolved against the
        // working directory.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SongApiStub.java",
                catalogue.getPath(), "stubs").start();
        // It prints a line once it serves.
        stub.getInputStream().read();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting for the process to end frees port 8765 before the next test starts another
        // server on it.
        stub.destroy();
        stub.waitFor();
    }

    @Test
    public void newCatalogueIsStored() throws Exception {
        // The sync itself asserts exactly one finish broadcast.
        host.sync();

        // In these tests 3 follows a sync that stored a new catalogue.
        assertEquals(3, AppUtils.getInt(context, "main_data"));
        assertEquals(3, count("category", null));
        assertEquals(1, count("category", "catid = ? AND states = ?", "817", "0"));
        assertEquals(1, count("category", "catid = ? AND states = ?", "818", "2"));
        assertEquals(1, count("category", "catid = ? AND states = ?", "820", "3"));
        assertEquals(4, count("song", null));
        assertEquals(1, count("song", "name = ? AND states = ? AND cat_name = ?", "Bingo", "2", "Nursery rhymes"));
        assertEquals(1, count("song", "name = ? AND states = ? AND cat_name = ?", "Three bears", "3", "Stories"));
        // The first row that getVersions returns holds the stored catalogue version.
        assertEquals("1.0.3", SongDatabase.getVersions(context).get(0).getPc_version());
        assertEquals("http://127.0.0.1:8765/media/banner.png",
                context.getSharedPreferences("preference_store", Context.MODE_PRIVATE).getString("banner", null));
    }

    @Test
    public void sameVersionKeepsTheSongsChangedReplacesThemAndFailuresKeepThem() throws Exception {
        host.sync();
        // A second sync with the same version yields 2 and leaves 4 songs and a single version
        // row.
        host.sync();
        assertEquals(2, AppUtils.getInt(context, "main_data"));
        assertEquals(4, count("song", null));
        assertEquals(1, SongDatabase.getVersions(context).size());

        // With a new version and only category 820 holding one song, the earlier categories and
        // songs are replaced rather than merged.
        Files.write(catalogue.toPath(), ("{\"app\": {\"pc_version\": \"1.0.4\"}, \"contents\": [{\"catid\": 820,"
                + " \"cat_contents\": [{\"name\": \"Owl\"}]}]}").getBytes("UTF-8"));
        host.sync();
        assertEquals(3, AppUtils.getInt(context, "main_data"));
        assertEquals(1, count("category", null));
        assertEquals(1, count("song", "name = ? AND states = ?", "Owl", "3"));
        assertEquals("1.0.4", SongDatabase.getVersions(context).get(0).getPc_version());

        // A new version with no contents also yields 2 and leaves the song from the previous sync
        // in place.
        Files.write(catalogue.toPath(), "{\"app\": {\"pc_version\": \"1.0.5\"}}".getBytes("UTF-8"));
        host.sync();
        assertEquals(2, AppUtils.getInt(context, "main_data"));
        assertEquals(1, count("song", null));

        // With the server gone, the next request fails.
        stub.destroy();
        stub.waitFor();
        // Resetting to 0 shows that the 1 checked below is written by the failing sync and not
        // left over from the previous value of 2.
        AppUtils.putInt(context, 0, "main_data");
        host.sync();
        assertEquals(1, AppUtils.getInt(context, "main_data"));
    }
}

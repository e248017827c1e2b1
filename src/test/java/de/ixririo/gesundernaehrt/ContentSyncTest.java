/*
 * Robolectric tests of content synchronisation. Each test starts with an emptied app data
 * directory and records the "msg" extra of every local "syncEnded" broadcast. It then launches the
 * app through RunApp and waits until DataManager reports the sync has stopped. Results are checked
 * on screen texts, on files in the data directory and on the paths StandInServer logged. Tests
 * start StandInServer only when the server should answer, and tearDown stops it. The last two
 * tests use BaseFragment's update callback and FileLoader's run rules directly.
 */
package de.ixririo.gesundernaehrt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.ixririo.gesundernaehrt.base.BaseActivity;
import de.ixririo.gesundernaehrt.base.BaseFragment;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.service.FileLoader;
import de.ixririo.gesundernaehrt.standin.StandInServer;
import de.ixririo.gesundernaehrt.ui.LayeredActivity;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    /**
     * Broadcast messages in arrival order, filled by the receiver registered in setUp; a broadcast
     * without a "msg" extra adds null.
     */
    private final List<String> syncEnded = new ArrayList<>();
    /**
     * Deleted before every test, so each launch begins without files synced by an earlier test.
     */
    private File data;

    @Before
    public void setUp() {
        // SHOW_UNPUBLISHED is static and survives between tests, and one test switches it on, so
        // it is reset both here and in tearDown.
        MainApplication.SHOW_UNPUBLISHED = false;
        data = new File(FileHelper.getDataDirectory(RuntimeEnvironment.getApplication()));
        FileHelper.deleteDir(data);
        // Registered before any launch, so the broadcasts of the very first sync are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncEnded.add(intent.getStringExtra("msg"));
            }
        }, new IntentFilter("syncEnded"));
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        MainApplication.SHOW_UNPUBLISHED = false;
    }

    @Test
    public void everyStartSyncsServerContentAndDropsUnlistedFiles() throws Exception {
        // Starting the server before the launch lets the sync at app start reach it.
        StandInServer.start();
        Activity activity = RunApp.launch();
        RunApp.awaitSync();

        // With the server up, one launch yields three broadcasts, the last without a message; with
        // it down (failedSyncKeepsTheBundledContent) the second says "error" and no third follows.
        assertEquals(Arrays.asList("ok", "ok", null), syncEnded);
        List<String> texts = RunApp.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Obst und Gemüse"));
        // "Snacks" is part of the bundled home screen and is gone once the server's content
        // replaces it.
        assertFalse(texts.toString(), texts.contains("Snacks"));
        // the server's new home group lists its page
        ArrayList<View> circle = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(circle, "Obst und Gemüse", View.FIND_VIEWS_WITH_TEXT);
        ((View) circle.get(0).getParent()).performClick();
        // Gives the page opened by the click time to appear before its list is read.
        RunApp.settle(600);
        ListView list = ((BaseActivity) activity).getActiveFragment().getView().findViewById(android.R.id.list);
        assertEquals("Obst und Gemüse", String.valueOf(list.getAdapter().getItem(0)));
        // The synced file must match the server's copy byte for byte, not the bundled one.
        assertArrayEquals(bytes(new File("stubs/server/content/s3.json")), bytes(new File(data, "s3.json")));
        // A successful sync leaves nothing behind in the temp staging directory.
        assertEquals(0, new File(data, "temp").list().length);

        // A file the server does not list; the second launch must delete it while keeping listed
        // files such as s5.json.
        Files.write(new File(data, "alt.json").toPath(), "{}".getBytes());
        RunApp.launch();
        RunApp.awaitSync();
        assertFalse(new File(data, "alt.json").exists());
        assertTrue(new File(data, "s5.json").exists());
    }

    @Test
    public void failedSyncKeepsTheBundledContent() throws Exception {
        // No server is started, so the sync fails.
        Activity activity = RunApp.launch();
        RunApp.awaitSync();

        assertEquals(Arrays.asList("ok", "error"), syncEnded);
        List<String> texts = RunApp.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Trinken"));
        assertFalse(texts.toString(), texts.contains("Obst und Gemüse"));
        // After a failed sync, lastSync still holds the bundle's time, parsed with the app's own
        // date format.
        long bundleTime = CommonHelper.getDateTimeFormatter().parse("23.10.2015 13:45:00").getTime();
        assertEquals(bundleTime, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("lastSync", 0));
    }

    @Test
    public void failedDownloadMovesNothingAndNextRunSkipsMatchingLeftovers() throws Exception {
        StandInServer.start();
        // The s5.json handler returns null, which this test uses as a failed download.
        StandInServer.handle("/data/s5.json", (path, query, body) -> null);
        RunApp.launch();
        RunApp.awaitSync();

        assertTrue(syncEnded.contains("error"));
        assertFalse(new File(data, "s5.json").exists());
        // Since one download failed, no file is moved: s3.json keeps its bundled bytes, although
        // the server's copy was staged, as its leftover temp/s3.json.md5 shows.
        assertArrayEquals(bytes(new File("src/main/content/s3.json")), bytes(new File(data, "s3.json")));
        assertTrue(new File(data, "temp/s3.json.md5").exists());

        StandInServer.stop();
        StandInServer.start();
        RunApp.launch();
        RunApp.awaitSync();
        // The second run asks again only for what failed; s3.json is not requested, yet the data
        // directory ends with the server's version, so the matching leftover in temp is used.
        assertTrue(StandInServer.requests.contains("/data/s5.json"));
        assertFalse(StandInServer.requests.contains("/data/s3.json"));
        assertArrayEquals(bytes(new File("stubs/server/content/s3.json")), bytes(new File(data, "s3.json")));
    }

    @Test
    public void menuRefreshSyncsWhileItsProgressShows() throws Exception {
        Activity activity = RunApp.launch();
        RunApp.awaitSync();
        // The server is started only after the first sync has failed, so the refresh is what
        // brings in the server's content.
        StandInServer.start();

        activity.findViewById(R.id.refreshBtn).performClick();
        // The progress shows right after the click, before the looper has run; after the sync it
        // is gone and the button is back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshProgress).getVisibility());
        RunApp.awaitSync();

        assertEquals(View.GONE, activity.findViewById(R.id.refreshProgress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshBtn).getVisibility());
        assertTrue(RunApp.texts(activity.getWindow().getDecorView()).contains("Obst und Gemüse"));
    }

    @Test
    public void elevenTapsOnTheImprintTitleSyncUnpublishedContent() throws Exception {
        StandInServer.start();
        Activity activity = RunApp.launch();
        RunApp.awaitSync();
        assertFalse(new File(data, "s6.json").exists());

        activity.findViewById(R.id.imprintBtn).performClick();
        // Robolectric only records the started intent, so the imprint LayeredActivity is built
        // from it by hand.
        Intent imprint = shadowOf(activity).getNextStartedActivity();
        BaseActivity layer = (BaseActivity) Robolectric.buildActivity(LayeredActivity.class, imprint).setup().get();
        RunApp.settle(500);
        for (int i = 0; i < 11; i++) layer.mTitleView.getImageView().performClick();
        RunApp.awaitSync();

        assertTrue(MainApplication.SHOW_UNPUBLISHED);
        assertTrue(new File(data, "s6.json").exists());
    }

    @Test
    public void aFragmentAttachedAgainAfterAnIndexRefreshUpdates() throws Exception {
        Activity activity = RunApp.launch();
        RunApp.awaitSync();
        Counting f = new Counting();
        activity.getFragmentManager().beginTransaction().add(f, "f").commitNow();
        activity.getFragmentManager().beginTransaction().remove(f).commitNow();
        // Lets the clock move on before the index is reread with readIndex(true).
        Thread.sleep(5);
        DataManager.getInstance().readIndex(true);
        activity.getFragmentManager().beginTransaction().add(f, "f").commitNow();
        // The first add, before the index refresh, calls updateReceived zero times; only the add
        // after the refresh calls it once.
        assertEquals(1, f.updates);
    }

    /**
     * Public and static so the FragmentManager can create it by reflection, as framework fragments
     * require.
     */
    public static class Counting extends BaseFragment {
        int updates;

        @Override
        protected void updateReceived() {
            updates++;
        }
    }

    @Test
    public void aLoaderRunsOnceAtATimeAndEveryRunWithAllItsTries() throws Exception {
        StandInServer.start();
        StandInServer.handle("/data/slow.json", (path, query, body) -> {
            Thread.sleep(300);
            return null;
        });
        List<List<String>> ended = new CopyOnWriteArrayList<>();
        // Each run tries every URL twice, and the listener adds the failed list of each finished
        // run to ended.
        FileLoader loader = new FileLoader(RuntimeEnvironment.getApplication().getCacheDir().getPath(), 2,
                RuntimeEnvironment.getApplication(), (succeeded, failed, exceptions) -> ended.add(failed));
        for (int run = 1; run <= 2; run++) {
            loader.addUrl("https://content.example/data/slow.json");
            // start succeeds only on an idle loader, and stop is refused while a download is in
            // flight.
            assertTrue(loader.start());
            assertTrue(loader.isRunning());
            assertFalse(loader.start());
            assertFalse(loader.stop()); // a download is in flight
            // Waits up to 50 × 100 ms for this run's listener call.
            for (int i = 0; i < 50 && ended.size() < run; i++) Thread.sleep(100);
            assertEquals(run, ended.size());
            assertFalse(loader.isRunning());
        }
        // two passes in each run
        assertEquals(4, Collections.frequency(StandInServer.requests, "/data/slow.json"));
    }

    /**
     * Reads the whole file for byte-wise comparison.
     */
    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}

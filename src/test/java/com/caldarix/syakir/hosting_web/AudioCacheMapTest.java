/*
 * Checks the cache file rules through the app's own services under Robolectric. A map registered
 * with AudioCacheService is written by AudioCacheSaver and read back by AudioCacheLoader,
 * mergeFrom is called directly, and AudioCacheUpdater is sent download records for a file on disk.
 * Every test waits on local broadcasts, which setUp's receiver files in got under a short key, so
 * each step starts a service and then awaits the key its result should produce. got is a plain
 * map, so a later broadcast with the same key replaces the earlier one.
 */
package com.caldarix.syakir.hosting_web;

import static com.caldarix.syakir.hosting_web.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.*;

/** The cache file rules the jobs rest on: its round trip, mergeFrom and the updater's record. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * P is the package prefix shared by every action and extra; F is the extra that holds a cache
     * file name.
     */
    static final String P = "com.caldarix.syakir.hosting_web.", F = P + "extra.FILENAME";
    /**
     * Broadcasts seen so far, keyed as onReceive builds them.
     */
    final Map<String, Intent> got = new HashMap<>();
    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        IntentFilter filter = new IntentFilter();
        // Registers all twenty pairs of sender and result, so any of these outcomes reaches the
        // receiver.
        for (String from : new String[]{"AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater", "AudioCache"})
            for (String result : new String[]{"LOADED", "FILE_NOT_FOUND", "SAVED", "ERROR", "DOWNLOADED"})
                filter.addAction(P + from + ".broadcast." + result);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips P and the "broadcast." segment and appends the file name, so P +
                // "AudioCacheSaver.broadcast.SAVED" with F "rt.dat" becomes "AudioCacheSaver.SAVED
                // rt.dat"; with no F extra, getStringExtra gives null and the key ends in "null".
                got.put(i.getAction().substring(P.length()).replace("broadcast.", "") + " " + i.getStringExtra(F), i);
            }
        }, filter);
    }

    /**
     * Starts the loader for one file and blocks until it broadcasts the expected result for that
     * same name.
     */
    private void load(String name, String result) {
        h.app.startService(new Intent(h.app, AudioCacheLoader.class).putExtra(F, name));
        h.await(() -> got.containsKey("AudioCacheLoader." + result + " " + name));
    }

    @Test
    public void saverAndLoaderRoundTripTheCacheFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("u1", "one.mp3");
        map.setCached("u1", true);
        map.setStatus("u1", DOWNLOADED);
        map.setProgress("u1", 40);
        map.setPosition("u1", 1234);
        map.setStatus("u2", ERROR);
        // The saver writes the map registered under the file name, so the map must be put before
        // the service starts.
        AudioCacheService.putCache("rt.dat", map);
        h.app.startForegroundService(new Intent(h.app, AudioCacheSaver.class).putExtra(F, "rt.dat"));
        h.await(() -> got.containsKey("AudioCacheSaver.SAVED rt.dat"));
        // Clearing the registration means the map that getCache returns after the load can only
        // have come from the file, which assertNotSame confirms.
        AudioCacheService.putCache("rt.dat", null);
        load("rt.dat", "LOADED");
        AudioCacheMap back = AudioCacheService.getCache("rt.dat");
        CacheItem one = back.getItem("u1");
        assertNotSame(map, back);
        assertEquals(map.getFilePath("u1"), back.getFilePath("u1"));
        assertTrue(one.cached);
        assertEquals(DOWNLOADED, one.state);
        assertEquals(40, one.progress);
        assertEquals(1234, one.position);
        // u2 was only given a state, so it comes back with that state and not cached.
        assertEquals(ERROR, back.getState("u2"));
        assertFalse(back.isCached("u2"));
        // A missing file and an unreadable one register nothing.
        load("none.dat", "FILE_NOT_FOUND");
        try (OutputStream out = h.app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        load("bad.dat", "ERROR");
        assertNull(AudioCacheService.getCache("none.dat"));
        assertNull(AudioCacheService.getCache("bad.dat"));
    }

    @Test
    public void mergeFromTakesMissingEntriesAndTheNewerSharedOnes() {
        AudioCacheMap mine = new AudioCacheMap(null), other = new AudioCacheMap(null);
        mine.setStatus("kept", READY);
        mine.setStatus("older", QUEUED);
        mine.setStatus("newer", PLAYING);
        other.setStatus("older", DOWNLOADED);
        other.setCached("older", true);
        other.setStatus("newer", STOPPED);
        other.setStatus("added", ERROR);
        // Mine's older and newer entries and other's added entry get time 3; other's older is
        // newer at 4 and wins, while other's newer is older at 2 and loses, so mine keeps PLAYING.
        mine.getItem("older").lastModified = mine.getItem("newer").lastModified = other.getItem("added").lastModified = 3;
        other.getItem("older").lastModified = 4;
        other.getItem("newer").lastModified = 2;
        mine.mergeFrom(other);
        assertEquals(READY, mine.getState("kept"));
        assertEquals(DOWNLOADED, mine.getState("older"));
        assertTrue(mine.isCached("older"));
        assertEquals(PLAYING, mine.getState("newer"));
        assertEquals(ERROR, mine.getState("added"));
        // Changing other after the merge leaves mine as it was, so the merged entry is not the
        // same object as other's.
        other.setStatus("added", NONE);
        assertEquals(ERROR, mine.getState("added"));
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws IOException {
        // Dropping any registered map makes the first updater run read other.dat from disk.
        AudioCacheService.putCache("other.dat", null);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("kept", PAUSED);
        // The file starts with one entry, kept, which must survive both updates.
        other.save(h.app, "other.dat");
        String path = other.getDirectory() + "/song.mp3";
        // First from the file, then into the map it registered.
        for (String key : new String[]{"u1", "u2"}) {
            // Each update carries an autoplay PendingIntent for Audio499980, and the shadow's next
            // started activity shows that it was fired.
            h.app.startForegroundService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, h.app, AudioCacheUpdater.class)
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.KEY", key).putExtra(P + "extra.PATH", path)
                    .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                            PendingIntent.getActivity(h.app, 0, new Intent(h.app, Audio499980.class), PendingIntent.FLAG_IMMUTABLE)));
            // Neither DOWNLOADED nor the updater's SAVED carries F, so both keys end in "null";
            // SAVED is read as soon as DOWNLOADED arrives, so it is expected to have come first.
            h.await(() -> got.containsKey("AudioCache.DOWNLOADED null"));
            Intent saved = got.get("AudioCacheUpdater.SAVED null");
            // Clearing makes the second round wait for its own broadcasts instead of the first
            // round's.
            got.clear();
            assertEquals(key, saved.getStringExtra(P + "extra.KEY"));
            assertEquals(path, saved.getStringExtra(P + "extra.PATH"));
            assertNotNull(shadowOf(h.app).getNextStartedActivity());
        }
        // Reading the file itself shows that both downloads and the untouched PAUSED entry were
        // written to disk.
        AudioCacheMap disk = AudioCacheMap.load(h.app, "other.dat");
        for (String key : new String[]{"u1", "u2"}) {
            assertTrue(disk.isCached(key));
            assertEquals(DOWNLOADED, disk.getState(key));
            assertEquals(path, disk.getFilePath(key));
        }
        assertEquals(PAUSED, disk.getState("kept"));
        // The map that the first run registered also holds the second download.
        assertTrue(AudioCacheService.getCache("other.dat").isCached("u2"));
    }
}

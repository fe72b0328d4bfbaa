package com.caldarix.syakir.hosting_web;

import static com.caldarix.syakir.hosting_web.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/** The cache jobs, through the real services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    static final String P = "com.caldarix.syakir.hosting_web.", CUR = "audio_cache.dat", SCREEN = "Audio499980_cache.dat";
    final CountDownLatch gate = new CountDownLatch(1);
    final List<String> got = new ArrayList<>();
    Intent error;
    HttpServer server;
    String base;
    AppHarness h;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.putCache(CUR, null);
        AudioCacheService.putCache(SCREEN, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, 3000);
                ex.getResponseBody().write(new byte[1000]);
                ex.getResponseBody().flush();
                if (path.startsWith("/slow"))
                    try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                ex.getResponseBody().write(new byte[2000]);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        h = new AppHarness();
        cache = h.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                if (i.getAction().endsWith(".ERROR"))
                    error = i;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, h.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    private boolean noFile(String uri) {
        String path = cache.getFilePath(uri);
        return !new File(path).exists() && !new File(path + ".part").exists();
    }

    @Test
    public void downloadIntentFetchesRecordsSavesAndAutoplays() throws IOException {
        cache.switchCurrentFile(CUR, false);
        String uri = base + "a.mp3";
        h.app.startService(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getActivity(h.app, 0, new Intent(h.app, Audio499980.class), PendingIntent.FLAG_IMMUTABLE)));
        h.await(() -> got.contains("SAVED"));
        assertTrue(cache.isCached(uri));
        assertEquals(DOWNLOADED, cache.cacheMap.getState(uri));
        assertEquals(3000, new File(cache.getFilePath(uri)).length());
        assertTrue(got.contains("DOWNLOADED"));
        assertNotNull(shadowOf(h.app).getNextStartedActivity());
        assertTrue(AudioCacheMap.load(h.app, CUR).isCached(uri));
        // Already on disk: READY, with nothing fetched and no download notification posted again.
        h.app.startService(cacheIntent("DOWNLOAD", uri));
        h.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Cancels that come after the download, for its uri or with no extras, change nothing.
        got.clear();
        h.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, h.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUDIO_CACHE_FILENAME", CUR));
        h.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, h.app, FileDownloader.class));
        h.settle();
        assertEquals(READY, cache.cacheMap.getState(uri));
        assertFalse(got.contains("ERROR"));
    }

    @Test
    public void htmlAnswerAnd404EndInErrorAndCancelInCancelled() throws InterruptedException {
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            String uri = base + name;
            h.app.startService(cacheIntent("DOWNLOAD", uri));
            h.await(() -> cache.cacheMap.getState(uri) == ERROR);
            h.settle();
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertTrue(noFile(uri));
            assertFalse(cache.isCached(uri));
        }
        // The fetch is held mid-body, so only the main looper runs until the cancel is in.
        String uri = base + "slow.mp3";
        got.clear();
        cache.downloadFile(uri);
        h.deliver(shadowOf(h.app).getNextStartedService());
        for (int i = 0; i < 500 && cache.cacheMap.getState(uri) != DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DOWNLOADING, cache.cacheMap.getState(uri));
        h.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, h.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri));
        gate.countDown();
        h.await(() -> cache.cacheMap.getState(uri) == CANCELLED && noFile(uri));
        h.settle();
        assertEquals(CANCELLED, cache.cacheMap.getState(uri));
        assertFalse(cache.isCached(uri) || got.contains("ERROR"));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws IOException {
        String uri = base + "a.mp3";
        cache.cacheMap.setFileName(uri, "a.mp3");
        cache.setCached(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        h.app.startService(cacheIntent("DELETE", uri));
        h.await(() -> got.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void screenOpensCacheMergesScreenFileAndSyncs() throws IOException {
        String three = "http://example.com/audio/track_three.mp3", other = base + "b.mp3";
        AudioCacheMap shared = new AudioCacheMap(null), screen = new AudioCacheMap(null);
        shared.setFileName(three, "gone.mp3");
        shared.setCached(three, true);
        shared.save(h.app, CUR);
        screen.setStatus(other, PAUSED);
        screen.save(h.app, SCREEN);
        ActivityController<Audio499980> screenController = Robolectric.buildActivity(Audio499980.class).setup();
        h.await(() -> cache.hasItem(other) && !h.app.getFileStreamPath(SCREEN).exists() && rows(screenController.get()) > 0);
        assertEquals(CUR, cache.currentFilename);
        assertSame(cache.cacheMap, AudioCacheService.getCache(CUR));
        assertTrue(AudioCacheService.isNotFound(h.app, SCREEN));
        assertEquals(PAUSED, cache.cacheMap.getState(other));
        // onStop unbinds; the next onStart binds again and syncs with the loaded playlist and map.
        screenController.pause().stop();
        assertTrue(shadowOf(h.app).getBoundServiceConnections().isEmpty());
        screenController.restart().start().resume();
        h.await(() -> !cache.isCached(three));
    }

    @Test
    public void listCacheActionsWorkThroughTheBoundServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String uri = base + "a.mp3", slow = base + "slow.mp3";
        Audio499980 a = Robolectric.buildActivity(Audio499980.class).setup().get();
        h.await(() -> rows(a) > 0 && !Audio499980_PlaylistManager.isBusy(a));
        Playlist.Builder builder = new Playlist.Builder(a);
        builder.path = "Audio499980/playlist_936861_714959_499980";
        builder.items = new ArrayList<>();
        for (String u : new String[]{uri, slow}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = item.title = u;
            builder.items.add(item.build());
        }
        Audio499980_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(P + "Audio499980.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        h.settle();
        assertEquals(2, rows(a));
        AudioService audio = h.service(AudioService.class);
        click(a, 12, 0);
        h.await(() -> cache.isCached(uri) && new File(cache.getFilePath(uri)).exists());
        assertTrue(audio.isStopped());
        click(a, 19, 0);
        h.await(() -> !cache.isCached(uri) && noFile(uri));
        click(a, 11, 0);
        h.await(() -> cache.isCached(uri) && audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        click(a, 16, 0);
        h.await(audio::isPaused);
        click(a, 15, 0);
        h.await(audio::isPlaying);
        cache.setPosition(uri, 5000);
        click(a, 18, 0);
        assertEquals(0, cache.getItem(uri).position);
        click(a, 17, 0);
        h.await(audio::isStopped);
        click(a, 13, 0);
        assertNull(shadowOf(h.app).getNextStartedService());
        click(a, 12, 1);
        assertEquals(QUEUED, cache.cacheMap.getState(slow));
        click(a, 13, 1);
        Intent started, cancel = null;
        while ((started = shadowOf(h.app).getNextStartedService()) != null)
            cancel = started;
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(slow, cancel.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CUR, cancel.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
    }

    private static void click(Audio499980 a, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(a.onContextItemSelected(item));
    }

    private static int rows(Audio499980 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}

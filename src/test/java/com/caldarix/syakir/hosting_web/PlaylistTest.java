/*
 * Tests Playlist expansion, navigation and JSON persistence under Robolectric. A loopback HTTP
 * server is started before each test. It serves one M3U and one PLS playlist, cancels the running
 * expander from inside the request for the cancel path, and answers 404 for everything else.
 * expand() builds a fresh PlaylistExpander into the shared expander field, and both the server
 * handler and the assertions read it from there. walk() turns a string of n, c and p steps into
 * next and previous calls, so a whole navigation sequence is checked as one string. playlist()
 * builds small playlists directly through Playlist.Builder.
 */
package com.caldarix.syakir.hosting_web;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private Playlist.PlaylistExpander expander;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base can only be read from the bound address
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads base and expander when a request arrives, and both are set by then:
        // base just below, expander in expand().
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The M3U has one relative entry with an #EXTINF title and one absolute entry without
            // a title. The PLS lists File2 before File1, so the expected order shows that entries
            // are taken by number, not by line order.
            String body = path.equals("/a.m3u") ? "#EXTM3U\n#EXTINF:5,Alpha\na.mp3\n\n" + base + "/b.mp3\n"
                    : path.equals("/c.pls") ? "[playlist]\nNumberOfEntries=2\nFile2=d.mp3\nFile1=c.mp3\nTitle1=Gamma\n"
                    : null;
            // Cancelling here happens while the expander is still waiting on this response, which
            // puts the cancel in the middle of expansion.
            if (path.equals("/cancel.m3u"))
                expander.cancel();
            // Unknown paths and the cancel path both send the body x.mp3. Only the status differs:
            // 200 for the cancel path, 404 for the rest.
            byte[] bytes = body != null ? body.getBytes("UTF-8") : "x.mp3".getBytes("UTF-8");
            exchange.sendResponseHeaders(body != null || path.equals("/cancel.m3u") ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Expands entries: a path is a PLAYLIST on the test server, anything else an ASSET. */
    private Playlist expand(String... files) {
        String[] titles = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Entry" + i;
            // A leading slash marks a playlist on the test server and is rewritten in place to an
            // absolute URL, so the caller's array changes too. Entry plus the index is each
            // entry's own title.
            types[i] = files[i].startsWith("/") ? "PLAYLIST" : "ASSET";
            files[i] = files[i].startsWith("/") ? base + files[i] : files[i];
        }
        // A new expander per call replaces the field that the server handler cancels through.
        expander = new Playlist.PlaylistExpander("Audio499980/list", "List");
        return expander.setTracks(files, titles, titles, types).expand();
    }

    /**
     * Collects item URIs or titles in playlist order, so one assertEquals compares a whole list.
     */
    private static List<String> field(Playlist playlist, boolean uris) {
        List<String> result = new ArrayList<>();
        for (AudioItem item : playlist.items)
            result.add(uris ? item.uri : item.title);
        return result;
    }

    /** Steps n = next(MANUAL), c = next(COMPLETED), p = previous(); each gives the index, or x for false. */
    private static String walk(Playlist playlist, String steps) {
        StringBuilder result = new StringBuilder();
        for (char step : steps.toCharArray()) {
            // Any step character other than p or n counts as a COMPLETED advance.
            boolean moved = step == 'p' ? playlist.previous()
                    : playlist.next(step == 'n' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.COMPLETED);
            result.append(moved ? String.valueOf(playlist.getCurrentIndex()) : "x");
        }
        return result.toString();
    }

    private Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio499980/list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://h/" + i + ".mp3";
            item.title = "T" + i;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void expandsRemoteM3uAndPlsIntoTheirTracks() {
        // Expected trace: one.wav stays as given. a.m3u gives a.mp3, resolved against the server
        // with title Alpha, and b.mp3 with the entry's own title Entry1. missing.m3u gets a 404
        // and adds nothing. c.pls gives c.mp3 titled Gamma and d.mp3 titled Entry3.
        Playlist playlist = expand("one.wav", "/a.m3u", "/missing.m3u", "/c.pls");
        assertEquals(asList("one.wav", base + "/a.mp3", base + "/b.mp3", base + "/c.mp3", base + "/d.mp3"), field(playlist, true));
        assertEquals(asList("Entry0", "Alpha", "Entry1", "Gamma", "Entry3"), field(playlist, false));
        assertEquals(AudioItem.TrackType.URL, playlist.getItem(1).type);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Playlist.PlaylistExpander.ExpandState.DONE, expander.state);
    }

    @Test
    public void cancelDuringExpansionGivesNoPlaylist() {
        // The server cancels while the second entry is being fetched, and expand() then returns
        // null instead of the entries read so far.
        assertNull(expand("one.wav", "/cancel.m3u", "two.wav"));
        assertTrue(expander.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeatModes() {
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.getCurrentIndex());
        // SEQUENTIAL goes by index, whatever order an earlier shuffle left
        playlist.order = new ArrayList<>(asList(2, 1, 0));
        assertEquals("12021", walk(playlist, "nnnpp"));
        // From 1, a completed step reaches 2. A second one at the end with repeat OFF does not
        // move and gives x, and p returns to 1.
        assertEquals("2x1", walk(playlist, "ccp"));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a completed track at 1, while a manual n still moves on to 2.
        assertEquals("122", walk(playlist, "cnc"));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a completed step at the end: 2 to 0, then 0 to 1.
        assertEquals("01", walk(playlist, "cc"));
        // SHUFFLE goes along order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.order = asList(2, 0, 1);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // With order 2,0,1 and starting at 2: n gives 0, then 1. c at the end of the order with
        // repeat OFF gives x, and p goes back to 0.
        assertEquals("01x0", walk(playlist, "nncp"));
        // p from the head of the order, track 2, wraps to the last entry, track 1. The following n
        // from there wraps forward to 2.
        assertEquals("21", walk(playlist, "pp"));
        assertEquals("2", walk(playlist, "n"));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("012", walk(playlist, "ccc"));
        // An expanded playlist has no order yet: SHUFFLE makes one on first use
        playlist = expand("a.wav", "b.wav", "c.wav", "d.wav");
        assertNull(playlist.order);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With -1 as the current index, the first n lands on the first entry of the new order.
        // Five steps over four tracks end by wrapping to order.get(0).
        playlist.setCurrentIndex(-1);
        String walked = walk(playlist, "nnnnn");
        // The sorted set equals 0 to 3 only if the order holds each index exactly once.
        assertEquals(asList(0, 1, 2, 3), new ArrayList<>(new TreeSet<>(playlist.order)));
        assertEquals(playlist.order.stream().map(String::valueOf).collect(Collectors.joining()) + playlist.order.get(0), walked);
        // An empty playlist refuses both directions.
        assertEquals("xx", walk(playlist(0), "np"));
    }

    @Test
    public void playlistFileRoundTripsThroughJson() throws Exception {
        Playlist playlist = playlist(3);
        playlist.title = "List";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.timestamp = 1234;
        playlist.items.get(1).artist = "Artist";
        playlist.items.get(1).year = "1999";
        playlist.order = new ArrayList<>(asList(2, 0, 1));
        playlist.setCurrentIndex(1);
        // Mode 0 is Context.MODE_PRIVATE, so the file goes to the app's private files directory.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(playlist).writeTo(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        Playlist loaded = new Playlist(file, app);
        assertEquals(Playlist.PlaylistFile.LoadState.DONE, file.state);
        assertEquals(1234, file.timestampMillis);
        // id and folder both come back as the builder's path. Current index 1 is restored along
        // with shuffle, repeat and timestamp.
        assertEquals(asList("Audio499980/list", "Audio499980/list", "List", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 1234L, 1),
                asList(loaded.id, loaded.folder, loaded.title, loaded.shuffleMode, loaded.repeatMode, loaded.timestamp, loaded.getCurrentIndex()));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.order, loaded.order);
        // A missing file makes load throw FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(app, "none.json"));
    }
}

/*
 * Checks that StreamMetadataTask hands back the shared empty metadata for status pages it cannot
 * use. A loopback server serves whatever page the current test puts in a volatile field, which the
 * server's own thread reads, and answers 404 when the field is null. fetch() starts the task on a
 * stream URL at that server and waits for its callback.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/** The 7.html rules StreamMetadataTask rests on; a good page is read in TrackInfoJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest {
    private AppHarness harness;
    private HttpServer server;
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 tells the JDK server that no response body follows, which is used
            // whenever the body is empty.
            x.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private StreamMetadata fetch(String body) {
        page = body;
        AtomicReference<StreamMetadata> result = new AtomicReference<>();
        new StreamMetadataTask(result::set).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        harness.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void shortGarbledOrMissingPageGivesEmpty() {
        // Five fields, a non-numeric third field, text with no field list, and a 404 must each
        // give the single empty instance, checked by identity.
        assertSame(StreamMetadata.empty(), fetch("<html><body>12,1,30,100,25</body></html>"));
        assertSame(StreamMetadata.empty(), fetch("12,1,thirty,100,25,128,Song"));
        assertSame(StreamMetadata.empty(), fetch("<html><body>Stream offline</body></html>"));
        assertSame(StreamMetadata.empty(), fetch(null));
    }
}

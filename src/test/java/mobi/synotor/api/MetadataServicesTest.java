/*
 * Runs the metadata lookups end to end against MetadataServer, which is started before each test,
 * so the expected URLs come from what that server answers. Lookups that finish asynchronously
 * report into AtomicReferences. await pumps the Robolectric main looper until a value appears, so
 * callbacks delivered on the main thread get to run. The tests check which art source wins, that
 * connections and sockets are released, that a batch reports once, and that Volley requests
 * complete and are cached.
 */
package mobi.synotor.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.ConnectionPool;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import mobi.synotor.api.musicbrainz.GetCoverArtTask;
import mobi.synotor.api.musicbrainz.io.MusicBrainzArtistSearchRequest;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtist;
import mobi.synotor.api.rtconfig.io.RealTimeConfigRequest;
import mobi.synotor.api.rtconfig.model.RealTimeConfiguration;
import mobi.synotor.api.utils.NetworkUtils;
import mobi.synotor.api.utils.artgrabber.AlbumArtGrabberBatch;
import mobi.synotor.api.utils.artgrabber.AlbumArtMetadata;
import mobi.synotor.api.utils.artgrabber.ArtGrabberUtils;
import mobi.synotor.stubs.MetadataServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetadataServicesTest {

    @Before
    public void startServices() throws Exception {
        MetadataServer.start();
    }

    /** Runs the main looper until the value arrives. */
    static <T> T await(AtomicReference<T> value) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before giving up and returning null.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }

    @Test
    public void albumArtLookups() {
        // Amazon has 500x500, the archive 1200x1200: the larger wins
        AlbumArtMetadata abbey = ArtGrabberUtils.getAlbumArt("Abbey Road", "The Beatles");
        assertEquals("http://www.coverartarchive.org/image/r-abbey-large.jpg", abbey.getUrl());
        assertEquals(1200, abbey.getWidth());
        assertEquals("r-abbey", abbey.getMBID());
        // title alone: only Amazon has it
        AlbumArtMetadata help = ArtGrabberUtils.getAlbumArt("Help!");
        assertEquals("http://rcm-images.amazon.com/images/P/B000002UAM.01.LZZZZZZZ.jpg", help.getUrl());
        assertEquals(500, help.getHeight());
        // no release is titled so; the artist's "Post" is part of the title
        AlbumArtMetadata post = ArtGrabberUtils.getAlbumArt("Postcards", "Björk");
        assertEquals("r-post", post.getMBID());
        assertEquals("http://www.coverartarchive.org/image/r-post-large.jpg", post.getUrl());
        // No match yields null, with or without an artist.
        assertNull(ArtGrabberUtils.getAlbumArt("Nobody Recorded This"));
        assertNull(ArtGrabberUtils.getAlbumArt("Nobody Recorded This", "Nobody"));
    }

    @Test
    public void lookupsReleaseTheirConnections() throws Exception {
        ConnectionPool pool = ConnectionPool.getDefault();
        // the archive has no image for Help!: a 404 with a body
        assertNull(ArtGrabberUtils.getCoverArt("r-help"));
        // Every pooled connection must be idle afterwards, so the lookup left no connection in
        // use.
        assertEquals(pool.getConnectionCount(), pool.getIdleConnectionCount());
        // the Amazon check lets go of its socket
        try (ServerSocket server = new ServerSocket(0)) {
            // The local server writes a two-byte 200 response, then reads until the client closes,
            // so the task returns true only once the other side has let go of the socket. The
            // two-second timeout makes a lingering client end in an exception instead of a hang.
            FutureTask<Boolean> closed = new FutureTask<>(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n"
                            + "Content-Length: 2\r\n\r\n\u00ff\u00d8").getBytes(StandardCharsets.ISO_8859_1));
                    socket.setSoTimeout(2000);
                    InputStream in = socket.getInputStream();
                    while (in.read() != -1) { }
                    return true;
                }
            });
            new Thread(closed).start();
            // Port 0 asked the OS for a free port, which is read back here to build the URL.
            assertTrue(NetworkUtils.hasAmazonImage("http://localhost:" + server.getLocalPort() + "/B1.jpg"));
            assertTrue(closed.get());
        }
    }

    @Test
    public void batchReportsOnceAllTasksAreDone() throws Exception {
        AlbumArtGrabberBatch batch = new AlbumArtGrabberBatch();
        AtomicReference<Map<String, AlbumArtMetadata>> results = new AtomicReference<>();
        // getAndSet makes a second call of the listener fail, because it would find the first map
        // already set.
        batch.setBatchOnCompleteListener(map -> assertNull(results.getAndSet(map)));
        batch.add("Revolver");
        batch.add("Debut", "Björk");
        batch.add("Nobody Recorded This");
        batch.execute();
        Map<String, AlbumArtMetadata> map = await(results);
        // The unmatched title is left out of the map rather than mapped to null, so three titles
        // added give two entries.
        assertEquals(2, map.size());
        assertEquals("http://www.coverartarchive.org/image/r-revolver-large.jpg", map.get("Revolver").getUrl());
        assertEquals("http://rcm-images.amazon.com/images/P/B000002HCO.01.LZZZZZZZ.jpg", map.get("Debut").getUrl());
    }

    @Test
    public void coverArtTaskPrefersAmazon() throws Exception {
        AtomicReference<String> amazon = new AtomicReference<>();
        // With an ASIN whose image exists, the Amazon URL is chosen over the archive.
        new GetCoverArtTask(task -> amazon.set(task.url()), "B000002UB3", "r-abbey").execute();
        assertEquals("http://rcm-images.amazon.com/images/P/B000002UB3.01.LZZZZZZZ.jpg", await(amazon));
        AtomicReference<String> archive = new AtomicReference<>();
        // Without an ASIN, the archive image is used.
        new GetCoverArtTask(task -> archive.set(task.url()), null, "r-revolver").execute();
        assertEquals("http://www.coverartarchive.org/image/r-revolver-large.jpg", await(archive));
        AtomicReference<String> noAmazonImage = new AtomicReference<>();
        // When the Amazon check finds no image for the ASIN, the task falls back to the archive.
        new GetCoverArtTask(task -> noAmazonImage.set(task.url()), "B000002HLZ", "r-post").execute();
        assertEquals("http://www.coverartarchive.org/image/r-post-large.jpg", await(noAmazonImage));
    }

    @Test
    public void requestsOnAVolleyQueue() throws Exception {
        // A real Volley queue, with its own network and disk cache threads, on the Robolectric
        // application.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        AtomicReference<List<MusicBrainzArtist>> artists = new AtomicReference<>();
        queue.add(new MusicBrainzArtistSearchRequest.Builder("the beatles").build(artists::set, null));
        List<MusicBrainzArtist> found = await(artists);
        assertEquals("The Beatles", found.get(0).name());
        assertEquals("100", found.get(0).score());
        assertEquals("50", found.get(1).score());

        AtomicReference<RealTimeConfiguration> config = new AtomicReference<>();
        RealTimeConfigRequest request = new RealTimeConfigRequest.Builder("key", "mobi.synotor.music.player")
                .build(config::set, error -> fail(error.toString()));
        queue.add(request);
        assertFalse(await(config).isForceUpdate());
        // Once the response is delivered, the queue's cache holds it under the request's cache
        // key.
        Cache.Entry cached = queue.getCache().get(request.getCacheKey());
        // More than six days left shows that the seven-day manual TTL reached the disk cache, with
        // a day of slack.
        assertTrue(cached.ttl > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);
    }
}

/*
 * Feeds canned HTTP bodies straight to each request type's parseNetworkResponse, with no network,
 * and checks the models they yield, the URLs the builders produce and the error path for malformed
 * bodies. parse builds a NetworkResponse whose bytes are encoded with the charset parsed from the
 * given Content-Type, so each request's own decoding is tested against that charset. result also
 * asserts success and unwraps the value. The Last.fm models are read directly with Gson and the
 * Simple XML Persister, and AmazonUtils and NetworkUtils are checked as plain functions.
 */
package mobi.synotor.api;

import static org.junit.Assert.*;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobi.synotor.api.lastfm.model.Album;
import mobi.synotor.api.lastfm.model.Albums;
import mobi.synotor.api.lastfm.model.AlbumsSearchResult;
import mobi.synotor.api.lastfm.model.AlbumsSearchResultXML;
import mobi.synotor.api.lastfm.model.TopAlbum;
import mobi.synotor.api.lastfm.model.TopAlbums;
import mobi.synotor.api.musicbrainz.io.AmazonCoverArtRequest;
import mobi.synotor.api.musicbrainz.io.CoverArtMetadataRequest;
import mobi.synotor.api.musicbrainz.io.MusicBrainzArtistAlbumsSearchRequest;
import mobi.synotor.api.musicbrainz.io.MusicBrainzArtistSearchRequest;
import mobi.synotor.api.musicbrainz.io.MusicBrainzReleaseSearchRequest;
import mobi.synotor.api.musicbrainz.model.AmazonResponse;
import mobi.synotor.api.musicbrainz.model.CoverArtMetadataResult;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtist;
import mobi.synotor.api.musicbrainz.model.MusicBrainzRelease;
import mobi.synotor.api.rtconfig.io.RealTimeConfigRequest;
import mobi.synotor.api.rtconfig.model.RealTimeConfiguration;
import mobi.synotor.api.utils.AmazonUtils;
import mobi.synotor.api.utils.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/**
 * Robolectric supplies the Android classes that the requests and Volley touch, so they run on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiParsingTest {

    /**
     * Two releases: the first has a score, ASIN and artist, and the second has only a title and
     * score, to show how missing fields come back.
     */
    static final String RELEASES = "<?xml version=\"1.0\" standalone=\"yes\"?>"
            + "<metadata xmlns=\"http://musicbrainz.org/ns/mmd-1.0#\" xmlns:ext=\"http://musicbrainz.org/ns/ext-1.0#\">"
            + "<release-list><release id=\"r1\" type=\"Album Official\" ext:score=\"100\"><title>Abbey Road</title>"
            + "<asin>B000002UB3</asin><artist id=\"a1\"><name>The Beatles</name></artist></release>"
            + "<release id=\"r2\" type=\"Album Official\" ext:score=\"64\"><title>Abbey Road Live</title></release>"
            + "</release-list></metadata>";

    static <T> Response<T> parse(BaseRequest<T> request, String body, String contentType) {
        // One header drives both sides: it picks the charset used to encode the body here and is
        // handed to the request, which decodes with it.
        Map<String, String> headers = Collections.singletonMap("Content-Type", contentType);
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(
                NetworkUtils.parseCharset(headers)), headers));
    }

    @SuppressWarnings("unchecked")
    static <T> T result(BaseRequest<T> request, String body) {
        Response<T> response = parse(request, body, "text/xml; charset=UTF-8");
        // The error text becomes the failure message, so a failing parse shows why.
        assertTrue(String.valueOf(response.error), response.isSuccess());
        return response.result;
    }

    @Test
    public void releaseSearchReadsScoresAsinAndArtist() {
        List<MusicBrainzRelease> releases = result(new MusicBrainzReleaseSearchRequest.Builder("Abbey Road")
                .build(null, null), RELEASES);
        assertEquals(2, releases.size());
        MusicBrainzRelease first = releases.get(0);
        // Scores are kept as strings, read from the ext:score attribute.
        assertEquals("100", first.getScore());
        assertEquals("B000002UB3", first.getASIN());
        assertEquals("The Beatles", first.getArtistName());
        assertEquals("a1", first.getArtistId());
        // A release with no asin gives null, but a missing artist gives an empty id rather than
        // null.
        assertNull(releases.get(1).getASIN());
        assertEquals("", releases.get(1).getArtistId());
        // An HTML body must fail as a ParseError rather than yield an empty list.
        assertTrue(parse(new MusicBrainzReleaseSearchRequest.Builder("x").build(null, null), "<html/>", "text/html")
                .error instanceof ParseError);
    }

    @Test
    public void artistSearchAndArtistReleases() {
        MusicBrainzArtistSearchRequest search = new MusicBrainzArtistSearchRequest.Builder("Björk")
                .setLimit(5).build(null, null);
        // The query is URL-encoded as UTF-8, and the limit from setLimit is appended.
        assertEquals("http://musicbrainz-mirror.example:5000/ws/2/artist?query=Bj%C3%B6rk&limit=5", search.getUrl());
        // the body is decoded with the charset the headers name
        List<MusicBrainzArtist> artists = parse(search, "<metadata xmlns:ext=\"http://musicbrainz.org/ns/ext-1.0#\">"
                + "<artist-list><artist id=\"b1\" ext:score=\"97\"><name>Björk</name>"
                + "<disambiguation>singer</disambiguation></artist></artist-list></metadata>",
                "text/xml; charset=ISO-8859-1").result;
        // The ö survives only if the request decodes with ISO-8859-1; decoding those bytes as
        // UTF-8 would garble it.
        assertEquals("Björk", artists.get(0).name());
        assertEquals("97", artists.get(0).score());
        assertEquals("b1", artists.get(0).mbid());
        // A non-XML body yields a ParseError even when the header names no charset.
        assertTrue(parse(search, "not xml", "text/xml").error instanceof ParseError);

        // Releases nested under an artist lookup come back as the same MusicBrainzRelease list.
        List<MusicBrainzRelease> releases = result(new MusicBrainzArtistAlbumsSearchRequest.Builder("b1")
                .build(null, null), "<metadata><artist id=\"b1\" type=\"Person\"><name>Björk</name><release-list>"
                + "<release id=\"r9\" type=\"Album Official\"><title>Debut</title><asin>B1</asin></release>"
                + "</release-list></artist></metadata>");
        assertEquals("Debut", releases.get(0).getName());
        // A lookup result carries no ext:score, yet its score reads as 100.
        assertEquals("100", releases.get(0).getScore());
        assertEquals("B1", releases.get(0).getASIN());
    }

    @Test
    public void coverArtAmazonAndBadBody() {
        MusicBrainzRelease release = result(new MusicBrainzReleaseSearchRequest.Builder("Abbey Road")
                .build(null, null), RELEASES).get(0);
        // The builder takes the whole release and uses its id in the URL.
        CoverArtMetadataRequest request = new CoverArtMetadataRequest.Builder(release).build(null, null);
        assertEquals("http://www.coverartarchive.org/release/r1", request.getUrl());
        CoverArtMetadataResult metadata = result(request, "{\"images\":[{\"front\":true,\"image\":\"http://x/r1.jpg\","
                + "\"thumbnails\":{\"small\":\"http://x/r1-250.jpg\",\"large\":\"http://x/r1-500.jpg\"}}],"
                + "\"release\":\"http://musicbrainz.org/release/r1\"}");
        // getImageUrl returns the large thumbnail and getImageThumbnailUrl the small one, not the
        // full image field.
        assertEquals("http://x/r1-500.jpg", metadata.getImageUrl());
        assertEquals("http://x/r1-250.jpg", metadata.getImageThumbnailUrl());
        // The result carries the very release instance it was built from, checked by identity.
        assertSame(release, metadata.musicBrainzRelease());
        // A truncated JSON body must surface as a ParseError.
        assertTrue(parse(request, "{\"images\": [", "application/json").error instanceof ParseError);

        AmazonCoverArtRequest amazon = new AmazonCoverArtRequest.Builder(release).build(null, null);
        // The URL is built from the release's ASIN.
        assertEquals("http://rcm-images.amazon.com/images/P/B000002UB3.01.LZZZZZZZ.jpg", amazon.getUrl());
        // The returned AmazonResponse is checked only for the release instance and the request
        // URL.
        AmazonResponse image = result(amazon, "\u00ff\u00d8");
        assertSame(release, image.musicBrainzRelease());
        assertEquals(amazon.getUrl(), image.getImageUrl());
    }

    @Test
    public void realTimeConfigurationPostsParamsAndCachesForTheTtl() {
        RealTimeConfigRequest request = new RealTimeConfigRequest.Builder("key", "mobi.synotor.music.player")
                .build(null, null);
        // 1 is Volley's Request.Method.POST.
        assertEquals(1, request.getMethod());
        // The builder's application id and package name become query parameters.
        assertEquals("https://rtconfig.example/config?application_id=key&package=mobi.synotor.music.player",
                request.getUrl());
        // the server asks for no caching; the manual strategy keeps it seven days anyway
        Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-cache");
        Response<RealTimeConfiguration> response = request.parseNetworkResponse(new NetworkResponse(
                "{\"force_update\":true,\"update_url\":\"market://u\",\"version_codes\":[3,4]}"
                        .getBytes(StandardCharsets.UTF_8), headers));
        RealTimeConfiguration config = response.result;
        assertTrue(config.isForceUpdate());
        assertEquals("market://u", config.getUpdateUrl());
        assertArrayEquals(new int[]{3, 4}, config.getVersionCodes());
        Cache.Entry entry = response.cacheEntry;
        long week = 7L * 24 * 3600 * 1000;
        // ttl is an absolute time in milliseconds and week is 604,800,000 ms, so the entry must
        // expire about seven days from now, with one minute of slack for the test's own run time.
        assertTrue(Math.abs(entry.ttl - System.currentTimeMillis() - week) < 60000);
        assertFalse(entry.isExpired());

        // An empty object parses to defaults: no forced update and an empty, non-null version
        // list.
        RealTimeConfiguration defaults = result(request, "{}");
        assertFalse(defaults.isForceUpdate());
        assertEquals(0, defaults.getVersionCodes().length);
        // A truncated array fails as a ParseError.
        assertTrue(parse(request, "[1,", "application/json").error instanceof ParseError);
    }

    @Test
    public void lastFmModels() throws Exception {
        Gson gson = new Gson();
        // Four sizes are given, so the models can pick large for the thumbnail and extralarge for
        // the image.
        String image = "\"image\":[{\"#text\":\"s\",\"size\":\"small\"},{\"#text\":\"m\",\"size\":\"medium\"},"
                + "{\"#text\":\"l\",\"size\":\"large\"},{\"#text\":\"xl\",\"size\":\"extralarge\"}]";
        // two images: neither a large nor an extralarge one
        String twoImages = "\"image\":[{\"#text\":\"s\",\"size\":\"small\"},{\"#text\":\"m\",\"size\":\"medium\"}]";
        // Three matches: one with full images, one with no image field at all, and one with only
        // small and medium images.
        String results = "{\"results\":{\"opensearch:Query\":{\"#text\":\"\",\"role\":\"request\"},"
                + "\"opensearch:totalResults\":\"1\",\"albummatches\":{\"album\":[{\"name\":\"For Emma\","
                + "\"artist\":\"Bon Iver\"," + image + "},{\"name\":\"Blood Bank\",\"artist\":\"Bon Iver\"},"
                + "{\"name\":\"Skinny Love\"," + twoImages + "}]}}}";
        List<Album> albums = gson.fromJson(results, Albums.class).getAlbums();
        assertEquals("For Emma", albums.get(0).getName());
        // The thumbnail comes from the large entry and the image from extralarge.
        assertEquals("l", albums.get(0).getImageThumbnailUrl());
        assertEquals("xl", albums.get(0).getImageUrl());
        // An album without images gives null rather than an exception.
        assertNull(albums.get(1).getImageUrl());
        assertNull(albums.get(2).getImageThumbnailUrl());
        assertNull(albums.get(2).getImageUrl());

        String search = "{\"results\":{\"opensearch:Query\":{\"role\":\"request\",\"searchTerms\":\"bon iver\"},"
                + "\"opensearch:totalResults\":\"3\",\"opensearch:startIndex\":\"0\",\"opensearch:itemsPerPage\":\"30\","
                + "\"albummatches\":{\"album\":[{\"name\":\"Blood Bank\",\"artist\":\"Bon Iver\"}]},"
                + "\"@attr\":{\"for\":\"bon iver\"}}}";
        // The search wrapper still parses with its opensearch paging fields and @attr.
        assertEquals("Bon Iver", gson.fromJson(search, AlbumsSearchResult.class).getAlbums().get(0).getArtist());
        String xml = "<lfm status=\"ok\"><results for=\"bon iver\" xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">"
                + "<opensearch:totalResults>2</opensearch:totalResults><albummatches><album><name>For Emma</name>"
                + "<artist>Bon Iver</artist><id>1</id><url>u</url><image size=\"small\">s</image><image size=\"medium\">m"
                + "</image><image size=\"large\">l</image><image size=\"extralarge\">xl</image><streamable>0</streamable>"
                + "<mbid>e</mbid></album><album><name>Blood Bank</name><artist>Bon Iver</artist></album></albummatches></results></lfm>";
        // false makes the read non-strict, so elements the model does not map are skipped rather
        // than failing the read.
        List<Album> matches = new Persister().read(AlbumsSearchResultXML.class, xml, false).getAlbums();
        assertEquals(2, matches.size());
        assertEquals("Bon Iver", matches.get(0).getArtist());
        // Image sizes map the same way as in the JSON form.
        assertEquals("l", matches.get(0).getImageThumbnailUrl());
        assertEquals("xl", matches.get(0).getImageUrl());
        assertEquals("Blood Bank", matches.get(1).getName());
        assertNull(matches.get(1).getImageUrl());

        String top = "{\"topalbums\":{\"album\":[{\"name\":\"Grim\",\"playcount\":\"208924156\",\"artist\":"
                + "{\"name\":\"Motorhead\"}," + image + ",\"@attr\":{\"rank\":\"1\"}},{\"name\":\"Ace\"," + twoImages
                + "}],\"@attr\":{\"page\":\"1\"}}}";
        // Top albums nest the artist as an object, yet getArtist returns its name as a string.
        List<TopAlbum> topAlbums = gson.fromJson(top, TopAlbums.class).getAlbums();
        assertEquals("Motorhead", topAlbums.get(0).getArtist());
        assertEquals("xl", topAlbums.get(0).getImageUrl());
        assertNull(topAlbums.get(1).getImageThumbnailUrl());
        assertNull(topAlbums.get(1).getImageUrl());
    }

    @Test
    public void amazonUrlsAndCharsets() {
        // The thumbnail and full image URLs differ only in the size code after the ASIN.
        assertEquals("http://rcm-images.amazon.com/images/P/B01.01.MZZZZZZZ.jpg", AmazonUtils.getImageThumbnailURL("B01"));
        assertEquals("http://www.amazon.com/exec/obidos/ASIN/B01?tag=YOUR_ASSOCIATE_TAG", AmazonUtils.getItemURL("B01"));
        // Spaces in the keywords are encoded as %20.
        assertEquals("http://www.amazon.com/gp/search?ie=UTF8&keywords=massive%20attack&tag=YOUR_ASSOCIATE_TAG"
                + "&index=music&linkCode=ur2&camp=1789&creative=9325", AmazonUtils.getSearchUrl("massive attack"));
        assertEquals("ISO-8859-1", NetworkUtils.parseCharset(
                Collections.singletonMap("Content-Type", "text/html; charset=ISO-8859-1")).name());
        // An unparseable charset name falls back to UTF-8, and so does a missing Content-Type.
        assertEquals("UTF-8", NetworkUtils.parseCharset(
                Collections.singletonMap("Content-Type", "text/html; charset=nope!")).name());
        assertEquals("UTF-8", NetworkUtils.parseCharset(Collections.<String, String>emptyMap()).name());
    }
}

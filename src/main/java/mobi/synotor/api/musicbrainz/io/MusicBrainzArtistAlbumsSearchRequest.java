/*
 * Volley request that lists an artist's releases from a MusicBrainz mirror's version-1 XML web
 * service. The Builder appends the artist MBID to the artist path and adds the "type" and "inc"
 * parameters. parseResponse strips the XML declaration, reads the rest with Simple XML into
 * MusicBrainzArtistAlbumsSearchResult and returns its list, substituting an empty list for null.
 */
package mobi.synotor.api.musicbrainz.io;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import mobi.synotor.api.BaseRequest;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtistAlbumsSearchResult;
import mobi.synotor.api.musicbrainz.model.MusicBrainzRelease;

import org.json.JSONException;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

/**
 * Query for all the albums from the given artist's mbid
 */
public class MusicBrainzArtistAlbumsSearchRequest extends BaseRequest<List<MusicBrainzRelease>> {

    public static class Builder {
        private String artist;

        public Builder(String artistId) {
            artist = artistId;
        }

        public MusicBrainzArtistAlbumsSearchRequest build(
                Response.Listener<List<MusicBrainzRelease>> listener,
                Response.ErrorListener errorListener) {

            Settings settings = new Settings(Method.GET,
                    "http://musicbrainz-mirror.example:5000" + URL_EXT + artist);
            // XML output is requested because parseResponse reads the body with Simple XML, not
            // Gson.
            settings.setGetParam("type", "xml");
            settings.setGetParam("inc", "sa-Official");

            return new MusicBrainzArtistAlbumsSearchRequest(settings, listener,
                    errorListener);
        }


    }

    /**
     * The trailing slash lets the builder append the MBID directly; an MBID "abc" gives a path
     * ending in /ws/1/artist/abc.
     */
    private static final String URL_EXT = "/ws/1/artist/";

    private static final String TAG = MusicBrainzArtistAlbumsSearchRequest.class.getSimpleName();

    private MusicBrainzArtistAlbumsSearchRequest(Settings settings,
                                                Response.Listener<List<MusicBrainzRelease>> listener,
                                                Response.ErrorListener errorListener) {
        super(settings, listener, errorListener);
    }

    @Override
    protected List<MusicBrainzRelease> parseResponse(String response) throws JsonSyntaxException, JSONException, VolleyError {
        // Only this exact declaration text is removed; one with other attributes, spacing or quote
        // marks stays in the string.
        response = response.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
        // HyphenStyle maps camel-case Java names to hyphenated XML names, so a field releaseList
        // matches an element release-list.
        Style style = new HyphenStyle();
        Format format = new Format(style);
        Serializer serial = new Persister(format);
        List<MusicBrainzRelease> releases = null;
        try {
            MusicBrainzArtistAlbumsSearchResult result = serial.read(MusicBrainzArtistAlbumsSearchResult.class,
                    response, false);
            releases = result.getList();
            // A null list becomes an empty one, so a successful response never gives the listener
            // null.
            if ( releases == null ) releases = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure goes to the error listener, so it is told apart from an artist with no
            // releases.
            throw new ParseError(e);
        }
        return releases;
    }


}

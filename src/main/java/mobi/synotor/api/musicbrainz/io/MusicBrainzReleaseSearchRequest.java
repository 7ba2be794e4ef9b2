/*
 * Volley request that searches releases by title on a MusicBrainz mirror's version-1 web service.
 * The Builder stores the title, and build() sends it as the "title" parameter with XML output
 * requested. parseResponse strips the standalone XML declaration, reads the body with Simple XML
 * using hyphenated names into MusicBrainzReleaseSearchResult, and returns its release list exactly
 * as the result gives it.
 */
package mobi.synotor.api.musicbrainz.io;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import mobi.synotor.api.BaseRequest;
import mobi.synotor.api.musicbrainz.model.MusicBrainzRelease;
import mobi.synotor.api.musicbrainz.model.MusicBrainzReleaseSearchResult;

import org.json.JSONException;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

/**
 * Query for all the albums by the album name
 */
public class MusicBrainzReleaseSearchRequest extends BaseRequest<List<MusicBrainzRelease>> {

    public static class Builder {
        private final String album;

        public Builder(String album) {
            // The title is passed as given; any encoding into the query string is left to
            // setGetParam and Settings.
            this.album = album;
        }

        public MusicBrainzReleaseSearchRequest build(
                Response.Listener<List<MusicBrainzRelease>> listener,
                Response.ErrorListener errorListener) {

            Settings settings = new Settings(Method.GET,
                    "http://musicbrainz-mirror.example:5000" + URL_EXT);
            // XML output is requested because the body is read with Simple XML rather than Gson.
            settings.setGetParam("type", "xml");
            settings.setGetParam("title", album);
            return new MusicBrainzReleaseSearchRequest(settings, listener,
                    errorListener);
        }


    }

    /**
     * The base path alone is used; the search is carried entirely by the parameters.
     */
    private static final String URL_EXT = "/ws/1/release";

    private static final String TAG = MusicBrainzReleaseSearchRequest.class.getSimpleName();

    private MusicBrainzReleaseSearchRequest(Settings settings,
                                             Response.Listener<List<MusicBrainzRelease>> listener,
                                             Response.ErrorListener errorListener) {
        super(settings, listener, errorListener);
    }

    @Override
    protected List<MusicBrainzRelease> parseResponse(String response) throws JsonSyntaxException, JSONException, VolleyError {
        // Only the exact standalone="yes" declaration text is removed before parsing.
        response = response.replace("<?xml version=\"1.0\" standalone=\"yes\"?>", "");
        Style style = new HyphenStyle();
        Format format = new Format(style);
        Serializer serial = new Persister(format);
        List<MusicBrainzRelease> releases = null;
        try {
            // The false argument makes the read non-strict, so unmapped elements and attributes
            // are skipped.
            MusicBrainzReleaseSearchResult result = serial.read(MusicBrainzReleaseSearchResult.class,
                    response, false);
            // Unlike the two other MusicBrainz search requests, there is no substitution here, so
            // whatever getList returns, null included, reaches the listener.
            releases = result.getList();
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure goes to the error listener.
            throw new ParseError(e);
        }
        return releases;
    }


}

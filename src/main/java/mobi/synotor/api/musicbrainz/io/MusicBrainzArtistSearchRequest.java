/*
 * Volley request that searches artists by free text on a MusicBrainz mirror's version-2 web
 * service. The Builder holds the query and optional limit, page and score, each turned into a
 * string only when its setter is called; build() adds the query and any set values through
 * setGetParam. parseResponse strips the standalone XML declaration, reads the body with Simple XML
 * into MusicBrainzArtistSearchResult, and returns its artist list, or a new empty list when there
 * is none.
 */
package mobi.synotor.api.musicbrainz.io;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import mobi.synotor.api.BaseRequest;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtist;
import mobi.synotor.api.musicbrainz.model.MusicBrainzArtistSearchResult;

import org.json.JSONException;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

/**
 * Search for artists matching the given query
 */
public class MusicBrainzArtistSearchRequest extends BaseRequest<List<MusicBrainzArtist>> {

    /**
     * Builds a v2 artist search. Limit, page and score are optional and are sent only when set.
     */
    public static class Builder {
        private final String mQuery;
        /**
         * These three stay null until their setter is called, and null is what keeps them out of
         * the request.
         */
        private String limit;
        private String page;
        private String score;

        public Builder(String query) {
            this.mQuery = query;
        }

        /**
         * Each setter returns this so calls chain, e.g. new Builder(q).setLimit(10).setPage(2);
         * the int is stored as text, so 10 becomes "10".
         */
        public Builder setLimit(int limit) {
            this.limit = Integer.toString(limit);
            return this;
        }

        public Builder setPage(int page) {
            this.page = Integer.toString(page);
            return this;
        }

        public Builder setScore(int score) {
            this.score = Integer.toString(score);
            return this;
        }

        public MusicBrainzArtistSearchRequest build(
                Response.Listener<List<MusicBrainzArtist>> listener,
                Response.ErrorListener errorListener) {

            // Unlike the version-1 artist request, nothing is appended to the path; the search
            // text travels only as the "query" parameter.
            Settings settings = new Settings(Method.GET,
                    "http://musicbrainz-mirror.example:5000" + URL_EXT);
            settings.setGetParam("query", mQuery);

            // Leaving unset values out lets the service apply its own defaults instead of
            // receiving "null" or zero.
            if (limit != null) {
                settings.setGetParam("limit", limit);
            }

            if (page != null) {
                settings.setGetParam("page", page);
            }

            if (score != null) {
                settings.setGetParam("score", score);
            }

            return new MusicBrainzArtistSearchRequest(settings, listener,
                    errorListener);
        }


    }

    /**
     * No trailing slash, since the path is used as is and never extended.
     */
    private static final String URL_EXT = "/ws/2/artist";

    private static final String TAG = MusicBrainzArtistSearchRequest.class.getSimpleName();

    private MusicBrainzArtistSearchRequest(Settings settings,
                                              Response.Listener<List<MusicBrainzArtist>> listener,
                                              Response.ErrorListener errorListener) {
        super(settings, listener, errorListener);
    }

    @Override
    protected List<MusicBrainzArtist> parseResponse(String response) throws JsonSyntaxException, JSONException, VolleyError {
        // Removes the declaration form with standalone="yes", which differs from the one the
        // version-1 artist-albums request removes; any other form stays in the string.
        response = response.replace("<?xml version=\"1.0\" standalone=\"yes\"?>", "");
        Style style = new HyphenStyle();
        Format format = new Format(style);
        // HyphenStyle maps camel-case field names to hyphenated element names, and the non-strict
        // read below skips elements with no mapped field.
        Serializer serial = new Persister(format);
        List<MusicBrainzArtist> artists = null;
        try {
            MusicBrainzArtistSearchResult result = serial.read(MusicBrainzArtistSearchResult.class,
                    response, false);
            artists = result.getList();
            // Both a null and an empty list are replaced by a new ArrayList, so the listener
            // always gets a non-null list on success.
            if ( artists == null || artists.isEmpty() ) artists = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure, including an unexpected root element, goes to the error listener.
            throw new ParseError(e);
        }
        return artists;
    }


}

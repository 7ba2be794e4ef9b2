/*
 * Volley request that checks for an Amazon cover image for one MusicBrainz release. The Builder
 * reads the release's ASIN once, and build() creates a GET to the image URL AmazonUtils derives
 * from it, attaching the release. On response, parseResponse never reads the body; it returns an
 * AmazonResponse holding the release and its derived image URL, so the listener can match image to
 * release.
 */
package mobi.synotor.api.musicbrainz.io;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import mobi.synotor.api.BaseRequest;
import mobi.synotor.api.musicbrainz.model.AmazonResponse;
import mobi.synotor.api.musicbrainz.model.MusicBrainzRelease;
import mobi.synotor.api.utils.AmazonUtils;

import org.json.JSONException;

/**
 * Request the album art for a desired release given its information w/ relationships.
 */
public class AmazonCoverArtRequest extends BaseRequest<AmazonResponse> {

    public static class Builder {
        private final String asin;
        private final MusicBrainzRelease release;

        public Builder (MusicBrainzRelease release) {
            this.release = release;
            this.asin = release.getASIN();
        }
        /**
         * The constructor is private, so build is the only way to create this request and always
         * sets release before the request can run.
         */
        public AmazonCoverArtRequest build(
                Response.Listener<AmazonResponse> listener,
                Response.ErrorListener errorListener) {
            Settings settings = new Settings(Method.GET, AmazonUtils.getImageURL(asin));
            AmazonCoverArtRequest req = new AmazonCoverArtRequest(settings, listener,
                    errorListener);
            req.release = release;
            return req;
        }
    }

    private MusicBrainzRelease release;

    private static final String TAG = AmazonCoverArtRequest.class.getSimpleName();

    private AmazonCoverArtRequest(Settings settings,
                                 Response.Listener<AmazonResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(settings, listener, errorListener);
    }

    @Override
    protected AmazonResponse parseResponse(String s) throws JsonSyntaxException, JSONException, VolleyError {
        AmazonResponse response = new AmazonResponse();
        response.release(release);
        // Recomputes the URL from release.getASIN() rather than the builder's stored asin; the two
        // match unless the release's ASIN changes after the builder is made.
        response.url(AmazonUtils.getImageURL(release.getASIN()));
        return response;
    }
}

/*
 * Volley request that fetches Cover Art Archive JSON metadata for one MusicBrainz release. The
 * Builder takes the release's ID, and build() appends it to the Cover Art Archive release path and
 * ties the release to the request. parseResponse deserializes the body with Gson into
 * CoverArtMetadataResult and stamps it with that release, so a listener receiving several results
 * can tell which release each belongs to.
 */
package mobi.synotor.api.musicbrainz.io;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import mobi.synotor.api.BaseRequest;
import mobi.synotor.api.musicbrainz.model.CoverArtMetadataResult;
import mobi.synotor.api.musicbrainz.model.MusicBrainzRelease;

import org.json.JSONException;

/**
 * https://coverartarchive.org/release/b669b9cf-b76c-4f34-8683-0ac1ecf301aa
 */
public class CoverArtMetadataRequest extends BaseRequest<CoverArtMetadataResult> {

    private static final String TAG = CoverArtMetadataRequest.class.getSimpleName();

    public static class Builder {
        private final String mReleaseMBID;
        private final MusicBrainzRelease release;
        public Builder(MusicBrainzRelease release) {
            this.release = release;
            mReleaseMBID = release.getId();
        }

        /**
         * Because the constructor is private, this is the only path that sets release, which
         * parseResponse needs.
         */
        public CoverArtMetadataRequest build(Response.Listener<CoverArtMetadataResult> listener, Response.ErrorListener errorListener) {
            Settings settings = new Settings(Method.GET,
                    "http://www.coverartarchive.org/release/" + mReleaseMBID);
            CoverArtMetadataRequest req = new CoverArtMetadataRequest(settings, listener, errorListener);
            req.release = release;
            return req;
        }
    }

    private CoverArtMetadataRequest(Settings settings,
                                    Response.Listener<CoverArtMetadataResult> listener,
                                    Response.ErrorListener errorListener) {
        super(settings, listener, errorListener);
    }

    private MusicBrainzRelease release;

    @Override
    protected CoverArtMetadataResult parseResponse(String response) throws JsonSyntaxException, JSONException, VolleyError {
        // A fresh default Gson per response; fields map by the result class's own names and
        // annotations.
        Gson gson = new GsonBuilder().create();
        CoverArtMetadataResult result = gson.fromJson(response, CoverArtMetadataResult.class);
        // Attaching the release here is what lets a listener handling several of these requests
        // know which one answered.
        result.musicBrainzRelease(release);
        return result;
    }
}

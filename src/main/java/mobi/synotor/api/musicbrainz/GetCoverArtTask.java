package mobi.synotor.api.musicbrainz;

import android.os.AsyncTask;

import mobi.synotor.api.utils.AmazonUtils;
import mobi.synotor.api.utils.NetworkUtils;
import mobi.synotor.api.utils.artgrabber.ArtGrabberUtils;

/**
 * A Task for retreiving the URL for getting the cover art of an album.
 *
 */
public class GetCoverArtTask extends AsyncTask<Void, Void, String> {

    /**
     * Set only in onPostExecute, so it is null until the task completes.
     */
    private String url;
    private String asin;
    private final String mbid;
    private OnTaskCompleteListener listener;

    /**
     * The listener may be null, in which case completion goes unreported.
     */
    public GetCoverArtTask(OnTaskCompleteListener l, String asin, String mbid) {
        this.asin = asin;
        this.mbid = mbid;
        listener = l;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Prefer the Amazon image; fall back to the cover art looked up
        // by the release MBID when there is none
        String amazonUrl = AmazonUtils.getImageURL(asin);
        // The null check runs first, so hasAmazonImage is never probed for a release without an
        // ASIN.
        if (asin == null || !NetworkUtils.hasAmazonImage(amazonUrl)) {
            amazonUrl = ArtGrabberUtils.getCoverArt(mbid);
        }
        return amazonUrl;
    }

    /**
     * Runs on the UI thread. The url is stored before the listener is notified, so url() is ready
     * inside the callback.
     */
    @Override
    protected void onPostExecute(String result) {
        url = result;
        if (listener != null) {
            listener.onTaskComplete(this);
        }
    }

    public String mbid() {
        return mbid;
    }

    public String asin() {
        return asin;
    }

    public String url() {
        return url;
    }

    public interface OnTaskCompleteListener {
        public void onTaskComplete(GetCoverArtTask task);
    }

}

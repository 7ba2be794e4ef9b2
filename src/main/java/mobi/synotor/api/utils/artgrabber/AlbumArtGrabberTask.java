/*
 * Runs one album-art lookup off the main thread and hands the result back to its listener.
 * doInBackground uses the artist-aware lookup when an artist was given and logs the elapsed time.
 * onPostExecute then passes the task itself, the album and the result, which may be null, to the
 * listener so a batch can remove that task from its queue.
 */
package mobi.synotor.api.utils.artgrabber;

import android.os.AsyncTask;
import android.util.Log;

public class AlbumArtGrabberTask extends AsyncTask<Void, Void, AlbumArtMetadata> {

  private static final String TAG = AlbumArtGrabberTask.class.getSimpleName();

  private OnTaskCompleteListener listener;
  private String album;
  private String artist;

  public AlbumArtGrabberTask(OnTaskCompleteListener listener, String album) {
    // The artist stays null, which selects the album-only lookup.
    init(listener, album, null);
  }

  public AlbumArtGrabberTask(OnTaskCompleteListener listener, String album, String artist) {
    init(listener, album, artist);
  }

  private void init(OnTaskCompleteListener listener, String album, String artist) {
    this.listener = listener;
    this.album = album;
    this.artist = artist;
  }

  @Override
  protected AlbumArtMetadata doInBackground(Void... params) {
    AlbumArtMetadata albumArtMetadata;
    long start = System.currentTimeMillis();
    if(artist == null) {
      albumArtMetadata = ArtGrabberUtils.getAlbumArt(album);
    } else {
      albumArtMetadata = ArtGrabberUtils.getAlbumArt(album, artist);
    }
    long stop = System.currentTimeMillis();
    // Integer division truncates to whole seconds, so 1999 ms logs as 1.
    long total = (stop - start) / 1000;
    Log.v(TAG, album + " " + total + " (sec)");
    return albumArtMetadata;
  }

  @Override
  protected void onPostExecute(AlbumArtMetadata albumArtMetadata) {
    listener.onTaskComplete(this, album, albumArtMetadata);
  }

  interface OnTaskCompleteListener {
    void onTaskComplete(AlbumArtGrabberTask task, String albumTitle, AlbumArtMetadata
        albumArtMetadata);
  }
}

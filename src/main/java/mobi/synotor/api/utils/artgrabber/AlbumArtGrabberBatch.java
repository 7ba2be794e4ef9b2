/*
 * Collects album-art lookups as AlbumArtGrabberTask instances, runs them together, and reports
 * once when the last one finishes. Each add queues a task that calls back into this object;
 * onTaskComplete removes that task from the queue and stores any non-null result by album title.
 * When the queue empties, the listener receives a copy of all results. Tasks must be added before
 * execute, and with none queued the listener is never called.
 */
package mobi.synotor.api.utils.artgrabber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumArtGrabberBatch implements AlbumArtGrabberTask.OnTaskCompleteListener {

  private static final String TAG = AlbumArtGrabberBatch.class.getSimpleName();

  private OnBatchCompleteListener listener;

  private final ArrayList<AlbumArtGrabberTask> taskQueue = new ArrayList<>();
  private final HashMap<String, AlbumArtMetadata> results = new HashMap<>();

  public void setBatchOnCompleteListener(OnBatchCompleteListener listener) {
    this.listener = listener;
  }

  public void add(String album) {
    taskQueue.add(new AlbumArtGrabberTask(this, album));
  }

  public void add(String album, String artist) {
    taskQueue.add(new AlbumArtGrabberTask(this, album, artist));
  }

  public void cancel() {
    for(AlbumArtGrabberTask task : taskQueue) {
      task.cancel(true);
    }
  }

  public void execute() {
    for(AlbumArtGrabberTask task : taskQueue) {
      task.execute();
    }
  }

  @Override
  public void onTaskComplete(AlbumArtGrabberTask task, String album, AlbumArtMetadata
      albumArtMetadata) {
    // A repeated album title overwrites the earlier result.
    taskQueue.remove(task);
    if(album != null && albumArtMetadata != null) {
      results.put(album, albumArtMetadata);
    }
    if(taskQueue.isEmpty() && listener != null) listener.onBatchComplete(new HashMap<>(results));
  }

  public interface OnBatchCompleteListener {
    void onBatchComplete(Map<String, AlbumArtMetadata> results);
  }
}

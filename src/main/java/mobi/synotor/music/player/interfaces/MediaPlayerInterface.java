/*
 * A callback contract for queue, play-state and metadata changes, plus a general refresh request.
 */
package mobi.synotor.music.player.interfaces;

public interface MediaPlayerInterface {

	void onQueueChanged();

	void onPlayStateChanged();

	void onMetaChanged();
	
	void refresh();
}

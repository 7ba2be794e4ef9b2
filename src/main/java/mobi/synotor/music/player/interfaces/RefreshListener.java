/*
 * A single-method callback that an implementer receives when it should reload whatever it
 * displays.
 */
package mobi.synotor.music.player.interfaces;

public interface RefreshListener {

	void refresh();
}

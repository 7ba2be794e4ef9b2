/*
 * A single accessor through which an implementer hands out its CursorAdapter to callers.
 */
package mobi.synotor.music.player.interfaces;

import android.widget.CursorAdapter;

public interface AdapterHolder {
	public CursorAdapter getAdapter();
}

/*
 * Exposes the music player service handle and the sliding-up panel layout to callers of the
 * implementing object.
 */
package mobi.synotor.music.player.interfaces;

import mobi.synotor.music.player.ui.widgets.SlidingUpPanelLayout;

public interface MediaServiceListener {

	IPixiMusicPlayerService getMediaService();

	SlidingUpPanelLayout getSlideUpPanel();
}

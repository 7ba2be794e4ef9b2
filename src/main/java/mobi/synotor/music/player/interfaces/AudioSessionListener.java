/*
 * A single-method contract that lets callers obtain an audio session id from the implementing
 * object.
 */
package mobi.synotor.music.player.interfaces;

public interface AudioSessionListener {
    int getAudioSessionId();
}

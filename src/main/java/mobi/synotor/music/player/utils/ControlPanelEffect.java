/*
 * Keeps equalizer settings per package in SharedPreferences and pushes them onto one Equalizer per
 * audio session, which is created on first request and cached in a static map. Each setter commits
 * the value first and only then applies it to the session's Equalizer if one exists. A value saved
 * while no Equalizer could be made therefore still takes effect when initEffectsPreferences later
 * reads every band back. Band levels are stored under the key name with the band number appended,
 * and all reads fall back to 0 or false.
 */
package mobi.synotor.music.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.util.Log;

import java.util.HashMap;

/**
 * The audio effects of a playing session: the values are kept in SharedPreferences of the
 * package and applied to an Equalizer on that session.
 */
public class ControlPanelEffect {

    private static final String TAG = ControlPanelEffect.class.getSimpleName();
    /**
     * Shared by all callers and guarded by synchronizing on the map itself; entries are only ever
     * added, so a cached Equalizer lives as long as the process.
     */
    private static final HashMap<Integer, Equalizer> sEqualizers = new HashMap<Integer, Equalizer>();

    public enum Key {
        /** the effects on or off */
        global_enabled,
        /** the level of a band, in millibels */
        eq_band_level
    }

    private static SharedPreferences getPreferences(Context context, String packageName) {
        return context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    /**
     * The Equalizer of the session, or null when the session has none.
     */
    public static Equalizer getEqualizer(int audioSession) {
        synchronized (sEqualizers) {
            Equalizer equalizer = sEqualizers.get(audioSession);
            // A session of 0 or below gets no new Equalizer and yields null unless one is already
            // cached; a failed construction is logged but not cached, so the next call tries
            // again.
            if (equalizer == null && audioSession > 0) {
                try {
                    equalizer = new Equalizer(0, audioSession);
                    sEqualizers.put(audioSession, equalizer);
                } catch (RuntimeException e) {
                    Log.e(TAG, "no equalizer for session " + audioSession, e);
                }
            }
            return equalizer;
        }
    }

    /**
     * Applies the stored values to the session's Equalizer.
     */
    public static void initEffectsPreferences(Context context, String packageName, int audioSession) {
        Equalizer equalizer = getEqualizer(audioSession);
        if (equalizer != null) {
            // Every band the device reports is set from its stored value, and a band never saved
            // reads as 0 millibels.
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                equalizer.setBandLevel(band, (short) getParameterInt(context, packageName, audioSession,
                        Key.eq_band_level, band));
            }
            equalizer.setEnabled(getParameterBoolean(context, packageName, audioSession, Key.global_enabled));
        }
    }

    public static boolean getParameterBoolean(Context context, String packageName, int audioSession, Key key) {
        return getPreferences(context, packageName).getBoolean(key.toString(), false);
    }

    public static void setParameterBoolean(Context context, String packageName, int audioSession, Key key,
                                           boolean value) {
        getPreferences(context, packageName).edit().putBoolean(key.toString(), value).commit();
        Equalizer equalizer = getEqualizer(audioSession);
        if (key == Key.global_enabled && equalizer != null) {
            equalizer.setEnabled(value);
        }
    }

    public static int getParameterInt(Context context, String packageName, int audioSession, Key key, int band) {
        // The key is the enum name plus the band number; for example, band 2 is stored under
        // eq_band_level2.
        return getPreferences(context, packageName).getInt(key.toString() + band, 0);
    }

    public static void setParameterInt(Context context, String packageName, int audioSession, Key key, int band,
                                       int value) {
        getPreferences(context, packageName).edit().putInt(key.toString() + band, value).commit();
        Equalizer equalizer = getEqualizer(audioSession);
        if (key == Key.eq_band_level && equalizer != null) {
            equalizer.setBandLevel((short) band, (short) value);
        }
    }
}

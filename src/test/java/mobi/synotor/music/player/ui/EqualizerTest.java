/*
 * Drives the equalizer screen end to end. A song played from the launcher creates an audio
 * session, and the equalizer menu opens EqualizerActivity for that session. The test checks the
 * screen against the Equalizer that ControlPanelEffect keeps for the same session. The static
 * helpers read the power icon, and each band row's seek bar and frequency label, by child index in
 * eq_bands. Turning power on, moving a band and reopening the screen must all agree with the
 * effect's state.
 */
package mobi.synotor.music.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.utils.ControlPanelEffect;
import mobi.synotor.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    /**
     * Returns the drawable resource id that the power item's icon was created from, so the on and
     * off icons can be told apart.
     */
    static int icon(EqualizerActivity activity) {
        ActionMenuItemView power = (ActionMenuItemView) activity.findViewById(R.id.menu_settings);
        return shadowOf(power.getItemData().getIcon()).getCreatedFromResId();
    }

    /**
     * Band 2 is the third child of eq_bands; the index must be below the number of rows, or
     * getChildAt returns null.
     */
    static SeekBar band(EqualizerActivity activity, int band) {
        return (SeekBar) ((ViewGroup) activity.findViewById(R.id.eq_bands)).getChildAt(band).findViewById(R.id.eq_band_level);
    }

    static String label(EqualizerActivity activity, int band) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.eq_bands)).getChildAt(band)
                .findViewById(R.id.eq_band_frequency)).getText().toString();
    }

    @Test
    public void equalizerOfThePlayingSession() throws Exception {
        Phone.setUp();
        SearchActivity search = LibraryTest.launch();
        LibraryTest.click((ListView) search.findViewById(android.R.id.list), "Harbour");
        shadowOf(search).clickMenuItem(R.id.menu_equalizer);
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The playing track's session must travel in the "id" extra, or the screen would control
        // another session.
        int session = search.getAudioSessionId();
        assertEquals(session, intent.getIntExtra("id", 0));
        EqualizerActivity activity = (EqualizerActivity) Phone.start(intent).get();
        Equalizer equalizer = ControlPanelEffect.getEqualizer(session);

        assertFalse(equalizer.getEnabled());
        assertEquals(R.drawable.ic_menu_eq_power_off, icon(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eq_overlay).getVisibility());
        assertEquals("910 Hz", label(activity, 2));
        assertEquals("3.6 kHz", label(activity, 3));
        activity.findViewById(R.id.menu_settings).performClick();
        Phone.settle();
        assertTrue(equalizer.getEnabled());
        // Power is recorded in three places that must agree: the effect itself,
        // ControlPanelEffect's global_enabled parameter and the eq_settings flag in the app's
        // preferences.
        assertTrue(ControlPanelEffect.getParameterBoolean(activity, activity.getPackageName(), session,
                ControlPanelEffect.Key.global_enabled));
        assertTrue(activity.getSharedPreferences("Pixi_MusicPlayer_Settings", 0).getBoolean("eq_settings", false));
        assertEquals(R.drawable.ic_menu_eq_power_on, icon(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.eq_overlay).getVisibility());

        // the user moves the third band up one step: 150 millibels
        SeekBar level = band(activity, 2);
        // Progress runs from 0 to 3000, with 1500 as the flat middle, so the band level is
        // progress minus 1500. One D-pad step moves a seek bar by max/20, here 150, so progress
        // becomes 1650 and the level 150 millibels. The neighbouring band stays at 0.
        assertEquals(3000, level.getMax());
        assertEquals(1500, level.getProgress());
        level.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(150, equalizer.getBandLevel((short) 2));
        assertEquals(0, equalizer.getBandLevel((short) 1));
        // Up returns to the launcher
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(SearchActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
        activity.finish();

        // Reopening with the same intent reads the level back from the effect: 150 + 1500 = 1650.
        EqualizerActivity reopened = (EqualizerActivity) Phone.start(intent).get();
        assertEquals(1650, band(reopened, 2).getProgress());
        assertEquals(R.drawable.ic_menu_eq_power_on, icon(reopened));
        assertEquals(150, equalizer.getBandLevel((short) 2));
    }
}

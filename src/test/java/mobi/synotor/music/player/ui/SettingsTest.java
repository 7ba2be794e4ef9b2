/*
 * Opens settings from the launcher's preferences menu and checks the intents behind three entries.
 * Rating and upgrade open store pages through their data URI, and sharing sends text that ends
 * with the app's web store link.
 */
package mobi.synotor.music.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;

import mobi.synotor.music.player.R;
import mobi.synotor.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void entriesCarryTheirIntents() throws Exception {
        Phone.setUp();
        SearchActivity search = LibraryTest.launch();
        shadowOf(search).clickMenuItem(R.id.menu_preferences);
        PreferenceActivity settings = (PreferenceActivity) Phone.start(shadowOf(search).getNextStartedActivity()).get();
        Intent rate = settings.findPreference("pref_key_feedback").getIntent();
        assertEquals("market://details?id=mobi.synotor.music.player", rate.getDataString());
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=mobi.synotor.music.player.green.upgrade",
                settings.findPreference("pref_key_upgrade").getIntent().getDataString());
        // The share entry's intent carries the send intent in its EXTRA_INTENT extra, so that is
        // unwrapped before its action and text are checked.
        Intent share = settings.findPreference("pref_key_share").getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=mobi.synotor.music.player"));
    }
}

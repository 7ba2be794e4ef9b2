/*
 * Checks what the launcher does with the remote configuration answer, chosen through the
 * stubs.rtconfig system property. With "force" the launcher finishes and opens
 * ForceUpdateActivity, whose button opens the store page. With "current", or when the service is
 * unreachable, the launcher keeps running and starts nothing. launchWith sets the property before
 * the phone is set up, and the After method clears it so later tests get the default answer.
 */
package mobi.synotor.music.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import mobi.synotor.api.rtconfig.io.RealTimeConfigRequest;
import mobi.synotor.music.player.App;
import mobi.synotor.music.player.R;
import mobi.synotor.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /** Starts the app with the configuration service answering the given variant. */
    static Activity launchWith(String configuration) throws Exception {
        System.setProperty("stubs.rtconfig", configuration);
        Phone.setUp();
        Activity activity = LibraryTest.launch();
        // Gives the configuration answer up to three settling passes to take effect, stopping
        // early once the launcher is finishing.
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
            Phone.settle();
        }
        return activity;
    }

    @After
    public void defaultConfiguration() {
        System.clearProperty("stubs.rtconfig");
    }

    @Test
    public void forcingConfigurationOpensTheUpdateScreen() throws Exception {
        Activity launcher = launchWith("force");
        assertTrue(launcher.isFinishing());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("market://details?id=mobi.synotor.music.player", intent.getStringExtra("update_url"));
        Activity update = Phone.start(intent).get();
        update.findViewById(R.id.update_button).performClick();
        assertEquals("market://details?id=mobi.synotor.music.player",
                shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void installedVersionOrAFailedRequestKeepsTheAppRunning() throws Exception {
        // Builds a configuration request for the app's package and takes its cache key, used below
        // to see whether an answer sits in the request queue's cache.
        String request = new RealTimeConfigRequest.Builder("YOUR_REALTIME_CONFIG_API_KEY",
                "mobi.synotor.music.player").build(null, null).getCacheKey();
        assertFalse(launchWith("current").isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the answer came, and is kept for a week
        assertNotNull(App.getQueue().getCache().get(request));
        // Clearing the cache keeps the stored "current" answer from serving the next launch, so
        // the unreachable run must reach the service and leave nothing cached.
        App.getQueue().getCache().clear();
        assertFalse(launchWith("unreachable").isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(App.getQueue().getCache().get(request));
    }
}

/*
 * Stand-in for the phone's part under Robolectric (the host, not rebuilt): its media library,
 * the outside services the app reaches, and its launcher starting the app.
 */
package mobi.synotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Phone {

    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    /** Registers the media library stand-in and starts the stand-in servers. */
    public static void setUp() throws Exception {
        TAGGER_LOG.setLevel(Level.OFF);
        MetadataServer.start();
        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
    }

    /** Starts the app's launcher activity as the phone's launcher does. */
    public static ActivityController<Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts the activity an intent names, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /** Lets the main thread, the network and the background tasks run for a while. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}

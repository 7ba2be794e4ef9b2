package mobi.synotor.music.player.utils;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it sends nothing and only logs.
 */
public class AnalyticsHelper {

    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    public static void trackPage(String page) {
        Log.d(TAG, "page " + page);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}

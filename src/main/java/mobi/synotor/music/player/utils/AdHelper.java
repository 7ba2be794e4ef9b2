package mobi.synotor.music.player.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and only logs the calls.
 */
public class AdHelper {

    private static final String TAG = AdHelper.class.getSimpleName();

    public AdHelper(Activity activity) {
    }

    public void triggerAdRequest(Activity activity) {
        Log.d(TAG, "ad request for " + activity.getLocalClassName());
    }

    public void onActivityStopped() {
        Log.d(TAG, "activity stopped");
    }
}

package mobi.synotor.music.player;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

/**
 * The application: holds its context, the image loader and the network request queue.
 */
public class App extends Application {

    private static App sInstance;
    private static RequestQueue sQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // newRequestQueue starts the queue
        sQueue = Volley.newRequestQueue(this);
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static Picasso getPicasso() {
        return Picasso.with(sInstance);
    }

    public static RequestQueue getQueue() {
        return sQueue;
    }
}

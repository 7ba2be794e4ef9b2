/*
 * An abstract base activity that hosts a sliding-up now-playing panel above the content a subclass
 * supplies. onCreate binds to MediaPlaybackService twice (through mPlayerServiceConnection, and
 * through MusicUtils with the activity itself as the connection), registers a media-scanner
 * receiver, and creates or restores the mini player and full player fragments. Playback broadcasts
 * received between onStart and onStop, and scanner events relayed through mReScanHandler, all go
 * to refresh(action). refresh(action) passes each change to the two fragments and to the content
 * registered through onSetRefreshableContent. playAll and addToQueue call the bound service
 * through mPlayerService, which stays null until the asynchronous connection delivers it.
 */
package mobi.synotor.music.player.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import mobi.synotor.api.utils.RealtimeConfigurationHelper;
import mobi.synotor.music.player.App;
import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.AudioSessionListener;
import mobi.synotor.music.player.interfaces.IPixiMusicPlayerService;
import mobi.synotor.music.player.interfaces.MediaServiceListener;
import mobi.synotor.music.player.interfaces.RefreshListener;
import mobi.synotor.music.player.ui.widgets.SlidingUpPanelLayout;
import mobi.synotor.music.player.ui.widgets.ViewAppearAnimationListener;
import mobi.synotor.music.player.ui.widgets.ViewDisappearAnimationListener;
import mobi.synotor.music.player.utils.AdHelper;
import mobi.synotor.music.player.utils.DebugUtils;
import mobi.synotor.music.player.utils.MusicUtils;

/**
 * The class implements ServiceConnection itself so it can hand itself to MusicUtils.bindToService
 * in onCreate.
 */
public abstract class SlideUpPlayerActivity extends ActionBarActivity implements AudioSessionListener, MediaServiceListener,
        SlidingUpPanelLayout.PanelSlideListener,
        RealtimeConfigurationHelper.ConfigurationListener, ServiceConnection {
    /**
     * Passed to the Play services error dialog and matched again in onActivityResult when that
     * dialog returns.
     */
    final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    private static final String TAG = SlideUpPlayerActivity.class.getSimpleName();
    /**
     * This is an internal action name, not a broadcast; mReScanHandler passes it to refresh, which
     * then updates only the main content.
     */
    private static final String LIBRARY_UPDATED = "library_updated";
    /**
     * Boolean intent extra; when true, onCreate hides the action bar and the mini player as if the
     * panel were expanded.
     */
    public static final String OPEN_MUSIC_PLAYER = "music_player";
    /**
     * Saved-state key for whether the panel was expanded; onCreate ORs it with the intent extra.
     */
    protected static final String SLIDING_PANE_STATUS = "slideup_pane";
    protected static final int CONTENT_VIEW_ID = R.id.content_pane;
    /**
     * True only between onStart and onStop.
     */
    private boolean isStarted = false;
    /**
     * Handles queue, play-state and metadata broadcasts, and is registered only while the activity
     * is started.
     */
    private final MyBroadcastReceiver mStatusListener = new MyBroadcastReceiver(this);
    /**
     * Listens for scanner start and finish and for unmount from onCreate until onDestroy; it posts
     * to a handler instead of refreshing directly.
     */
    private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReScanHandler.sendEmptyMessage(0);
            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // On unmount the album art cache is also cleared, in addition to the library
                // refresh.
                MusicUtils.clearAlbumArtCache();
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so refresh(LIBRARY_UPDATED)
     * runs on the main looper.
     */
    private Handler mReScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refresh(LIBRARY_UPDATED);
        }
    };
    protected IPixiMusicPlayerService mPlayerService;
    /**
     * Holds the primary binding: the service is usable only after onServiceConnected runs, and the
     * fragments are refreshed at that point so they can read its state.
     */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlayerService = IPixiMusicPlayerService.Stub.asInterface(service);
            if (mMiniPlayerFragment != null) {
                mMiniPlayerFragment.refresh();
            }
            if (mPlayerFragment != null) {
                mPlayerFragment.refresh();
            }
            // The full player also rebuilds its queue-dependent views once the queue can be read.
            if (mPlayerFragment != null) {
                mPlayerFragment.onQueueChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect getAudioSessionId returns -1 and getMediaService returns null;
            // the activity then finishes unless it is already finishing.
            mPlayerService = null;
            if (!isFinishing()) {
                finish();
            }
        }
    };
    private MiniPlayerFragment mMiniPlayerFragment;
    private MusicUtils.ServiceToken mToken;
    /**
     * Set by a subclass through onSetRefreshableContent; while it is null, refresh skips it.
     */
    private RefreshListener mMainContentFragment;
    private SlidingUpPanelLayout mSlideUpPanel;
    private MediaPlayerFragment mPlayerFragment;
    /**
     * Each animation object is reused for every collapse or expand, and its listener is replaced
     * before each start.
     */
    private Animation mButtonsEnterAnim;
    private Animation mButtonsExitAnim;
    private AdHelper mAdHelper;
    private RealtimeConfigurationHelper mRTConfigHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Scanner and unmount broadcasts carry file: URIs, and an intent that has data cannot
        // match a filter that declares no scheme.
        f.addDataScheme("file");
        registerReceiver(mScanListener, f);

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = new Intent(this, MediaPlaybackService.class);

        // BIND_AUTO_CREATE creates the service if needed; mPlayerService stays null until the
        // callback arrives.
        bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        // A second binding whose token is released in onDestroy.
        mToken = MusicUtils.bindToService(this, this);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // On a fresh start the fragments are created and added. After recreation the fragment
        // manager has already restored them, and the references saved in onSaveInstanceState are
        // fetched back.
        if (savedInstanceState == null) {
            mMiniPlayerFragment = new MiniPlayerFragment();

            mPlayerFragment = new MediaPlayerFragment();

            ft.replace(R.id.mini_player, mMiniPlayerFragment, MiniPlayerFragment.TAG);
            ft.replace(R.id.now_playing_fragment, mPlayerFragment, MediaPlayerFragment.TAG);

            ft.commit();
        } else {
            mMiniPlayerFragment = (MiniPlayerFragment) getSupportFragmentManager().getFragment(savedInstanceState, MiniPlayerFragment.TAG);
            mPlayerFragment = (MediaPlayerFragment) getSupportFragmentManager().getFragment(savedInstanceState, MediaPlayerFragment.TAG);
        }

        mButtonsEnterAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mButtonsExitAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        mSlideUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlideUpPanel.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
        mSlideUpPanel.setEnableDragViewTouchEvents(true);
        mSlideUpPanel.setPanelSlideListener(this);

        // Starting the service as well as binding to it keeps it running after this activity
        // unbinds.
        startService(new Intent(this, MediaPlaybackService.class));

        // The player opens if either source asks for it; for example, a false intent extra with a
        // saved expanded state still opens it.
        boolean openPlayer = false;

        if (getIntent() != null) {
            openPlayer = getIntent().getBooleanExtra(OPEN_MUSIC_PLAYER, false);
        }

        if (savedInstanceState != null) {
            openPlayer |= savedInstanceState.getBoolean(SLIDING_PANE_STATUS);
        }

        // The panel listener callbacks are called directly so the action bar and mini player match
        // the wanted state; the panel's own state is not changed here.
        if (openPlayer) {
            getSupportActionBar().hide();
            onPanelExpanded(mSlideUpPanel);
        } else {
            getSupportActionBar().show();
            onPanelCollapsed(mSlideUpPanel);
        }

        // The Play services check runs only in non-debug builds.
        if (!DebugUtils.isDebugBuild(this)) {
            checkPlayServices();
        }

        mAdHelper = new AdHelper(this);

        // The helper reports back through this activity's ConfigurationListener methods, such as
        // onForceUpdate.
        mRTConfigHelper = new RealtimeConfigurationHelper(this, this);

        getSupportActionBar().setLogo(R.drawable.ic_logo);
    }

    /**
     * The registered content is refreshed on metadata changes and on library rescans.
     */
    protected void onSetRefreshableContent(RefreshListener mainContent) {
        mMainContentFragment = mainContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        mAdHelper.triggerAdRequest(this);
        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.QUEUE_CHANGED);
        f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        f.addAction(MediaPlaybackService.META_CHANGED);
        // Broadcasts sent while the activity is stopped are missed, so the two refresh calls below
        // bring both fragments up to date. They assume onCreate has created or restored the
        // fragments.
        registerReceiver(mStatusListener, f);

        // This request is cancelled in onStop.
        mRTConfigHelper.makeRequest(App.getQueue(), "YOUR_REALTIME_CONFIG_API_KEY");
        mMiniPlayerFragment.refresh();
        mPlayerFragment.refresh();
    }

    @Override
    public void onPause() {
        // Drops rescan refreshes that are still queued when the activity pauses.
        mReScanHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onStop() {
        isStarted = false;
        unregisterReceiver(mStatusListener);
        mAdHelper.onActivityStopped();
        mRTConfigHelper.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the primary binding and the scanner receiver that onCreate set up, then the
        // MusicUtils binding.
        unbindService(mPlayerServiceConnection);

        unregisterReceiver(mScanListener);

        mMiniPlayerFragment = null;
        mPlayerFragment = null;
        mSlideUpPanel = null;
        mAdHelper = null;

        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel and only leaves the activity when the panel is
        // already collapsed.
        if (mSlideUpPanel.isExpanded()) {
            mSlideUpPanel.collapsePane();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the configuration helper; it opens ForceUpdateActivity with the update URL and
     * closes this activity without a transition.
     */
    @Override
    public void onForceUpdate(String updateURL) {
        Intent intent = new Intent(this, ForceUpdateActivity.class);
        intent.putExtra("update_url", updateURL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // RESULT_CANCELED means the Play services dialog was cancelled. The activity cannot
        // continue without the services. This request code never reaches super.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getSupportFragmentManager().putFragment(outState, MiniPlayerFragment.TAG, mMiniPlayerFragment);
        getSupportFragmentManager().putFragment(outState, MediaPlayerFragment.TAG, mPlayerFragment);
        // Read back in onCreate and combined with the OPEN_MUSIC_PLAYER extra.
        outState.putBoolean(SLIDING_PANE_STATUS, mSlideUpPanel.isExpanded());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Offsets below 0.2 hide the action bar and anything from 0.2 up shows it, for example 0.1
        // hides and 0.5 shows. The isShowing checks avoid repeating the call on every slide frame.
        if (slideOffset < 0.2) {
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            }
        } else {
            if (!getSupportActionBar().isShowing()) {
                getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
        // The mini player fades out while the full player is expanded, and the listener is given
        // that view.
        View view = findViewById(R.id.mini_player);
        mButtonsExitAnim.setAnimationListener(new ViewDisappearAnimationListener(view));
        view.startAnimation(mButtonsExitAnim);
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // The mini player fades back in when the panel collapses.
        View view = findViewById(R.id.mini_player);
        mButtonsEnterAnim.setAnimationListener(new ViewAppearAnimationListener(view));
        view.startAnimation(mButtonsEnterAnim);
    }

    @Override
    public void onPanelAnchored(View panel) {
        ((TextView) findViewById(R.id.track_pager_title_text)).setSelected(true);
    }

    @Override
    public int getAudioSessionId() {
        // Returns -1 when the service is not bound or the remote call throws.
        if (mPlayerService != null) {
            try {
                return mPlayerService.getAudioSessionId();
            } catch (RemoteException e) {

            }
        }
        return -1;
    }

    @Override
    public IPixiMusicPlayerService getMediaService() {
        return mPlayerService;
    }

    @Override
    public SlidingUpPanelLayout getSlideUpPanel() {
        return mSlideUpPanel;
    }

    /**
     * Sends each broadcast action to whichever receivers are present; an unrecognised action does
     * nothing. The action must be non-null because equals is called on it.
     */
    public void refresh(String action) {
        if (action.equals(MediaPlaybackService.QUEUE_CHANGED)) {
            if (mMiniPlayerFragment != null) {
                mMiniPlayerFragment.onQueueChanged();
            }
            if (mPlayerFragment != null) {
                mPlayerFragment.onQueueChanged();
            }
            // After the queue changes, the panel is collapsed if nothing is left to play.
            initDragView();
        } else if (action.equals(MediaPlaybackService.PLAYSTATE_CHANGED)) {
            if (mMiniPlayerFragment != null) {
                mMiniPlayerFragment.onPlayStateChanged();
            }
            if (mPlayerFragment != null) {
                mPlayerFragment.onPlayStateChanged();
            }
        } else if (action.equals(MediaPlaybackService.META_CHANGED)) {
            if (mMiniPlayerFragment != null) {
                mMiniPlayerFragment.onMetaChanged();
            }
            if (mPlayerFragment != null) {
                mPlayerFragment.onMetaChanged();
            }
            if (mMainContentFragment != null) {
                mMainContentFragment.refresh();
            }
        } else if (action.equals(LIBRARY_UPDATED)) {
            if (mMainContentFragment != null) {
                mMainContentFragment.refresh();
            }
        }

    }

    /**
     * Collapses the panel when the service is unbound, the queue has zero entries, or reading the
     * queue throws, including the NullPointerException a null queue would cause.
     */
    protected void initDragView() {
        if (mSlideUpPanel != null) {
            try {
                if (mPlayerService == null || mPlayerService.getQueue().length <= 0) {
                    mSlideUpPanel.collapsePane();
                }
            } catch (Exception e) {
                mSlideUpPanel.collapsePane();
            }
        }
    }

    /**
     * Returns false for any status other than SUCCESS. A recoverable error shows the dialog, whose
     * result comes back through onActivityResult; any other error shows a message and finishes the
     * activity.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showErrorDialog(status);
            } else {
                Toast.makeText(this, "This device is not supported.",
                        Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    /**
     * Plays list from position, or only resumes playback when that exact track is already current
     * in an identical queue. Any exception is swallowed, including one caused by an unbound
     * service, so in that case nothing happens.
     */
    public void playAll(long[] list, int position, boolean force_shuffle) {

        try {
            if (force_shuffle) {
                mPlayerService.setShuffleMode(1);
            }

            long curid = mPlayerService.getAudioId();
            int curpos = mPlayerService.getQueuePosition();
            // Example: for list {5,7,9} at position 1, with queue position 1, audio id 7 and a
            // queue equal to the list, the method only calls play. A position of -1 skips this
            // check.
            if (position != -1 && curpos == position && curid == list[position]) {
                // The selected file is the file that's currently playing;
                // figure out if we need to restart with a new playlist,
                // or just launch the playback activity.
                long[] playlist = mPlayerService.getQueue();
                if (Arrays.equals(list, playlist)) {
                    // we don't need to set a new list, but we should resume playback if needed
                    mPlayerService.play();
                    return;
                }
            }
            // A negative position is clamped to the first track.
            if (position < 0) {
                position = 0;
            }
            // When shuffle is forced, -1 is passed instead of a position.
            mPlayerService.open(list, force_shuffle ? -1 : position);
            mPlayerService.play();
        } catch (Exception ignored) {

        }
    }

    public void addToQueue(long[] list) {
        if (mPlayerService != null) {
            try {
                mPlayerService.enqueue(list, 3);
                // The plural string is chosen by list.length, and the toast appears only when
                // enqueue did not throw.
                String message = getResources().getQuantityString(
                        R.plurals.NNNtrackstoplaylist, list.length, list.length);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (RemoteException ignored) {

            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        finish();
    }

    /**
     * Holds the activity through a WeakReference, so the registered receiver does not keep it
     * strongly reachable.
     */
    private static class MyBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<SlideUpPlayerActivity> mActivity;

        public MyBroadcastReceiver(SlideUpPlayerActivity activity) {
            mActivity = new WeakReference<SlideUpPlayerActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActivity != null) {
                String action = intent.getAction();
                mActivity.get().refresh(action);
            }
        }
    }
}

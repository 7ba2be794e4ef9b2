/*
 * Plays a queue of MediaStore audio ids through one MediaPlayer and exposes it through the
 * IPixiMusicPlayerService binder, whose methods forward to the package-private ones here. open
 * replaces the queue and enqueue appends to it; both lead to openCurrent, which looks up the file,
 * title and artist for the current id and prepares the player synchronously. Each change is
 * announced with one of three broadcast actions (queue, play state or metadata), which clients use
 * to refresh. mPrepared guards play and pause, because a failed prepare leaves the player unusable
 * until the next reset.
 */
package mobi.synotor.music.player.ui;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;

import mobi.synotor.music.player.interfaces.IPixiMusicPlayerService;
import mobi.synotor.music.player.utils.MusicUtils;

/**
 * Plays the queue of library tracks from their files, moving to the next track when one ends.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener {

    private static final String TAG = MediaPlaybackService.class.getSimpleName();
    public static final String QUEUE_CHANGED = "mobi.synotor.music.player.greenmobi.pixi.musicplayer.queuechanged";
    public static final String PLAYSTATE_CHANGED = "mobi.synotor.music.player.greenmobi.pixi.musicplayer.playstatechanged";
    public static final String META_CHANGED = "mobi.synotor.music.player.greenmobi.pixi.musicplayer.metachanged";
    private static final String[] COLS = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST};

    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Holds audio ids. It is replaced or grown by copying into a new array, so an array already
     * handed out by getQueue is not changed in place afterwards.
     */
    private long[] mQueue = new long[0];
    /**
     * Stays -1 until a queue is opened or first enqueued.
     */
    private int mPlayPos = -1;
    /**
     * Only compared with zero: any non-zero mode makes open pick a random start when no position
     * is given.
     */
    private int mShuffleMode;
    private boolean mPrepared;
    private String mTrackName;
    private String mArtistName;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: with three tracks at position 1, completion moves to 2 and plays it. At
        // position 2, only a play-state broadcast goes out, since the player has stopped.
        if (mPlayPos + 1 < mQueue.length) {
            next();
        } else {
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    void open(long[] list, int position) {
        // Copied so that later changes to the caller's array do not reach the queue.
        mQueue = Arrays.copyOf(list, list.length);
        // A negative position asks for a default start: a random index under shuffle, otherwise
        // the first track. With shuffle on and five tracks, this gives 0 to 4.
        if (position < 0 && mShuffleMode != 0 && list.length > 0) {
            position = new Random().nextInt(list.length);
        }
        mPlayPos = Math.max(position, 0);
        notifyChange(QUEUE_CHANGED);
        // open only prepares the track; playback waits for a play call.
        openCurrent();
    }

    /**
     * Adds the list at the end of the queue (action 3, the only one the app asks for).
     */
    void enqueue(long[] list, int action) {
        int oldLength = mQueue.length;
        // Example: a queue of 2 plus a list of 3 gives 5 entries, with the new ids at indexes 2 to
        // 4.
        mQueue = Arrays.copyOf(mQueue, oldLength + list.length);
        System.arraycopy(list, 0, mQueue, oldLength, list.length);
        notifyChange(QUEUE_CHANGED);
        // Only a service that has never opened anything opens the first track here; an existing
        // queue keeps its current track.
        if (mPlayPos < 0 && mQueue.length > 0) {
            mPlayPos = 0;
            openCurrent();
        }
    }

    /**
     * Prepares the track at the queue position from its file.
     */
    private void openCurrent() {
        // Cleared first so that a failed lookup or prepare leaves no stale title, artist or
        // playable state behind.
        mPrepared = false;
        // reset returns the player to the idle state, which setDataSource requires.
        mPlayer.reset();
        mTrackName = mArtistName = null;
        if (mPlayPos >= 0 && mPlayPos < mQueue.length) {
            Cursor c = MusicUtils.query(this, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mQueue[mPlayPos]), COLS, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    mTrackName = c.getString(1);
                    mArtistName = c.getString(2);
                    try {
                        mPlayer.setDataSource(c.getString(0));
                        // prepare blocks the calling thread until the file is ready.
                        mPlayer.prepare();
                        mPrepared = true;
                    } catch (Exception e) {
                        Log.e(TAG, "can't play " + c.getString(0), e);
                    }
                }
                c.close();
            }
        }
        // Sent whether or not the track opened, so listeners also learn that the title was
        // cleared.
        notifyChange(META_CHANGED);
    }

    void play() {
        // The isPlaying check means a repeated play sends no second broadcast.
        if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    void setQueuePosition(int position) {
        // Out-of-range positions and the current position are ignored, so next on the last track
        // and prev on the first do nothing.
        if (position >= 0 && position < mQueue.length && position != mPlayPos) {
            mPlayPos = position;
            openCurrent();
            // Changing position always starts playback, even if the previous track was paused.
            play();
        }
    }

    void next() {
        setQueuePosition(mPlayPos + 1);
    }

    void prev() {
        setQueuePosition(mPlayPos - 1);
    }

    boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    long getAudioId() {
        // -1 when no track is open.
        return mPlayPos >= 0 && mPlayPos < mQueue.length ? mQueue[mPlayPos] : -1;
    }

    private void notifyChange(String what) {
        sendBroadcast(new Intent(what));
    }

    /**
     * Each stub method either calls the matching service method or reads a service field directly.
     */
    private final IBinder mBinder = new IPixiMusicPlayerService.Stub() {
        public void open(long[] list, int position) {
            MediaPlaybackService.this.open(list, position);
        }

        public void enqueue(long[] list, int action) {
            MediaPlaybackService.this.enqueue(list, action);
        }

        public long[] getQueue() {
            return mQueue;
        }

        public int getQueuePosition() {
            return mPlayPos;
        }

        public void setQueuePosition(int index) {
            MediaPlaybackService.this.setQueuePosition(index);
        }

        // Takes effect only at the next open called with a negative position.
        public void setShuffleMode(int shufflemode) {
            mShuffleMode = shufflemode;
        }

        public boolean isPlaying() {
            return MediaPlaybackService.this.isPlaying();
        }

        public void play() {
            MediaPlaybackService.this.play();
        }

        public void pause() {
            MediaPlaybackService.this.pause();
        }

        public void prev() {
            MediaPlaybackService.this.prev();
        }

        public void next() {
            MediaPlaybackService.this.next();
        }

        public long getAudioId() {
            return MediaPlaybackService.this.getAudioId();
        }

        public String getTrackName() {
            return mTrackName;
        }

        public String getArtistName() {
            return mArtistName;
        }

        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }
    };
}

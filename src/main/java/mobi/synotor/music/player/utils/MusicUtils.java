/*
 * Static helpers that query the MediaStore audio tables, bind an activity to MediaPlaybackService,
 * format play times and load album art. Every query goes through query, which turns a missing
 * resolver or an unsupported provider into a null cursor. Each caller treats null as empty: -1 for
 * an id, an empty array for a song list, null for a path. Album art is cached by art index in a
 * static map that is locked on every access.
 */
package mobi.synotor.music.player.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.ui.MediaPlaybackService;
import mobi.synotor.music.player.ui.SlideUpPlayerActivity;

/**
 * Helpers over the phone's media library and the playback service.
 */
public class MusicUtils {

    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Also holds the default drawable when an album has no art, so a failed lookup is not repeated
     * until clearAlbumArtCache empties the map.
     */
    private static final HashMap<Long, Drawable> sArtCache = new HashMap<Long, Drawable>();

    /**
     * A binding to the playback service, made by bindToService.
     */
    public static class ServiceToken {
        /**
         * Kept so that unbindFromService unbinds through the same wrapper and connection that
         * bindService used.
         */
        final ContextWrapper mWrappedContext;
        final ServiceConnection mCallback;

        ServiceToken(ContextWrapper context, ServiceConnection callback) {
            mWrappedContext = context;
            mCallback = callback;
        }
    }

    /**
     * The settings screen's preferences.
     */
    public static int getPreferenceId() {
        return R.xml.preferences;
    }

    /**
     * A text share of the app's store link.
     */
    public static Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // share_text is formatted with the app name and a store link built from the package name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        return Intent.createChooser(intent, context.getString(R.string.pref_share));
    }

    public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        // Flags of 0 mean the binding does not create the service by itself; if bindService
        // returns false, no token is made and null is returned, which unbindFromService accepts.
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), callback, 0)) {
            return new ServiceToken(cw, callback);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.mWrappedContext.unbindService(token.mCallback);
        }
    }

    /**
     * Returns null when the provider is missing or refuses the query.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        // For example, 3725 s gives 1:02:05 and 125 s gives 2:05; below an hour the minutes are
        // not padded.
        if (secs >= 3600) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
        }
        return String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60);
    }

    public static long idForArtist(Context context, String artist) {
        Cursor c = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID}, MediaStore.Audio.Artists.ARTIST + "=?",
                new String[]{artist}, null);
        long id = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first matching artist row is used.
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    public static long[] getSongListForAlbum(Context context, long id) {
        // Keeps only rows flagged as music, ordered by track number.
        return getSongList(context, MediaStore.Audio.Media.ALBUM_ID + "=? AND "
                + MediaStore.Audio.Media.IS_MUSIC + "=1", id, MediaStore.Audio.Media.TRACK);
    }

    public static long[] getSongListForArtist(Context context, long id) {
        // Ordered by album key and then by track, so an artist's songs come album by album.
        return getSongList(context, MediaStore.Audio.Media.ARTIST_ID + "=? AND "
                + MediaStore.Audio.Media.IS_MUSIC + "=1", id,
                MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
    }

    private static long[] getSongList(Context context, String where, long id, String sortOrder) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, where, new String[]{String.valueOf(id)}, sortOrder);
        if (c == null) {
            return new long[0];
        }
        // The array is sized from getCount before reading, so the loop fills exactly the rows the
        // cursor holds.
        long[] list = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            list[i] = c.getLong(0);
        }
        c.close();
        return list;
    }

    /**
     * The file path of a track, or null when the library does not have it.
     */
    public static String getPath(Context context, long audioId) {
        // The track is addressed by appending its id to the media URI, so no selection is needed.
        Cursor c = query(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }

    /**
     * Plays the list on the now-playing panel of the activity that asks.
     */
    public static void playAll(Context context, long[] list, int position) {
        // Any other kind of context is ignored without notice.
        if (context instanceof SlideUpPlayerActivity) {
            ((SlideUpPlayerActivity) context).playAll(list, position, false);
        }
    }

    /**
     * The album's art from the library, kept in a cache; the default when it has none.
     */
    public static Drawable getCachedArtwork(Context context, long artIndex, BitmapDrawable defaultArtwork) {
        // The lock also covers the decode, so concurrent callers wait for one load instead of
        // decoding the same art twice.
        synchronized (sArtCache) {
            Drawable d = sArtCache.get(artIndex);
            if (d == null) {
                d = defaultArtwork;
                try {
                    InputStream in = context.getContentResolver().openInputStream(
                            ContentUris.withAppendedId(sArtworkUri, artIndex));
                    Bitmap b = BitmapFactory.decodeStream(in);
                    in.close();
                    // A stream that decodes to no bitmap leaves the default in place, and any
                    // exception, including a missing art file, does the same.
                    if (b != null) {
                        d = new BitmapDrawable(context.getResources(), b);
                    }
                } catch (Exception ex) {
                    // no art for this album
                }
                sArtCache.put(artIndex, d);
            }
            return d;
        }
    }

    /**
     * Needed after the library changes, because cached defaults would otherwise hide art added
     * later.
     */
    public static void clearAlbumArtCache() {
        synchronized (sArtCache) {
            sArtCache.clear();
        }
    }
}

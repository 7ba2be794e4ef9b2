/*
 * Stand-in for the phone's media library (the MediaStore provider, authority "media"), which
 * Robolectric does not have. It indexes the audio files of a folder (system property
 * stubs.media, default stubs/media), reading their tags with jaudiotagger, answers the MediaStore
 * URIs the app asks (audio media, albums, artists, playlists and their members, album art), takes
 * playlist inserts and rescans a file on ACTION_MEDIA_SCANNER_SCAN_FILE. As the phone would, it
 * also tells the host's MediaPlayer about each file so that it can be played.
 */
package mobi.synotor.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaLibraryProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_ART = 3, ALBUMS = 4, ALBUM_ART = 5,
            ARTISTS = 6, PLAYLISTS = 7, MEMBERS = 8;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI("media", "external/audio/media", MEDIA);
        URIS.addURI("media", "external/audio/media/#", MEDIA_ID);
        URIS.addURI("media", "external/audio/media/#/albumart", MEDIA_ART);
        URIS.addURI("media", "external/audio/albums", ALBUMS);
        URIS.addURI("media", "external/audio/albumart/#", ALBUM_ART);
        URIS.addURI("media", "external/audio/artists", ARTISTS);
        URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
        URIS.addURI("media", "external/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteDatabase mDb;
    private File mArtDir;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT,"
                        + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_key TEXT,"
                        + " track INTEGER, duration INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, artist TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order,"
                        + " a.title, a._data, a.album, a.artist, a.artist_id, a.duration, a.is_music"
                        + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        mArtDir = new File(getContext().getCacheDir(), "albumart");
        mArtDir.mkdirs();
        File[] files = new File(System.getProperty("stubs.media", "stubs/media")).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                index(file);
            }
        }
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                index(new File(intent.getData().getPath()));
                context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
            }
        }, scan);
        return true;
    }

    /** Adds the file, or reads it again under its id; files without audio are left out. */
    private void index(File file) {
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            String artist = tag.getFirst(FieldKey.ARTIST);
            String album = tag.getFirst(FieldKey.ALBUM);
            long albumId = idOf("albums", "album", album, "artist", artist);
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", tag.getFirst(FieldKey.TITLE));
            values.put("artist", artist);
            values.put("artist_id", idOf("artists", "artist", artist, null, null));
            values.put("album", album);
            values.put("album_id", albumId);
            values.put("album_key", album.toLowerCase());
            values.put("track", tag.getFirst(FieldKey.TRACK));
            values.put("duration", audio.getAudioHeader().getTrackLength() * 1000);
            values.put("is_music", 1);
            if (mDb.update("audio", values, "_data=?", new String[]{file.getAbsolutePath()}) == 0) {
                mDb.insert("audio", null, values);
            }
            Artwork art = tag.getFirstArtwork();
            if (art != null) {
                try (FileOutputStream out = new FileOutputStream(new File(mArtDir, albumId + ".img"))) {
                    out.write(art.getBinaryData());
                }
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(audio.getAudioHeader().getTrackLength() * 1000, 0));
        } catch (Exception notAudio) {
            // the library lists only what it can read
        }
    }

    private long idOf(String table, String column, String value, String column2, String value2) {
        Cursor c = mDb.query(table, new String[]{"_id"}, column + "=?", new String[]{value}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        if (column2 != null) {
            values.put(column2, value2);
        }
        return mDb.insert(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (URIS.match(uri)) {
            case MEDIA:
                table = "audio";
                break;
            case MEDIA_ID:
                table = "audio";
                selection = where("_id=" + ContentUris.parseId(uri), selection);
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case MEMBERS:
                table = "members";
                selection = where("playlist_id=" + uri.getPathSegments().get(3), selection);
                break;
            default:
                return null;
        }
        Cursor c = mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private static String where(String clause, String selection) {
        return selection == null ? clause : clause + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URIS.match(uri)) {
            case PLAYLISTS:
                return ContentUris.withAppendedId(uri, mDb.insert("playlists", null, values));
            case MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, mDb.insert("audio_playlists_map", null, values));
            default:
                throw new UnsupportedOperationException("insert " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long albumId;
        switch (URIS.match(uri)) {
            case ALBUM_ART:
                albumId = ContentUris.parseId(uri);
                break;
            case MEDIA_ART:
                Cursor c = mDb.query("audio", new String[]{"album_id"}, "_id=" + uri.getPathSegments().get(3),
                        null, null, null, null);
                albumId = c.moveToFirst() ? c.getLong(0) : -1;
                c.close();
                break;
            default:
                throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(mArtDir, albumId + ".img"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        int match = URIS.match(uri);
        return match == ALBUM_ART || match == MEDIA_ART ? "image/*" : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}

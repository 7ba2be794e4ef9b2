/*
 * CursorAdapter that fills list rows from MediaStore audio rows with the title, the artist, a
 * formatted duration and a now-playing indicator. It starts with no cursor, so rows appear only
 * after a caller supplies one. Columns are read by the fixed indexes in MediaQuery, which match
 * the order of cursorCols and playlistMemberCols. A row counts as playing when either its id or
 * its position matches the values set through the two setters.
 */
package mobi.synotor.music.player.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.synotor.music.player.App;
import mobi.synotor.music.player.R;
import mobi.synotor.music.player.utils.MusicUtils;

public class TrackListAdapter extends CursorAdapter {
    private final Context mContext;
    private final int mLayoutId;
    /**
     * Long.MAX_VALUE as the default means no row id matches until setNowPlayingTrackId is called.
     */
    private long mIdOfNowPlaying = Long.MAX_VALUE;
    /**
     * -1 matches no cursor position until setNowPlayingPosition is called.
     */
    private int mPositionOfNowPlaying = -1;

    TrackListAdapter(Context context, int layoutId) {
        super(context, null, false);
        mContext = context;
        mLayoutId = layoutId;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so the indicator moves.
     */
    public void setNowPlayingTrackId(long id) {
        mIdOfNowPlaying = id;
        notifyDataSetChanged();
    }

    public void setNowPlayingPosition(int position) {
        mPositionOfNowPlaying = position;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(mLayoutId, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int pos = cursor.getPosition();
        if (pos < cursor.getCount()) {
            long id = cursor.getLong(MediaQuery._ID);
            String title = humanReadableUnknown(cursor.getString(MediaQuery.TITLE));
            String subtitle = humanReadableUnknown(cursor.getString(MediaQuery.ARTIST));
            TextView text = (TextView) view.findViewById(R.id.line1);
            TextView subtitleText = (TextView) view.findViewById(R.id.line2);
            TextView durationText = (TextView) view.findViewById(R.id.duration);
            ImageView playIndicator = (ImageView) view.findViewById(R.id.play_indicator);
            text.setText(title);
            subtitleText.setText(subtitle);

            // DURATION is in milliseconds and integer division truncates it, so 2500 gives 2
            // seconds. Anything under 1000 gives 0, which leaves the duration blank.
            int secs = cursor.getInt(MediaQuery.DURATION) / 1000;
            if (secs == 0) {
                durationText.setText("");
            } else {
                durationText.setText(MusicUtils.makeTimeString(context, secs));
            }

            // Show the indicator on the currently playing track
            if ((id == mIdOfNowPlaying) || pos == mPositionOfNowPlaying) {
                playIndicator.setImageResource(R.drawable.indicator_ic_mp_playing_list);
                playIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the indicator's space, so the text in every row
                // stays aligned.
                playIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Null, empty and "<unknown>" values all become the unknown-artist string, and this applies to
     * titles as well as artists.
     */
    private static String humanReadableUnknown(String string) {
        return string == null || string.isEmpty() || string.equals("<unknown>") ? App.getAppContext().getString(R.string.unknown_artist_name) :
                string;
    }

    /**
     * Column indexes into either projection. cursorCols covers indexes 0 to 6; playlistMemberCols
     * adds PLAY_ORDER at 7, AUDIO_ID at 8 and IS_MUSIC at 9, which is why PLAY_ORDER is declared
     * out of numeric order.
     */
    public interface MediaQuery {
        int _ID = 0;
        int TITLE = 1;
        int DATA = 2;
        int ALBUM = 3;
        int ARTIST = 4;
        int ARTIST_ID = 5;
        int DURATION = 6;
        int AUDIO_ID = 8;
        int IS_MUSIC = 9;
        int PLAY_ORDER = 7;

        String[] cursorCols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION};

        /**
         * With this projection, index 0 is the playlist member row id, and the track's own id is
         * at AUDIO_ID.
         */
        String[] playlistMemberCols = new String[]{
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Media.IS_MUSIC};
    }
}

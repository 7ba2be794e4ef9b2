/*
 * Lists the music tracks of an artist, an album or both, chosen by the "artist" and "album" string
 * extras, in a ListView added to the player activity's content area. refresh builds the query from
 * whichever extras are present, swaps the new cursor into the adapter and marks the playing track.
 * The activity registers itself so the host can call refresh. A tap passes every listed id and the
 * tapped position to MusicUtils.playAll.
 */
package mobi.synotor.music.player.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.RefreshListener;
import mobi.synotor.music.player.utils.MusicUtils;

/**
 * The tracks of an artist and/or an album (the "artist" and "album" id extras). A tap plays the
 * list from that track.
 */
public class TrackSubsetActivity extends SlideUpPlayerActivity implements RefreshListener,
        AdapterView.OnItemClickListener {

    private TrackListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        mAdapter = new TrackListAdapter(this, R.layout.track_list_item);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        ((ViewGroup) findViewById(CONTENT_VIEW_ID)).addView(list);
        onSetRefreshableContent(this);
        refresh();
    }

    @Override
    public void onDestroy() {
        // Swaps the cursor out so the adapter no longer holds it once the activity is gone.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void refresh() {
        ArrayList<String> where = new ArrayList<String>();
        ArrayList<String> args = new ArrayList<String>();
        where.add(MediaStore.Audio.Media.IS_MUSIC + "=1");
        // Example: with only "album" = "7", the selection is "is_music=1 AND album_id=?" with args
        // ["7"]. With neither extra, every music track is listed.
        for (String extra : new String[]{"artist", "album"}) {
            String id = getIntent().getStringExtra(extra);
            if (id != null) {
                where.add(extra + "_id=?");
                args.add(id);
            }
        }
        // Sorted by album key, then track number, so each album's tracks stay together and in
        // order.
        mAdapter.changeCursor(MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TrackListAdapter.MediaQuery.cursorCols, android.text.TextUtils.join(" AND ", where),
                args.toArray(new String[args.size()]), MediaStore.Audio.Media.ALBUM_KEY + ","
                        + MediaStore.Audio.Media.TRACK));
        try {
            // With no service bound, -1 is passed and no track is marked.
            mAdapter.setNowPlayingTrackId(mPlayerService == null ? -1 : mPlayerService.getAudioId());
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = mAdapter.getCursor();
        long[] list = new long[c.getCount()];
        // Walks the cursor from row 0 until moveToPosition fails, so the ids follow display order
        // and position points at the tapped track.
        for (int i = 0; c.moveToPosition(i); i++) {
            list[i] = c.getLong(TrackListAdapter.MediaQuery._ID);
        }
        MusicUtils.playAll(this, list, position);
    }
}

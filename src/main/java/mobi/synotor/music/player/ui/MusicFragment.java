/*
 * Gives library list fragments a shared long-press menu. A subclass records the selected track ids
 * and a title with setSelectedInfo; item 0 sends them to the host SlideUpPlayerActivity's queue,
 * and item 1 offers the playlists. Adding to a playlist appends the tracks after its existing
 * members. If the user picks the leading entry, a playlist named after the selection is created
 * first. refresh only asks the subclass to mark the playing track.
 */
package mobi.synotor.music.player.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.RefreshListener;
import mobi.synotor.music.player.utils.MusicUtils;

/**
 * Base of the library lists: the selection that a long press picks, and its context menu items
 * 0 (add to queue) and 1 (add to playlist).
 */
public abstract class MusicFragment extends Fragment implements RefreshListener {

    /**
     * Null until a subclass sets a selection; while it is null, the menu handler falls back to the
     * default.
     */
    private long[] mSelectedList;
    private String mSelectedTitle;

    protected void setSelectedInfo(long[] list, String title) {
        mSelectedList = list;
        mSelectedTitle = title;
    }

    /**
     * Marks the track now playing.
     */
    public abstract void updateNowPlaying();

    @Override
    public void refresh() {
        updateNowPlaying();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks reach each fragment in turn until one returns true, so a hidden
        // fragment passes the event on instead of acting on another list's menu.
        if (mSelectedList == null || !isVisible()) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 0:
                ((SlideUpPlayerActivity) getActivity()).addToQueue(mSelectedList);
                return true;
            case 1:
                choosePlaylist();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Lists the library's playlists after a first entry that makes a new one named after the
     * selection.
     */
    private void choosePlaylist() {
        final ArrayList<Long> ids = new ArrayList<Long>();
        final ArrayList<String> names = new ArrayList<String>();
        // -1 marks the leading new-playlist entry, which keeps ids and names aligned with the
        // dialog items: which 0 creates a playlist, which 1 is the first existing playlist by
        // name.
        ids.add(-1L);
        names.add(getString(R.string.new_playlist, mSelectedTitle));
        Cursor c = MusicUtils.query(getActivity(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1));
            }
            c.close();
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_to_playlist)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToPlaylist(ids.get(which));
                    }
                }).show();
    }

    private void addToPlaylist(long playlistId) {
        ContentResolver resolver = getActivity().getContentResolver();
        // A negative id means create the playlist first, then use the id parsed from the returned
        // row URI.
        if (playlistId < 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, mSelectedTitle);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            playlistId = ContentUris.parseId(uri);
        }
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor c = MusicUtils.query(getActivity(), members,
                new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null, null);
        // The existing member count becomes the first play order, so new tracks follow the current
        // ones. For example, a playlist of 4 gets play orders 4, 5 and 6 for three added tracks.
        int base = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        ContentValues[] rows = new ContentValues[mSelectedList.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mSelectedList[i]);
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // The toast uses the count the provider reports as inserted, which also picks the plural
        // form.
        int added = resolver.bulkInsert(members, rows);
        Toast.makeText(getActivity(), getResources().getQuantityString(
                R.plurals.NNNtrackstoplaylist, added, added), Toast.LENGTH_SHORT).show();
    }
}

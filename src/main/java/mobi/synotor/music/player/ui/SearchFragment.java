/*
 * Shows media-library search results for the text in a box, as one flat list split into artist,
 * album and song sections. Every change to the text, the query from a search launch intent, and
 * refresh() all call search, which runs three MediaStore LIKE queries, tags each hit with its kind
 * and rebuilds mAllMedia, the list the adapter reads. Each section starts with a heading Item of
 * type TITLE and id 0. Clicking an album or artist opens TrackSubsetActivity, clicking a song
 * plays it alone, and a long press passes the row's song ids to setSelectedInfo. onCreate must run
 * before onCreateView, because the lists, adapter and default icon are made there.
 */
package mobi.synotor.music.player.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.synotor.music.player.App;
import mobi.synotor.music.player.R;
import mobi.synotor.music.player.utils.AnalyticsHelper;
import mobi.synotor.music.player.utils.MusicUtils;

/**
 * 
 * This fragment provides a list of results for a user search
 * 
 */

public class SearchFragment extends MusicFragment implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "SearchActivity";

	private EditText mSearchText;
	private SearchResultAdapter mResultAdapter;

	private ArrayList<Item> mArtists;
	private ArrayList<Item> mAlbums;
	private ArrayList<Item> mTracks;

	/**
	 * Flat rows the adapter shows, in order: artist heading and artists, album heading and albums,
	 * song heading and songs. search swaps in a new list on each run rather than clearing this
	 * one.
	 */
	private ArrayList<Item> mAllMedia;
	// default album art icon to display when no artwork is cached
	private BitmapDrawable mDefaultAlbumIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mArtists = new ArrayList<Item>();
		mAlbums = new ArrayList<Item>();
		mTracks = new ArrayList<Item>();

		mAllMedia = new ArrayList<SearchFragment.Item>();

		mResultAdapter = new SearchResultAdapter();

		Bitmap b = BitmapFactory.decodeResource(getResources(),
				R.drawable.albumart_mp_unknown_list);
		mDefaultAlbumIcon = new BitmapDrawable(getResources(), b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_search,
				container, false);

		// Create the Search text entry view
		mSearchText = (EditText) view.findViewById(R.id.search_text);
		mSearchText.setOnEditorActionListener(searchTextListener);
		// The watcher is added before the setText below, so a launch query already runs one search
		// through onTextChanged before the explicit search at the end.
		mSearchText.addTextChangedListener(searchTextWatcher);

		// A search intent or a media search intent fills the box with its query, if it has one. Any
		// other launch opens the keyboard with an empty query.
		Intent queryIntent = getActivity().getIntent();
		final String queryAction = queryIntent.getAction();
		String initialQueryText = "";

		// If we're being launched with a focused search, use that term
		// to pre-populate the search view...
		if (Intent.ACTION_SEARCH.equals(queryAction)
				|| MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(queryAction)) {
			initialQueryText = queryIntent.getStringExtra(SearchManager.QUERY);
			// A search intent may carry no query extra, and length() below needs a non-null
			// string.
			if (initialQueryText == null) {
				initialQueryText = "";
			}
			mSearchText.setText(initialQueryText);
			// Puts the caret after the pre-filled text so typing appends to it.
			mSearchText.setSelection(initialQueryText.length());
			Toast.makeText(getActivity(), initialQueryText, Toast.LENGTH_SHORT)
					.show();
		} else {
			// otherwise, show the input manager.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
		}

		// ...and create the Results list view
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(mResultAdapter);

		// focus the input box
		mSearchText.requestFocus();

		// Go search for the songs the user asked for
		search(initialQueryText);

		return view;
	}

	/**
	 * With an empty key the three where strings stay null and go to the queries as null
	 * selections. Example: key "Bob's" is escaped to "Bob''s", giving the artist filter ARTIST
	 * LIKE '%Bob''s%'. Sections appear in the order artists, albums, songs, and empty sections get
	 * no heading: 2 artists, 0 albums and 3 songs give 7 rows, "Artists", 2 artists, "Songs", 3
	 * songs.
	 */
	private void search(CharSequence key) {
		String whereArtist = null;
		String whereAlbum = null;
		String whereTrack = null;

		mAllMedia = new ArrayList<SearchFragment.Item>();
		if (key.length() > 0) {
			// escape single quotes so the text stays inside the SQL literal
			String escapedKey = key.toString().replace("'", "''");
			whereArtist = MediaStore.Audio.Artists.ARTIST + " LIKE '%" + escapedKey
					+ "%'";
			whereAlbum = MediaStore.Audio.Albums.ALBUM + " LIKE '%" + escapedKey
					+ "%'";
			whereTrack = MediaStore.Audio.Media.TITLE + " LIKE '%" + escapedKey + "%'";
		}
		mTracks = getTrackListForString(getActivity(), whereTrack);
		mAlbums = getAlbumListForString(getActivity(), whereAlbum);
		mArtists = getArtistListForString(getActivity(), whereArtist);

		// The kind is set again here, since the adapter and click handlers choose layout and
		// action by type alone.
		if (!mArtists.isEmpty()) {
			Item item = new Item();
			item.title = "Artists";
			item.audio_id = 0;
			item.type = Item.TITLE;
			mAllMedia.add(item);
			for (Item i : mArtists) {
				i.type = Item.ARTIST;
				mAllMedia.add(i);
			}
		}

		if (!mAlbums.isEmpty()) {
			Item item = new Item();
			item.title = "Albums";
			item.audio_id = 0;
			item.type = Item.TITLE;
			mAllMedia.add(item);
			for (Item i : mAlbums) {
				i.type = Item.ALBUM;
				mAllMedia.add(i);
			}
		}

		if (!mTracks.isEmpty()) {
			Item item = new Item();
			item.title = "Songs";
			item.audio_id = 0;
			item.type = Item.TITLE;
			mAllMedia.add(item);
			for (Item i : mTracks) {
				i.type = Item.SONG;
				mAllMedia.add(i);
			}

		}

		// The adapter reads mAllMedia on every call, so notifying is enough for it to pick up the
		// new list.
		mResultAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDefaultAlbumIcon = null;
	}

	/**
	 * Columns are read by position: 0 media _ID, 1 title, 2 album id, with rows sorted by title. A
	 * null cursor or no matching rows gives an empty list, and the cursor is closed once it has
	 * been read.
	 */
	public ArrayList<Item> getTrackListForString(Context context,
			String likeString) {

		String[] ccols = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID };

		Cursor cursor = MusicUtils.query(context,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, likeString,
				null, MediaStore.Audio.Media.TITLE);

		ArrayList<Item> items = new ArrayList<Item>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Item item = new Item();
					item.title = cursor.getString(1);
					item.audio_id = cursor.getLong(0);
					item.album_id = cursor.getLong(2);
					item.type = Item.SONG;
					items.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Both audio_id and album_id hold the album _ID, so artwork lookup and the click and menu
	 * handlers can use either. The album's artist name is kept for the click handler, which turns
	 * it back into an artist id.
	 */
	public ArrayList<Item> getAlbumListForString(Context context,
			String likeString) {
		String[] ccols = new String[] { MediaStore.Audio.Albums._ID,
				MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST };

		Cursor cursor = MusicUtils.query(context,
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ccols,
				likeString, null, MediaStore.Audio.Albums.ALBUM);

		ArrayList<Item> items = new ArrayList<Item>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Item item = new Item();
					item.title = cursor.getString(1);
					item.audio_id = cursor.getLong(0);
					item.album_id = cursor.getLong(0);
					item.artist = cursor.getString(2);
					item.type = Item.ALBUM;
					items.add(item);
				} while (cursor.moveToNext());

			}
			cursor.close();

		}
		return items;
	}

	/**
	 * audio_id holds the artist _ID here, not a track id; the click and context-menu handlers read
	 * it as the artist key.
	 */
	public ArrayList<Item> getArtistListForString(Context context,
			String likeString) {
		String[] ccols = new String[] { MediaStore.Audio.Artists._ID,
				MediaStore.Audio.Artists.ARTIST };
		Cursor cursor = MusicUtils.query(context,
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ccols,
				likeString, null, MediaStore.Audio.Artists.ARTIST);

		ArrayList<Item> items = new ArrayList<Item>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Item item = new Item();
					item.title = cursor.getString(1);
					item.audio_id = cursor.getLong(0);
					item.type = Item.ARTIST;
					items.add(item);
				} while (cursor.moveToNext());

			}
			cursor.close();
		}
		return items;
	}

	private final TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Keeps the search results updated based upon new
			// values in the textbox.
			search(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Ignored
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Ignored
		}
	};

	private final TextView.OnEditorActionListener searchTextListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Hide the keyboard once the user submits the search text
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// Returning false leaves the action unconsumed, so the default handling for the editor
			// action still runs after the keyboard is hidden.
			return false;
		}
	};

	class SearchResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAllMedia.size();
		}

		@Override
		public Item getItem(int pos) {
			return mAllMedia.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The id comes from a different table for each kind (track, album or artist _ID), and
			// headings give 0, so ids are only unique within one kind.
			return mAllMedia.get(pos).audio_id;
		}

		class ViewHolder {
			/** The text widget */
			protected TextView text;
			protected TextView subtext;
			protected ImageView cover;
		}

		/**
		 * A new view is inflated for every row, with a heading layout for TITLE and a result
		 * layout for the rest. Headings have no cover or subtitle, so holder.cover and
		 * holder.subtext stay null and each later step checks the type first. Albums and songs
		 * hide the subtitle and show cached artwork for album_id, falling back to
		 * mDefaultAlbumIcon; artists hide the cover and leave the subtitle as the layout sets it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Item item = getItem(position);
			View view;

			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (item.type != Item.TITLE) {
				view = inflater.inflate(R.layout.audio_search_result_item,
						parent, false);
			} else {
				view = inflater.inflate(R.layout.audio_search_result_title,
						parent, false);
			}

			ViewHolder holder = new ViewHolder();

			holder.text = (TextView) view.findViewById(R.id.title);

			if (item.type != Item.TITLE) {
				holder.cover = (ImageView) view.findViewById(R.id.cover);
				holder.subtext = (TextView) view.findViewById(R.id.subtitle);
			}

			view.setTag(holder);

			holder.text.setText(item.title);
			if (item.type != Item.TITLE && item.type != Item.ARTIST) {
				holder.subtext.setVisibility(View.GONE);
				Drawable d = MusicUtils.getCachedArtwork(
						App.getAppContext(), item.album_id, mDefaultAlbumIcon);
				holder.cover.setImageDrawable(d);
			}

			if (item.type != Item.TITLE) {
				if (item.type != Item.ARTIST) {
					holder.cover.setVisibility(View.VISIBLE);
				} else {
					holder.cover.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}

	/**
	 * type holds one of the four constants below and picks the row layout and the click and menu
	 * actions. imageUri is never set here.
	 */
	public class Item {
		public String title;
		public long audio_id;
		public long album_id;
		public String artist;
		public String imageUri;
		public int type;

		public static final int ALBUM = 0;
		public static final int ARTIST = 1;
		public static final int SONG = 2;
		public static final int TITLE = 3;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		AnalyticsHelper.trackEvent("UI", "CLICK", "SEARCH", 0);

		// Heading rows have no case, so clicking them does nothing.
		switch (mResultAdapter.getItem(position).type) {
		case Item.ALBUM:
			Intent i = new Intent(App.getAppContext(), TrackSubsetActivity.class);
			i.putExtra("editmode", false);
			i.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
			// The album row keeps only an artist name, so MusicUtils.idForArtist maps it to an id,
			// which is passed as a decimal string along with the album id.
			String artist = Long.valueOf(
					MusicUtils.idForArtist(App.getAppContext(),
							mResultAdapter.getItem(position).artist)).toString();
			i.putExtra("artist", artist);
			i.putExtra("album", "" + mResultAdapter.getItem(position).audio_id);
			startActivity(i);
			break;
		case Item.ARTIST:
			i = new Intent(App.getAppContext(), TrackSubsetActivity.class);
			i.putExtra("editmode", false);
			i.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
			i.putExtra("artist", ""
					+ mResultAdapter.getItem(position).audio_id);
			startActivity(i);
			break;
		case Item.SONG:
			// A one-element list started at index 0 plays just the tapped song.
			long[] list = new long[] { mResultAdapter.getItem(position).audio_id };
			MusicUtils.playAll(getActivity(), list, 0);
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		long[] list = null;
		String title = null;
		// Heading rows get no menu entries. Menu item ids 0 and 1 are add to queue and add to
		// playlist, and each branch hands its song ids and row title to the inherited
		// setSelectedInfo.
		if (mResultAdapter.getItem(mi.position).type != Item.TITLE) {
			menu.add(0, 0, 0, R.string.add_to_queue);
			menu.add(0, 1, 0, R.string.add_to_playlist);

			switch (mResultAdapter.getItem(mi.position).type) {
			case Item.ALBUM:
				list = MusicUtils.getSongListForAlbum(App.getAppContext(),
						mResultAdapter.getItem(mi.position).audio_id);
				title = mResultAdapter.getItem(mi.position).title;
				menu.setHeaderTitle(title);
				setSelectedInfo(list, title);
				break;
			case Item.ARTIST:
				list = MusicUtils.getSongListForArtist(App.getAppContext(),
						mResultAdapter.getItem(mi.position).audio_id);
				title = mResultAdapter.getItem(mi.position).title;
				menu.setHeaderTitle(title);
				setSelectedInfo(list, title);
				break;
			case Item.SONG:
				// A song row is its own one-element list; album and artist rows are expanded to
				// all their songs by MusicUtils.
				list = new long[] { mResultAdapter.getItem(mi.position).audio_id };
				title = mResultAdapter.getItem(mi.position).title;
				menu.setHeaderTitle(title);
				setSelectedInfo(list, title);
				break;
			}
		}
	}

	public void onSearchClicked() {
		mSearchText.requestFocus();
		// Moves the caret to the end of the current text before forcing the keyboard open.
		mSearchText.setSelection(mSearchText.getText().length());
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * A library or metadata change re-runs the search for the text now in the box.
	 */
	@Override
	public void refresh() {
		search(mSearchText.getText());
	}

	/**
	 * Left empty; no row in this list shows the playing track.
	 */
	@Override
	public void updateNowPlaying() {
	}

}

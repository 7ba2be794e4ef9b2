/*
 * Shows the tag fields and audio header details of one media-store audio file, and lets MP3 tags
 * be edited and written back. onCreate resolves the audio id to a file path with
 * MusicUtils.getPath. getInfo reads the tag and header into string fields with jaudiotagger, and
 * initViews copies those fields into a header view that the list adapter serves as its first row.
 * On save, getUIInfo pulls the edited text back into the same fields, saveInfo writes them to the
 * file and addInfo asks the media scanner to re-index it. isMP3 is assigned only in getInfo, so
 * getInfo must run before setEditable and before the menu is prepared.
 */
package mobi.synotor.music.player.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.method.CharacterPickerDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.utils.AnalyticsHelper;
import mobi.synotor.music.player.utils.MusicUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class AudioTagEditorActivity extends ActionBarActivity {
    private static final String TAG = "AudioTagEditorActivity";
    /**
     * Menu item ids are also reused as Handler message codes, so SAVE_OPTION means a save in the
     * options menu but a row-count toggle in mHandler.
     */
    private static final int BUY_OPTION = 2;
    private static final String ITEM_ID = "itag_001";
    private static final int REFRESH_OPTION = 1;
    private static final int SAVE_OPTION = 0;
    /**
     * Each row pairs an icon drawable with a title string resource.
     */
    private static final int[][] TagViewElementIds = {
        { R.drawable.ic_tab_artists_selected, R.string.browse_menu },
        { R.drawable.ic_tab_artists_selected, R.string.artists_title },
        { R.drawable.ic_tab_albums_selected, R.string.albums_menu },
        { R.drawable.ic_tab_songs_selected, R.string.tracks_menu },
        { R.drawable.ic_tab_genre_selected, R.string.genre_menu },
        { R.drawable.ic_tab_folders_selected, R.string.folder_menu }
    };
    Context                 mContext;
    HashMap<Integer, String> mTags;
    CharacterPickerDialog    alert;
    /**
     * Row count reported by TagListAdapter, flipped between 1 and 2 by the SAVE_OPTION message.
     */
    private int              mSize = 1;
    /**
     * Media-store id of the file being shown; it is -1 when neither saved state nor the intent
     * supplies one.
     */
    private Long             mAudioId;
    private boolean          mIsVariableBitRate;
    private TagListAdapter   mAdapter;
    private String mTitle, mArtist, mAlbum, mGenre, mYear, mComment, mTrack,
    mTotalTracks, mBitRate, mChannels, mEncodingType, mFormat,
    mSampleRate, mTrackLength, mFileSize, mFileName, mLocation,
    mFileLocation, mPath;
    private ListView         mTrackList;
    private View             mUpperView;
    /**
     * True only when getInfo read an encoding type of exactly "mp3" (case-sensitive); it controls
     * whether edit fields and the save and refresh menu items are shown.
     */
    private boolean          isMP3;
    /**
     * Query projection that aliases the audio id to _id alongside the album_art column.
     */
    String[]                 mCursorArtCols        = { "audio._id AS _id", "album_art" };
    /** The click listener for the more items button */
    View.OnClickListener     onMoreClicked         = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            mHandler.sendEmptyMessage(SAVE_OPTION);
                                                        }
                                                    };
    /**
     * The Handler is created while the activity is being constructed, so it handles messages on
     * that thread's looper.
     */
    private Handler          mHandler              = new Handler() {

                                                        @Override
                                                        public void handleMessage(Message msg) {
                                                            switch (msg.what) {
                                                                case SAVE_OPTION:
                                                                    // Alternates the adapter between one and two rows;
                                                                    // notifyDataSetChanged makes the list ask getCount
                                                                    // again.
                                                                    if (mSize == 2) {
                                                                        mSize = 1;
                                                                    } else {
                                                                        mSize = 2;
                                                                    }
                                                                    mAdapter.notifyDataSetChanged();
                                                                    break;
                                                                case REFRESH_OPTION:
                                                                    alert.show();
                                                                    break;
                                                                case BUY_OPTION:
                                                                    break;
                                                            }

                                                        }
                                                    };

    /**
     * Order matters here: getInfo must fill the fields and set isMP3 before initViews and
     * setEditable read them, and mUpperView must exist before either runs.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.audio_tag);
        mContext = getApplicationContext();

        Intent intent = getIntent();
        // After recreation the id comes from the saved bundle; the path is always recomputed from
        // the id rather than restored.
        if (icicle != null) {
            mAudioId = icicle.getLong("id");
        } else {
            mAudioId = intent.getLongExtra("id", -1);
        }
        mPath = MusicUtils.getPath(this, mAudioId);
        File src = new File(mPath);
        mFileName = src.getName();
        // The size is formatted with SI units, so a 1536-byte file shows as "1.5 kB".
        mFileSize = humanReadableByteCount(src.length(), true);
        File folder = new File(src.getParent());
        // mLocation keeps the full parent directory path, while mFileLocation keeps only the
        // directory's own name.
        mLocation = folder.getPath();
        mFileLocation = folder.getName();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Add the View that appears on the top of the main list
        mUpperView = inflater.inflate(R.layout.audio_details, null);
        LinearLayout ll = (LinearLayout) mUpperView.findViewById(R.id.list_root_cover);
        // Registering a listener makes this view clickable, so taps on the cover area are consumed
        // without any action.
        ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        getInfo();
        initViews();

        mTrackList = (ListView) findViewById(android.R.id.list);

        mTrackList.setOnCreateContextMenuListener(this);
        mTrackList.setCacheColorHint(0);
        mTrackList.setTextFilterEnabled(true);

        mAdapter = new TagListAdapter();
        mTrackList.setAdapter(mAdapter);
        getSupportActionBar().setLogo(R.drawable.ic_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setEditable(true);
    }

    /**
     * The exponent is the whole number of unit powers in the value. For example, 1536 bytes with
     * si=false gives unit 1024 and exp 1, so the prefix is "Ki" and the result is "1.5 KiB". With
     * si=true the same value gives "1.5 kB". Values below the unit, including negative ones, are
     * printed as plain bytes, such as "999 B". Long.MAX_VALUE reaches exp 6 in both modes, which
     * maps to 'E', the last prefix character. String.format uses the default locale, so the
     * decimal separator follows it.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        // Only "id" is read back in onCreate; the stored path is not used there.
        outcicle.putLong("id", mAudioId);
        outcicle.putString("path", mPath);
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, REFRESH_OPTION, 0, R.string.tag_refresh).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, SAVE_OPTION, 0, R.string.tag_save).setIcon(R.drawable.ic_menu_save_playlist);
        menu.add(0, BUY_OPTION, 0, R.string.tag_edit).setIcon(R.drawable.ic_menu_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only MP3 files can be edited
        if (!isMP3) {
            menu.findItem(REFRESH_OPTION).setVisible(false);
            menu.findItem(SAVE_OPTION).setVisible(false);
            menu.findItem(BUY_OPTION).setVisible(false);
        } else {
            menu.findItem(REFRESH_OPTION).setVisible(true);
            menu.findItem(SAVE_OPTION).setVisible(true);
            menu.findItem(BUY_OPTION).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case SAVE_OPTION:
                saveInfo();
                handled = true;
                break;
            // Refresh rewrites the views from the stored fields. These hold the last values from
            // getInfo, or from getUIInfo after a save attempt, so unsaved edits are replaced.
            case REFRESH_OPTION:
                initViews();
                handled = true;
                break;
            case BUY_OPTION:
                handled = true;
                break;
        }
        // Items not matched here, such as the up button, fall through to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Visibility is decided by isMP3. For MP3 files the edit fields are shown and their read-only
     * twins are hidden; for any other file the reverse applies.
     */
    private void setEditable(boolean editable) {
        if (isMP3) {
            mUpperView.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_artist).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_album).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_genre).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_year_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_comment_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_track_detail).setVisibility(View.VISIBLE);

            mUpperView.findViewById(R.id.title_text).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.artist).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.album).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.genre).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.year_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.comment_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.track_detail).setVisibility(View.GONE);
        } else {
            mUpperView.findViewById(R.id.edit_title).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_artist).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_album).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_genre).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_year_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_comment_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_track_detail).setVisibility(View.GONE);

            mUpperView.findViewById(R.id.title_text).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.artist).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.album).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.genre).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.year_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.comment_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.track_detail).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every view is filled from the current fields; null or empty values become blank text through
     * stringHelper.
     */
    private void initViews() {
        stringHelper(mTitle, mUpperView, R.id.title_text);
        stringHelper(mArtist, mUpperView, R.id.artist);
        stringHelper(mAlbum, mUpperView, R.id.album);
        stringHelper(mGenre, mUpperView, R.id.genre);
        stringHelper(mYear, mUpperView, R.id.year_detail);
        stringHelper(mComment, mUpperView, R.id.comment_detail);
        stringHelper(mTrack, mUpperView, R.id.tracknumber_detail);
        stringHelper(mTotalTracks, mUpperView, R.id.totaltracks_detail);
        // Editable counterparts of the fields above
        stringHelper(mTitle, mUpperView, R.id.edit_title);
        stringHelper(mArtist, mUpperView, R.id.edit_artist);
        stringHelper(mAlbum, mUpperView, R.id.edit_album);
        stringHelper(mGenre, mUpperView, R.id.edit_genre);
        stringHelper(mYear, mUpperView, R.id.edit_year_detail);
        stringHelper(mComment, mUpperView, R.id.edit_comment_detail);
        stringHelper(mTrack, mUpperView, R.id.edit_tracknumber_detail);
        stringHelper(mTotalTracks, mUpperView, R.id.edit_totaltracks_detail);

        // The unit suffixes are appended before stringHelper's emptiness check, so these rows
        // always receive non-empty text.
        stringHelper(mBitRate + " kb/s", mUpperView, R.id.br_detail);
        stringHelper(mChannels, mUpperView, R.id.channels_detail);
        stringHelper(mEncodingType, mUpperView, R.id.encoder_detail);
        stringHelper(mFormat, mUpperView, R.id.format_detail);
        stringHelper(mSampleRate + " Hz", mUpperView, R.id.rate_detail);
        stringHelper(mTrackLength, mUpperView, R.id.length_detail);
        // The boolean is concatenated with an empty string to turn it into text, so the row shows
        // "true" or "false".
        stringHelper(mIsVariableBitRate + "", mUpperView, R.id.vbr_detail);
        stringHelper(mFileSize, mUpperView, R.id.size_detail);
        stringHelper(mFileName, mUpperView, R.id.name_detail);
        stringHelper(mLocation, mUpperView, R.id.location_detail);
    }

    /**
     * An exception at any step is caught and printed. The fields keep their earlier values (null
     * on the first call), and isMP3 stays false unless the line that sets it is reached.
     */
    private void getInfo() {
        if (mPath != null) {
            File src = new File(mPath);
            try {
                AudioFile f = AudioFileIO.read(src);
                Tag tag = f.getTag();
                AudioHeader header = f.getAudioHeader();

                // Tag fields
                mTitle = tag.getFirst(FieldKey.TITLE);
                mArtist = tag.getFirst(FieldKey.ARTIST);
                mAlbum = tag.getFirst(FieldKey.ALBUM);
                mGenre = tag.getFirst(FieldKey.GENRE);
                mYear = tag.getFirst(FieldKey.YEAR);
                mComment = tag.getFirst(FieldKey.COMMENT);
                mTrack = tag.getFirst(FieldKey.TRACK);
                mTotalTracks = tag.getFirst(FieldKey.TRACK_TOTAL);

                // Audio header details
                mBitRate = header.getBitRate();
                mChannels = header.getChannels();
                mEncodingType = header.getEncodingType();
                mFormat = header.getFormat();
                mSampleRate = header.getSampleRate();
                // The header gives the length in seconds; MusicUtils.makeTimeString formats it for
                // display.
                mTrackLength = MusicUtils.makeTimeString(this, header.getTrackLength());
                mIsVariableBitRate = header.isVariableBitRate();

                isMP3 = mEncodingType.equals("mp3");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each id must refer to an EditText in the audio_details layout, or the cast fails.
     */
    private void getUIInfo() {
        mTitle = ((EditText) mUpperView.findViewById(R.id.edit_title)).getText().toString();
        mArtist = ((EditText) mUpperView.findViewById(R.id.edit_artist)).getText().toString();
        mAlbum = ((EditText) mUpperView.findViewById(R.id.edit_album)).getText().toString();
        mGenre = ((EditText) mUpperView.findViewById(R.id.edit_genre)).getText().toString();
        mYear = ((EditText) mUpperView.findViewById(R.id.edit_year_detail)).getText().toString();
        mComment = ((EditText) mUpperView.findViewById(R.id.edit_comment_detail)).getText()
                .toString();
        mTrack = ((EditText) mUpperView.findViewById(R.id.edit_tracknumber_detail)).getText()
                .toString();
        mTotalTracks = ((EditText) mUpperView.findViewById(R.id.edit_totaltracks_detail))
                .getText().toString();
    }

    /**
     * getUIInfo runs before the file is read, so the fields take the edited text even when reading
     * or writing then fails.
     */
    private void saveInfo() {
        if (mPath != null) {
            File src = new File(mPath);
            getUIInfo();
            try {
                AudioFile f = AudioFileIO.read(src);
                Tag tag = f.getTag();

                // Save here
                saveHelper(tag, FieldKey.TITLE, mTitle);
                saveHelper(tag, FieldKey.ARTIST, mArtist);
                saveHelper(tag, FieldKey.ALBUM, mAlbum);
                saveHelper(tag, FieldKey.GENRE, mGenre);
                saveHelper(tag, FieldKey.YEAR, mYear);
                saveHelper(tag, FieldKey.COMMENT, mComment);
                saveHelper(tag, FieldKey.TRACK, mTrack);
                saveHelper(tag, FieldKey.TRACK_TOTAL, mTotalTracks);
                // The file is rewritten in place. On any failure a toast is shown and the method
                // returns before the media scan.
                AudioFileIO.write(f);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.tag_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Runs only after the write, asking the media scanner to re-index the file.
            addInfo();
        }
    }

    private void addInfo() {
        // The scan broadcast lets the media store pick up the new tag values for this file path.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Null, empty and the literal text "null" are skipped, so clearing a field in the UI leaves
     * the existing tag value unchanged. A failure on one field is printed and the remaining fields
     * are still set.
     */
    private void saveHelper(Tag tag, FieldKey key, String string) {
        if (string != null && !string.equals("") && !string.equals("null")) {
            try {
                tag.setField(key, string);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The view is cast to TextView, which also covers the EditText fields; null or empty input
     * clears the text.
     */
    private void stringHelper(String str, View v, int id) {
        TextView textview = (TextView) v.findViewById(id);
        if (str != null && !str.equals("")) {
            textview.setText(str);
        } else {
            textview.setText("");
        }
    }

    public void onStart() {
        super.onStart();
        // Records a "DETAILS" page view each time the activity starts.
        AnalyticsHelper.trackPage("DETAILS");
    }

    /**
     * This will be the adapter for showing our views...
     */
    private class TagListAdapter extends BaseAdapter {

        /**
         * Serves mUpperView as row 0, with the number of rows taken from mSize.
         */
        public TagListAdapter() {
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Row 0 is always the single shared header view; any other position gets back the
          // convertView that was passed in.
          return position == 0 ? mUpperView : convertView;
        }
    }

}

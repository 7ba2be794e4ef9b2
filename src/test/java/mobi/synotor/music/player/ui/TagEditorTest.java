/*
 * Tests AudioTagEditorActivity on a copy of the media folder, made before each test and released
 * by clearing stubs.media after it. For an mp3 the editor shows editable fields and a save action,
 * toolbar menu item 0. Saving writes the tag through jaudiotagger and broadcasts a scan of the
 * file; once settled, the media store holds the new title. For the flac it shows read-only text
 * and hides the save item. byteCounts pins the size formatter in both unit systems.
 */
package mobi.synotor.music.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import mobi.synotor.music.player.R;
import mobi.synotor.stubs.Phone;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    private File mFolder;

    @Before
    public void copyLibrary() throws Exception {
        mFolder = LibraryTest.useCopyOfLibrary();
    }

    @After
    public void restoreLibrary() {
        System.clearProperty("stubs.media");
    }

    /**
     * Starts the editor for the media id passed in the "id" extra; id 6 is the flac track Quiet
     * Room.
     */
    static AudioTagEditorActivity open(long id) throws Exception {
        return (AudioTagEditorActivity) Phone.start(new Intent(RuntimeEnvironment.getApplication(),
                AudioTagEditorActivity.class).putExtra("id", id)).get();
    }

    /**
     * The save action sits on the support toolbar used as the action bar, so its menu is read from
     * there.
     */
    static Menu menu(AudioTagEditorActivity activity) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void mp3TagsAreEditedAndSaved() throws Exception {
        // opened from the launcher for the playing track
        SearchActivity search = LibraryTest.launch();
        LibraryTest.click((ListView) search.findViewById(android.R.id.list), "Morning Light");
        shadowOf(search).clickMenuItem(R.id.menu_song_details);
        AudioTagEditorActivity activity = (AudioTagEditorActivity) Phone.start(
                shadowOf(search).getNextStartedActivity()).get();
        EditText title = (EditText) activity.findViewById(R.id.edit_title);
        assertEquals("Morning Light", title.getText().toString());
        assertEquals("The Lumens", ((EditText) activity.findViewById(R.id.edit_artist)).getText().toString());
        assertEquals("1", ((EditText) activity.findViewById(R.id.edit_tracknumber_detail)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.title_text).getVisibility());
        assertTrue(menu(activity).findItem(0).isVisible());

        title.setText("Morning Light (Remix)");
        // Item 0 is the save action; performIdentifierAction runs it as a tap would.
        menu(activity).performIdentifierAction(0, 0);
        File file = new File(mFolder, "01-morning-light.mp3");
        assertEquals("Morning Light (Remix)", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
        // Only the edited field changes, and the album tag is kept.
        assertEquals("Night Lights", AudioFileIO.read(file).getTag().getFirst(FieldKey.ALBUM));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan request is the last broadcast sent, and it carries the file's URI.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        // Settling lets the scan update the media store, which the query then reads back by file
        // path.
        Phone.settle();
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title"}, "_data=?", new String[]{file.getAbsolutePath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Morning Light (Remix)", c.getString(0));

        // the file is gone: the save says it failed and asks for no scan
        assertTrue(file.delete());
        // The broadcast count is taken before saving the deleted file, so the check below can show
        // that no scan was sent.
        int broadcasts = sent.size();
        menu(activity).performIdentifierAction(0, 0);
        assertEquals(activity.getString(R.string.tag_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void otherFilesShowReadOnlyDetails() throws Exception {
        AudioTagEditorActivity activity = open(6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_text).getVisibility());
        assertEquals("Quiet Room", LibraryTest.text(activity, R.id.title_text));
        assertEquals(View.GONE, activity.findViewById(R.id.edit_title).getVisibility());
        assertEquals("06-quiet-room.flac", LibraryTest.text(activity, R.id.name_detail));
        assertFalse(menu(activity).findItem(0).isVisible());
        // Up returns to the launcher
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(SearchActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void byteCounts() {
        // With si true the base is 1000: 999 stays in bytes and 1500000 is 1.5 MB. With si false
        // the base is 1024: 1000 is below one unit and stays in bytes, 2048 is 2.0 KiB and 2 to
        // the 30th is 1.0 GiB.
        assertEquals("999 B", AudioTagEditorActivity.humanReadableByteCount(999, true));
        assertEquals("1.5 MB", AudioTagEditorActivity.humanReadableByteCount(1500000, true));
        assertEquals("1000 B", AudioTagEditorActivity.humanReadableByteCount(1000, false));
        assertEquals("2.0 KiB", AudioTagEditorActivity.humanReadableByteCount(2048, false));
        assertEquals("1.0 GiB", AudioTagEditorActivity.humanReadableByteCount(1L << 30, false));
    }
}

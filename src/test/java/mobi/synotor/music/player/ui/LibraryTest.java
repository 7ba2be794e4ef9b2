/*
 * Exercises the launcher's search list and the track lists through the Phone helper. It launches,
 * filters by typing, taps and long-presses rows, slides the player panel, recreates activities and
 * refreshes after media scanner broadcasts. The static helpers are shared with the other UI tests.
 * rows reads titles from either kind of adapter item; click and contextMenu act on a row found by
 * its title and then settle the phone. useCopyOfLibrary points the phone at a writable copy of the
 * media folder; each caller clears stubs.media afterwards so later tests use the shared folder
 * again.
 */
package mobi.synotor.music.player.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.synotor.music.player.R;
import mobi.synotor.stubs.MediaLibraryProvider;
import mobi.synotor.stubs.Phone;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /** Sets the phone up on a copy of stubs/media, which a test may change. */
    static File useCopyOfLibrary() throws Exception {
        // Copies each entry of stubs/media into a fresh temporary folder, so tests that rewrite
        // tags leave the shared files untouched.
        File folder = Files.createTempDirectory("media").toFile();
        for (File file : new File("stubs/media").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        System.setProperty("stubs.media", folder.getPath());
        // Setting up again after the property is set makes the phone use the copy, not the library
        // set up before.
        Phone.setUp();
        return folder;
    }

    static SearchActivity launch() throws Exception {
        return (SearchActivity) Phone.launch().get();
    }

    /**
     * The adapter holds one of two kinds of item: SearchFragment.Item, whose title field is read,
     * or a Cursor row, read at its TITLE column. Either way the result is every title in adapter
     * order, section headings included.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof SearchFragment.Item ? ((SearchFragment.Item) item).title
                    : ((Cursor) item).getString(TrackListAdapter.MediaQuery.TITLE));
        }
        return rows;
    }

    static void click(ListView list, String title) throws Exception {
        // The title must be in the list; otherwise indexOf gives -1 and the click lands on an
        // invalid position. The row view is built from the adapter, so no layout is needed.
        int position = rows(list).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Phone.settle();
    }

    /** Long-presses the row and picks the context menu item. */
    static void contextMenu(ListView list, String title, int item) throws Exception {
        // Laying the list out in a 1000 by 5000 box creates child views for the rows. Child
        // indexes count from the first visible position, hence the subtraction.
        list.layout(0, 0, 1000, 5000);
        View row = list.getChildAt(rows(list).indexOf(title) - list.getFirstVisiblePosition());
        assertTrue(row.performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // item is the position in the context menu dialog's list, passed as both position and id.
        menu.performItemClick(null, item, item);
        Phone.settle();
    }

    /** Runs the panel's slide to its end, as the frames that draw it would. */
    static void slide(SlideUpPlayerActivity activity) throws Exception {
        // Sixty frames of 16 ms, about one second, each letting the panel's scroller step and the
        // main looper run what that time allows.
        for (int i = 0; i < 60; i++) {
            activity.getSlideUpPanel().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Changes a file's title tag, then sends the media scanner's broadcasts as the phone would. */
    static void retitle(Activity activity, File folder, String name, String title) throws Exception {
        File file = new File(folder, name);
        AudioFile audio = AudioFileIO.read(file);
        audio.getTag().setField(FieldKey.TITLE, title);
        audio.commit();
        // The first broadcast names the changed file and the second the scanned folder, in the
        // order a scan sends them.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(folder)));
        Phone.settle();
    }

    @Test
    public void startListsAndTypingFiltersTheLibrary() throws Exception {
        SearchActivity activity = launch();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // With no query there are three headings and thirteen entries (two artists, four albums
        // and seven songs), 16 rows in all.
        assertEquals(Arrays.asList("Artists", "Ada Quartz", "The Lumens", "Albums", "City Nights", "Morning Tide",
                "Night Lights", "Sketches", "Songs", "Blue Hour", "Don't Stop Now", "Evening Glow", "Harbour",
                "Low Tide", "Morning Light", "Quiet Room"), rows(list));
        ((EditText) activity.findViewById(R.id.search_text)).setText("don't");
        // Matching ignores case, and every heading whose section has no match is dropped, here
        // Artists and Albums.
        assertEquals(Arrays.asList("Songs", "Don't Stop Now"), rows(list));
        ((EditText) activity.findViewById(R.id.search_text)).setText("morning");
        assertEquals(Arrays.asList("Albums", "Morning Tide", "Songs", "Morning Light"), rows(list));
    }

    @Test
    public void searchIntentPrefillsTheQuery() throws Exception {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH).putExtra("query", "tide")
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        Activity activity = Phone.start(intent).get();
        assertEquals("tide", text(activity, R.id.search_text));
        assertEquals(Arrays.asList("Albums", "Morning Tide", "Songs", "Low Tide"),
                rows((ListView) activity.findViewById(android.R.id.list)));
        // a search without a query opens on the whole library
        Activity bare = Phone.start(new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)).get();
        assertEquals("", text(bare, R.id.search_text));
        // 16 rows is the same full list the launcher shows with no query.
        assertEquals(16, rows((ListView) bare.findViewById(android.R.id.list)).size());
    }

    /** The media library, keeping the cursors it hands out. */
    public static class WatchedLibrary extends MediaLibraryProvider {
        /**
         * Static and shared by every test that registers this provider, so a test clears it before
         * the step it measures.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void searchWithoutMatchesClosesItsCursors() throws Exception {
        // Registers WatchedLibrary under the "media" authority, so the app's queries pass through
        // it.
        Robolectric.setupContentProvider(WatchedLibrary.class, "media");
        SearchActivity activity = launch();
        // Clearing after launch counts only the queries the "zzz" search makes: three, each of
        // which must be closed even though no rows came back.
        WatchedLibrary.cursors.clear();
        ((EditText) activity.findViewById(R.id.search_text)).setText("zzz");
        assertEquals(3, WatchedLibrary.cursors.size());
        for (Cursor cursor : WatchedLibrary.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void songTapPlaysIt() throws Exception {
        SearchActivity activity = launch();
        click((ListView) activity.findViewById(android.R.id.list), "Harbour");
        assertTrue(activity.getMediaService().isPlaying());
        assertEquals("Harbour", text(activity, R.id.track_pager_title_text));
        assertEquals("Ada Quartz", text(activity, R.id.mini_artist));
        assertEquals("Pause", text(activity, R.id.mini_play_pause));
    }

    @Test
    public void albumTapOpensItsTracksWhichPlayFromTheTappedRow() throws Exception {
        SearchActivity search = launch();
        click((ListView) search.findViewById(android.R.id.list), "Night Lights");
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(TrackSubsetActivity.class.getName(), intent.getComponent().getClassName());
        TrackSubsetActivity tracks = (TrackSubsetActivity) Phone.start(intent).get();
        ListView list = (ListView) tracks.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Morning Light", "Don't Stop Now", "Evening Glow"), rows(list));

        click(list, "Don't Stop Now");
        // The queue holds the album's three tracks, positioned at index 1, the tapped row, not at
        // the first track.
        assertEquals(1, tracks.getMediaService().getQueuePosition());
        assertEquals(3, tracks.getMediaService().getQueue().length);
        // Layout is needed for getChildAt to return row views; only the playing row, index 1,
        // shows its indicator.
        list.layout(0, 0, 1000, 5000);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.play_indicator).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.play_indicator).getVisibility());
        assertEquals("0:03", ((TextView) list.getChildAt(1).findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void contextMenuAddsToQueueAndToAPlaylist() throws Exception {
        SearchActivity activity = launch();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Item 0 adds the long-pressed album's tracks to the queue: three for Night Lights, as the
        // toast reports.
        contextMenu(list, "Night Lights", 0);
        assertEquals(3, activity.getMediaService().getQueue().length);
        assertEquals("3 tracks added", ShadowToast.getTextOfLatestToast());

        // Item 1 opens the playlist chooser; picking its first entry leaves a playlist named
        // Harbour whose first member is that song.
        contextMenu(list, "Harbour", 1);
        ListView playlists = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_listview);
        playlists.performItemClick(null, 0, 0);
        Phone.settle();
        assertEquals("1 track added", ShadowToast.getTextOfLatestToast());
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Harbour", c.getString(1));
        Cursor members = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri(
                "external", c.getLong(0)), new String[]{"title"}, null, null, null);
        assertTrue(members.moveToFirst());
        assertEquals("Harbour", members.getString(0));
    }

    @Test
    public void playerStateSurvivesRecreation() throws Exception {
        SearchActivity search = launch();
        click((ListView) search.findViewById(android.R.id.list), "Morning Tide");
        // the launcher stays below, bound to the service
        ActivityController<TrackSubsetActivity> controller = Phone.start(shadowOf(search).getNextStartedActivity());
        click((ListView) controller.get().findViewById(android.R.id.list), "Low Tide");
        controller.get().getSlideUpPanel().expandPane();
        slide(controller.get());
        // recreate rebuilds the activity as a configuration change would. After settling, the
        // expanded panel and the playing title must both come back.
        TrackSubsetActivity recreated = controller.recreate().get();
        Phone.settle();
        assertTrue(recreated.getSlideUpPanel().isExpanded());
        assertEquals("Low Tide", text(recreated, R.id.track_pager_title_text));
        // Back on an expanded panel collapses it instead of leaving the screen, and the collapse
        // also needs its frames run.
        recreated.onBackPressed();
        slide(recreated);
        assertFalse(recreated.getSlideUpPanel().isExpanded());
    }

    @Test
    public void emptyQueueCollapsesThePanel() throws Exception {
        SearchActivity activity = launch();
        activity.getSlideUpPanel().expandPane();
        slide(activity);
        assertTrue(activity.getSlideUpPanel().isExpanded());
        // QUEUE_CHANGED while nothing has been queued leaves an empty queue, which must slide the
        // expanded panel down.
        activity.sendBroadcast(new Intent(MediaPlaybackService.QUEUE_CHANGED));
        slide(activity);
        assertFalse(activity.getSlideUpPanel().isExpanded());
    }

    @Test
    public void scannerBroadcastRefreshesTheTrackList() throws Exception {
        File folder = useCopyOfLibrary();
        try {
            // The "album" extra of "1" opens the same three tracks that tapping Night Lights
            // lists.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackSubsetActivity.class)
                    .putExtra("album", "1");
            TrackSubsetActivity tracks = (TrackSubsetActivity) Phone.start(intent).get();
            ListView list = (ListView) tracks.findViewById(android.R.id.list);
            assertEquals(Arrays.asList("Morning Light", "Don't Stop Now", "Evening Glow"), rows(list));
            retitle(tracks, folder, "03-evening-glow.mp3", "Evening Glow (Live)");
            assertEquals(Arrays.asList("Morning Light", "Don't Stop Now", "Evening Glow (Live)"), rows(list));
        } finally {
            System.clearProperty("stubs.media");
        }
    }

    @Test
    public void scannerBroadcastRefreshesTheLaunchersResults() throws Exception {
        File folder = useCopyOfLibrary();
        try {
            SearchActivity activity = launch();
            ((EditText) activity.findViewById(R.id.search_text)).setText("glow");
            retitle(activity, folder, "03-evening-glow.mp3", "Evening Glow (Live)");
            // The typed query survives the refresh, and the results now show the new title.
            assertEquals("glow", text(activity, R.id.search_text));
            assertEquals(Arrays.asList("Songs", "Evening Glow (Live)"),
                    rows((ListView) activity.findViewById(android.R.id.list)));
        } finally {
            System.clearProperty("stubs.media");
        }
    }

    @Test
    public void playServicesDialogOnAReleaseBuild() throws Exception {
        // Clearing FLAG_DEBUGGABLE makes the app run as a release build, where the launcher shows
        // its Play Services dialog.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        SearchActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // Confirming the dialog starts an activity for a result; a cancelled result must finish
        // the launcher.
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}

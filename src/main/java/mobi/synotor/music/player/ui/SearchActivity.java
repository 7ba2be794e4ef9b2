/*
 * Shows the library search screen with the now-playing panel from SlideUpPlayerActivity. It adds a
 * SearchFragment to the content area, or reuses the one the fragment manager kept, and registers
 * it as the content to refresh. The options menu opens search, the equalizer for the current audio
 * session, the tag editor for the playing track, and the settings.
 */
package mobi.synotor.music.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;

import mobi.synotor.music.player.R;

/**
 * The launcher: the library search with the now-playing panel. SEARCH and MEDIA_SEARCH intents
 * open it with their query.
 */
public class SearchActivity extends SlideUpPlayerActivity {

    private SearchFragment mSearchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG);
        // Reusing the tagged fragment after recreation avoids adding a second copy over the
        // restored one.
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(CONTENT_VIEW_ID, mSearchFragment, SearchFragment.TAG).commit();
        }
        onSetRefreshableContent(mSearchFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                mSearchFragment.onSearchClicked();
                return true;
            case R.id.menu_equalizer:
                // The equalizer screen receives the audio session id under "id"; the tag editor
                // below also uses "id", but for the track's audio id.
                startActivity(new Intent(this, EqualizerActivity.class).putExtra("id", getAudioSessionId()));
                return true;
            case R.id.menu_song_details:
                try {
                    long audioId = mPlayerService == null ? -1 : mPlayerService.getAudioId();
                    // -1 means no track is open, and then no editor is started.
                    if (audioId >= 0) {
                        startActivity(new Intent(this, AudioTagEditorActivity.class).putExtra("id", audioId));
                    }
                } catch (RemoteException ignored) {
                }
                return true;
            case R.id.menu_preferences:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

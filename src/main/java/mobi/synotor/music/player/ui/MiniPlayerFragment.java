/*
 * Shows the collapsed player: the current track's title and artist and a play/pause button, read
 * from the service held by the host activity, a MediaServiceListener. Each change callback from
 * the host and each resume calls refresh, which rereads all three values. The button toggles
 * playback according to the service's current state.
 */
package mobi.synotor.music.player.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.IPixiMusicPlayerService;
import mobi.synotor.music.player.interfaces.MediaPlayerInterface;
import mobi.synotor.music.player.interfaces.MediaServiceListener;

/**
 * The collapsed panel: the playing title and artist with a play/pause button.
 */
public class MiniPlayerFragment extends Fragment implements MediaPlayerInterface, View.OnClickListener {
    public static final String TAG = MiniPlayerFragment.class.getSimpleName();
    private TextView mTitle;
    private TextView mArtist;
    private Button mPlayPause;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mini_player, container, false);
        mTitle = (TextView) view.findViewById(R.id.mini_title);
        mArtist = (TextView) view.findViewById(R.id.mini_artist);
        mPlayPause = (Button) view.findViewById(R.id.mini_play_pause);
        mPlayPause.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onClick(View v) {
        IPixiMusicPlayerService service = getService();
        try {
            // With no service, a tap does nothing.
            if (service != null && service.isPlaying()) {
                service.pause();
            } else if (service != null) {
                service.play();
            }
        } catch (RemoteException ignored) {
        }
    }

    private IPixiMusicPlayerService getService() {
        // Returns null once the fragment is detached from its activity.
        return getActivity() == null ? null : ((MediaServiceListener) getActivity()).getMediaService();
    }

    @Override
    public void refresh() {
        IPixiMusicPlayerService service = getService();
        // Views exist only after onCreateView; until then refresh returns without touching them.
        if (mTitle == null) {
            return;
        }
        // A RemoteException part way through leaves the remaining fields showing their old values.
        try {
            // With no service, the title and artist are cleared and the button reads play.
            mTitle.setText(service == null ? null : service.getTrackName());
            mArtist.setText(service == null ? null : service.getArtistName());
            mPlayPause.setText(service != null && service.isPlaying() ? R.string.pause : R.string.play);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onQueueChanged() {
        refresh();
    }

    @Override
    public void onPlayStateChanged() {
        refresh();
    }

    @Override
    public void onMetaChanged() {
        refresh();
    }
}

/*
 * Fragment that shows the album art of one queue entry; the entry's index comes from the
 * ARG_OBJECT argument. refresh reads the audio id at that index from the service that the host
 * activity (a MediaServiceListener) provides. It then loads that id's media store albumart URI
 * into the image view through the app's Picasso instance, with the unknown-album drawable as
 * placeholder and error image. refresh runs on resume and on every META_CHANGED broadcast; the
 * receiver stays registered from onCreateView to onDestroyView.
 */
package mobi.synotor.music.player.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import mobi.synotor.music.player.App;
import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.IPixiMusicPlayerService;
import mobi.synotor.music.player.interfaces.MediaServiceListener;
import mobi.synotor.music.player.interfaces.RefreshListener;

public class TrackFragment extends Fragment implements RefreshListener {
    public static final String ARG_OBJECT = "object";
    private static final String TAG = TrackFragment.class.getSimpleName();
    private ImageView mImageView;
    private MyBroadcastReceiver mReceiver;

    /**
     * The fragment manager re-creates fragments through this no-argument constructor, so the queue
     * index must come from the arguments.
     */
    public TrackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A new receiver is registered each time the view is created, and onDestroyView
        // unregisters it, which keeps the two calls paired.
        mReceiver = new MyBroadcastReceiver(this);
        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.META_CHANGED);
        getActivity().registerReceiver(mReceiver, f);

        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.pager_item_album_cover, container, false);

        mImageView = (ImageView) rootView.findViewById(R.id.image);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(mReceiver);
        mReceiver = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        // mImageView is null until onCreateView has run, and then nothing is loaded.
        if (mImageView != null) {
            final int position = getArguments().getInt(
                    ARG_OBJECT);

            final IPixiMusicPlayerService service = getService();

            long audioId = -1;

            // audioId stays -1 when the service is null or the index is outside the queue; the URI
            // is still built with -1 and handed to Picasso.
            try {
                audioId = service.getQueue()[position];
            } catch (Exception ignored) {

            }

            final Uri uri = Uri.parse(
                    "content://media/external/audio/media/" + audioId + "/albumart");

            App.getPicasso().load(uri)
                    .placeholder(R.drawable.albumart_mp_unknown)
                    .error(R.drawable.albumart_mp_unknown)
                    .into(mImageView);
        }
    }

    private IPixiMusicPlayerService getService() {
        // Returns null without an activity or while it finishes; otherwise the cast requires the
        // host to implement MediaServiceListener.
        return getActivity() == null || getActivity().isFinishing() ? null : ((MediaServiceListener) getActivity()).getMediaService();
    }

    private static class MyBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<TrackFragment> mFragment;

        public MyBroadcastReceiver(TrackFragment fragment) {
            mFragment = new WeakReference<TrackFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final TrackFragment frag = mFragment.get();
            if (frag != null) {
                frag.refresh();
            }
        }
    }
}

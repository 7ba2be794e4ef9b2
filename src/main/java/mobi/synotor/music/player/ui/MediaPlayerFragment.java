/*
 * Shows the expanded player: a ViewPager with one TrackFragment per queue index, the current
 * title, and prev, play/pause and next buttons, all driven through the service held by the host
 * activity, a MediaServiceListener. Paging to another index tells the service to play that index,
 * and refresh moves the pager to the service's position. onQueueChanged sets the page count from
 * the queue length before refreshing. The host calls the MediaPlayerInterface methods when the
 * service broadcasts a change, and a RemoteException leaves the views as they were.
 */
package mobi.synotor.music.player.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
 * The expanded panel: a cover page per queued track, the playing title and the controls. Moving to
 * another page plays that track.
 */
public class MediaPlayerFragment extends Fragment implements MediaPlayerInterface, View.OnClickListener {
    public static final String TAG = MediaPlayerFragment.class.getSimpleName();
    private ViewPager mPager;
    private QueueAdapter mAdapter;
    private TextView mTitle;
    private Button mPlayPause;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_player, container, false);
        mTitle = (TextView) view.findViewById(R.id.track_pager_title_text);
        mPlayPause = (Button) view.findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(this);
        view.findViewById(R.id.prev).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);
        mAdapter = new QueueAdapter();
        mPager = (ViewPager) view.findViewById(R.id.track_pager);
        mPager.setAdapter(mAdapter);
        // setCurrentItem in refresh also fires onPageSelected. Comparing with the service's
        // position keeps that programmatic move from restarting the track.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                IPixiMusicPlayerService service = getService();
                try {
                    if (service != null && service.getQueuePosition() != position) {
                        service.setQueuePosition(position);
                    }
                } catch (RemoteException ignored) {
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The queue may have changed while the fragment was paused, so the page count is rebuilt
        // along with the text.
        onQueueChanged();
    }

    private IPixiMusicPlayerService getService() {
        // Returns null once the fragment is detached; every caller checks for null.
        return getActivity() == null ? null : ((MediaServiceListener) getActivity()).getMediaService();
    }

    @Override
    public void onClick(View v) {
        IPixiMusicPlayerService service = getService();
        if (service == null) {
            return;
        }
        try {
            // Any clicked view other than prev and next is the play/pause button.
            if (v.getId() == R.id.prev) {
                service.prev();
            } else if (v.getId() == R.id.next) {
                service.next();
            } else if (service.isPlaying()) {
                service.pause();
            } else {
                service.play();
            }
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void refresh() {
        IPixiMusicPlayerService service = getService();
        // Views exist only after onCreateView, so earlier calls return without touching them.
        if (mTitle == null) {
            return;
        }
        try {
            mTitle.setText(service == null ? null : service.getTrackName());
            mPlayPause.setText(service != null && service.isPlaying() ? R.string.pause : R.string.play);
            // A position of -1 means nothing is open, and the pager stays where it is.
            if (service != null && service.getQueuePosition() >= 0) {
                mPager.setCurrentItem(service.getQueuePosition());
            }
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onQueueChanged() {
        IPixiMusicPlayerService service = getService();
        if (mAdapter != null) {
            try {
                // Example: a queue of 12 ids gives 12 pages, indexes 0 to 11. With no service, the
                // pager is emptied.
                mAdapter.mCount = service == null ? 0 : service.getQueue().length;
            } catch (RemoteException e) {
                mAdapter.mCount = 0;
            }
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page for the new
            // count.
            mAdapter.notifyDataSetChanged();
        }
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

    /**
     * One TrackFragment per queue index; the count changes only with the queue.
     */
    private class QueueAdapter extends FragmentStatePagerAdapter {
        /**
         * Set only by onQueueChanged; 0 until then.
         */
        int mCount;

        QueueAdapter() {
            // The child fragment manager ties the track pages to this fragment's lifecycle.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            TrackFragment fragment = new TrackFragment();
            Bundle args = new Bundle();
            // Each page receives only its queue index, under ARG_OBJECT.
            args.putInt(TrackFragment.ARG_OBJECT, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // the queue changed: every page is made anew
            return PagerAdapter.POSITION_NONE;
        }
    }
}

/*
 * Builds one slider per band of the Equalizer for the hosting activity's audio session, sets each
 * from the stored band level, and writes the user's moves back through ControlPanelEffect. The
 * host activity must implement AudioSessionListener. SeekBars run from 0 to max-min, so a stored
 * level is shifted by the range's minimum on the way in and shifted back on the way out.
 * setOverlay reads the global enabled flag and covers the bands while effects are off; it does
 * nothing before the view exists.
 */
package mobi.synotor.music.player.ui;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.AudioSessionListener;
import mobi.synotor.music.player.utils.ControlPanelEffect;

/**
 * One control per band of the host's audio session's Equalizer, and an overlay over them while
 * the effects are off.
 */
public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private View mOverlay;
    private int mAudioSession;
    /**
     * Lower bound of the band level range, in the equalizer's units; progress = level - mMinLevel.
     */
    private short mMinLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        mOverlay = view.findViewById(R.id.eq_overlay);
        ViewGroup bands = (ViewGroup) view.findViewById(R.id.eq_bands);
        mAudioSession = ((AudioSessionListener) getActivity()).getAudioSessionId();
        Equalizer equalizer = ControlPanelEffect.getEqualizer(mAudioSession);
        // With no equalizer, no band rows are added and mMinLevel stays 0.
        if (equalizer != null) {
            short[] range = equalizer.getBandLevelRange();
            mMinLevel = range[0];
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                View row = inflater.inflate(R.layout.equalizer_band, bands, false);
                // getCenterFreq gives milliHertz, so this is Hz. For example, 14000000 becomes
                // 14000, which goes to the kilohertz string as 14.0.
                int hertz = equalizer.getCenterFreq(band) / 1000;
                ((TextView) row.findViewById(R.id.eq_band_frequency)).setText(hertz < 1000
                        ? getString(R.string.hertz, hertz) : getString(R.string.kilohertz, hertz / 1000f));
                SeekBar level = (SeekBar) row.findViewById(R.id.eq_band_level);
                // Example: a range of -1500 to 1500 gives a max of 3000, and a stored level of 0
                // shows as progress 1500.
                level.setMax(range[1] - range[0]);
                level.setProgress(ControlPanelEffect.getParameterInt(getActivity(), getActivity().getPackageName(),
                        mAudioSession, ControlPanelEffect.Key.eq_band_level, band) - mMinLevel);
                // The band index is stored as a boxed Short, which onProgressChanged casts back.
                level.setTag(band);
                level.setOnSeekBarChangeListener(this);
                bands.addView(row);
            }
        }
        // Passing false lets the overlay take its state without animating.
        setOverlay(false);
        return view;
    }

    /**
     * Shows the overlay while the effects are off; toggled says the user just switched them, and
     * the overlay then fades.
     */
    public void setOverlay(boolean toggled) {
        if (mOverlay == null) {
            return;
        }
        boolean enabled = ControlPanelEffect.getParameterBoolean(getActivity(), getActivity().getPackageName(),
                mAudioSession, ControlPanelEffect.Key.global_enabled);
        if (toggled) {
            // The animation follows the new state: fade out when effects become enabled, fade in
            // when they become disabled.
            mOverlay.startAnimation(AnimationUtils.loadAnimation(getActivity(), enabled ? R.anim.fade_out : R.anim.fade_in));
        }
        mOverlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are written back; the setProgress calls in onCreateView also reach this
        // callback, with fromUser false.
        if (fromUser) {
            ControlPanelEffect.setParameterInt(getActivity(), getActivity().getPackageName(), mAudioSession,
                    ControlPanelEffect.Key.eq_band_level, (Short) seekBar.getTag(), mMinLevel + progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

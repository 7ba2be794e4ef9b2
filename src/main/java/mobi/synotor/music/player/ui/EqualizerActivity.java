/*
 * Hosts EqualizerFragment for the audio session id passed in the intent extra "id", and returns
 * that id through getAudioSessionId. Effect preferences for the session are set up before the
 * fragment is attached. The settings menu item switches ControlPanelEffect's global_enabled flag,
 * mirrors the new value to the "eq_settings" shared preference, and changes its icon to match.
 */
package mobi.synotor.music.player.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import mobi.synotor.music.player.R;
import mobi.synotor.music.player.interfaces.AudioSessionListener;
import mobi.synotor.music.player.utils.ControlPanelEffect;

public class EqualizerActivity extends ActionBarActivity implements AudioSessionListener {

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	private int mAudioSession;

	private EqualizerFragment mEqFragment;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_equalizer);
		Intent intent = getIntent();
		// This defaults to -1 when the intent carries no "id" extra.
		mAudioSession = intent.getIntExtra("id", -1);

		// Preferences for this session are set up before the fragment is attached, so they exist
		// when the fragment first reads them.
		ControlPanelEffect.initEffectsPreferences(this, this.getPackageName(), mAudioSession);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After recreation the fragment manager already holds the fragment under the tag "Eq", so
		// it is shown again instead of being created a second time.
		mEqFragment = (EqualizerFragment) fm.findFragmentByTag("Eq");
		if (mEqFragment == null) {
			mEqFragment = new EqualizerFragment();
			ft.replace(R.id.eq_frame, mEqFragment, "Eq");

		} else {
			ft.show(mEqFragment);
		}
		ft.commit();
		mPreferences = this.getSharedPreferences("Pixi_MusicPlayer_Settings", Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		getSupportActionBar().setLogo(R.drawable.ic_logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.equalizer, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_settings);
		setMenuIcon(item);
		// The overlay is turned off on every menu preparation; it is turned on again only right
		// after a toggle.
		mEqFragment.setOverlay(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// handled stays false, so the superclass also receives this item.
			case R.id.menu_settings:
				// Toggle the global effects switch and remember the new state
				boolean enabled = ControlPanelEffect.getParameterBoolean(this, this.getPackageName(),
						mAudioSession,
						ControlPanelEffect.Key.global_enabled);

				ControlPanelEffect.setParameterBoolean(this, this.getPackageName(),
						mAudioSession,
						ControlPanelEffect.Key.global_enabled, !enabled);
				// The shared preference records the same new state that was just written to the
				// effect parameters.
				mEditor.putBoolean("eq_settings", !enabled);
				mEditor.commit();
				Log.i("", "EQ_SETTINGS = " + !enabled);
				mEqFragment.setOverlay(true);
				setMenuIcon(item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public int getAudioSessionId() {
		return mAudioSession;
	}

	/**
	 * The icon reflects the stored global_enabled value, so it is correct both when the menu is
	 * prepared and right after a toggle.
	 */
	private void setMenuIcon(MenuItem item) {
		boolean enabled = ControlPanelEffect.getParameterBoolean(this, this.getPackageName(),
				mAudioSession,
				ControlPanelEffect.Key.global_enabled);
		if (enabled) {
			item.setIcon(R.drawable.ic_menu_eq_power_on);
		} else {
			item.setIcon(R.drawable.ic_menu_eq_power_off);
		}
	}
}

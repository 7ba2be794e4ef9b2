/*
 * Shows the app's settings screen from the preference resource that MusicUtils.getPreferenceId
 * picks, and attaches intents to three keyed entries: rate and upgrade open store pages, share
 * uses MusicUtils.getShareIntent. It also logs a page view each time the screen starts.
 */
package mobi.synotor.music.player.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import mobi.synotor.music.player.utils.AnalyticsHelper;
import mobi.synotor.music.player.utils.MusicUtils;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(MusicUtils.getPreferenceId());

		// Get the custom preferences
		Preference feedbackPref = findPreference("pref_key_feedback");
		Preference shareMyApp = findPreference("pref_key_share");
		Preference upgradeMyApp = findPreference("pref_key_upgrade");

		feedbackPref.setIntent(getRateIntent(this));
		shareMyApp.setIntent(MusicUtils.getShareIntent(this));
		// The upgrade entry is only wired when the loaded resource contains it.
		if (upgradeMyApp != null) {
			upgradeMyApp.setIntent(getUpgradeIntent(this));
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.trackPage("DETAILS");
	}

	public static Intent getRateIntent(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
		return intent;
	}

	public static Intent getUpgradeIntent(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("market://details?id=mobi.synotor.music.player.green.upgrade"));
		return intent;
	}

}

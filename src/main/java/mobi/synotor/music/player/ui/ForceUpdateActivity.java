/*
 * Shows an update screen whose button opens the URL from the launching intent's "update_url"
 * extra, using whatever app handles ACTION_VIEW for it.
 */
package mobi.synotor.music.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import mobi.synotor.music.player.R;

/**
 * Says that an update is needed; its button opens the "update_url" extra.
 */
public class ForceUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra is read at click time from the intent the activity currently holds.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("update_url"))));
            }
        });
    }
}

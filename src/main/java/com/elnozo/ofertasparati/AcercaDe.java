/*
 * Shows the about screen: a toolbar with a title and an up arrow, and the installed version name
 * placed into a format string. It slides in from the left on opening, and leaving by up or back
 * plays the reverse slide.
 */
package com.elnozo.ofertasparati;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

public class AcercaDe extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acercade);
        // Replaces the default opening transition. The right-slide pair used on each way out plays
        // it in reverse.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.acercade_titulo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // la versión instalada
        try {
            // Flag 0 asks for no extra package data. If the lookup of the app's own package fails,
            // only the trace is logged and the version view keeps what the layout gives it.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView texto = (TextView) findViewById(R.id.version);
            texto.setText(getString(R.string.acercade_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The screen finishes first, so the override that follows sets the closing
                // animation. The home case still falls through to super.
                this.finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}

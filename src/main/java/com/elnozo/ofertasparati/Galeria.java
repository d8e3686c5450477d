/*
 * Shows an image passed as bytes in the intent extras in a zoomable view, under a toolbar. The
 * toolbar's background resource and title also come from the extras. Both the up button and back
 * close the screen with a slide-right animation.
 */
package com.elnozo.ofertasparati;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.elnozo.ofertasparati.Utils.TouchImageView;

public class Galeria extends AppCompatActivity {
    byte[] byteArray;
    Bitmap imagen;
    String titulo;
    int color;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must supply "imagen", or decoding below fails; decodeByteArray
        // returns null for bytes that are not an image.
        byteArray = bundle.getByteArray("imagen");
        titulo = bundle.getString("titulo");
        // Used as a resource id for the toolbar background, not as a color value; getInt gives 0
        // when absent.
        color = bundle.getInt("color");

        imagen = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(color);

        TextView title = (TextView) toolbar.findViewById(R.id.titleBar);
        title.setText(titulo);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TouchImageView img = (TouchImageView) findViewById(R.id.imageView1);
        img.setImageBitmap(imagen);
        // Zoom is capped at four times the fitted size.
        img.setMaxZoom(4f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                // Applied after finish so the slide-right animation replaces the default exit.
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

/*
 * Shows an offer coupon built from intent extras: toolbar color, business, city, title, discount,
 * a validity line formatted from "from" and "to", and an image URL. The image loads through
 * Universal Image Loader, a shared singleton. Main.initImageLoader sets it up here only when no
 * earlier screen already has.
 */
package com.elnozo.ofertasparati;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Cupón de la oferta del comercio, abierto desde Pantalla_detalle.
 */
public class Ticket extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle bundle = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // "color" is a resource id for the toolbar background, passed on from the calling screen.
        toolbar.setBackgroundResource(bundle.getInt("color"));
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.bus_cupon));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.comercio)).setText(bundle.getString("comercio"));
        ((TextView) findViewById(R.id.ciudad)).setText(bundle.getString("ciudad"));
        ((TextView) findViewById(R.id.titulo)).setText(bundle.getString("titulo"));
        ((TextView) findViewById(R.id.descuento)).setText(bundle.getString("descuento"));
        ((TextView) findViewById(R.id.fechas)).setText(getString(R.string.bus_validez,
                bundle.getString("from"), bundle.getString("to")));

        // The loader cannot display before it is initialized. This covers the case where this
        // screen is the first to use it.
        if (!ImageLoader.getInstance().isInited()) {
            Main.initImageLoader(this);
        }
        // RGB_565 uses 2 bytes per pixel instead of 4. A 1000x800 image then takes 1.6 MB instead
        // of 3.2 MB. The same placeholder shows while loading, on failure and for an empty URI.
        DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.imagen).showImageOnFail(R.drawable.imagen)
                .showImageOnLoading(R.drawable.imagen).build();
        // Loads asynchronously into the view. A null or empty "imagen" shows the placeholder
        // instead.
        ImageLoader.getInstance().displayImage(bundle.getString("imagen"),
                (ImageView) findViewById(R.id.imagen), options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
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

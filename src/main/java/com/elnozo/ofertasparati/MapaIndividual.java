/*
 * Shows one business on a map. Coordinates, name, category code "type" and a toolbar color arrive
 * as intent extras and are read in onCreate. They are used once the map is ready. onCreate fills
 * pines before requesting the map, because onMapReady picks the marker icon from it by type.
 */
package com.elnozo.ofertasparati;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

/**
 * Mapa con la situación de un comercio, abierto desde Pantalla_detalle.
 */
public class MapaIndividual extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Read in onCreate and kept in fields because onMapReady runs later as a callback.
     */
    double latitud, longitud;
    String nombre, type;
    /**
     * Category code to pin drawable id, filled by llenarPines.
     */
    HashMap<String, Integer> pines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle bundle = getIntent().getExtras();
        // getDouble returns 0.0 for a missing key, which would put the marker at latitude 0,
        // longitude 0.
        latitud = bundle.getDouble("latitud");
        longitud = bundle.getDouble("longitud");
        nombre = bundle.getString("nombre");
        type = bundle.getString("type");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // "color" must be a resource id, since it is used as the toolbar background resource.
        toolbar.setBackgroundResource(bundle.getInt("color"));
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(nombre);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llenarPines();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously and calls onMapReady on this activity when it can be drawn.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng posicion = new LatLng(latitud, longitud);
        map.addMarker(new MarkerOptions().position(posicion).title(nombre)
                .icon(BitmapDescriptorFactory.fromResource(pines.get(type))));
        // Centers on the business at zoom level 15 in one move, without animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
    }

    // el pin de cada categoría, como en Mapa
    private void llenarPines() {
        // Same codes as idCategorias in Buscar, minus "0". "All categories" is not a business type
        // and has no pin.
        pines = new HashMap<String, Integer>();
        pines.put("100", R.drawable.pin100);
        pines.put("200", R.drawable.pin200);
        pines.put("300", R.drawable.pin300);
        pines.put("400", R.drawable.pin400);
        pines.put("500", R.drawable.pin500);
        pines.put("600", R.drawable.pin600);
        pines.put("700", R.drawable.pin700);
        pines.put("800", R.drawable.pin800);
        pines.put("900", R.drawable.pin900);
        pines.put("1000", R.drawable.pin1000);
        pines.put("1100", R.drawable.pin1100);
        pines.put("1200", R.drawable.pin1200);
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

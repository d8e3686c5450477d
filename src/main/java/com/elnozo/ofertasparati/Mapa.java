/*
 * Shows on a map the places of one category and opens a detail screen for the place picked.
 * onCreate reads the request URL, id, category code and title from the launching Intent, colours
 * the toolbar, stores the POST values and asks for the map. When the map is ready, onMapReady sets
 * up the UI and location layer and, if online, starts DownloadJSON. That task reads a JSON array
 * into arraylist on a worker thread, then on the main thread places one marker per row, frames
 * them and handles info window clicks. arraylist and the local markers list are filled in the same
 * order, so a marker's index picks its data row.
 */
package com.elnozo.ofertasparati;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mapa extends AppCompatActivity implements OnMapReadyCallback{

    /**
     * Set only in onMapReady; enableLocation and the marker step both rely on it being set first.
     */
    GoogleMap mGoogleMap;
    ConnectionDetector cd;
    /**
     * Result of the latest connectivity check, refreshed in onMapReady and on each info window
     * click.
     */
    boolean conec;
    //json y listados
    ArrayList<HashMap<String, String>> arraylist;
    /**
     * Raw result of getJSONfromURL; only a JSONArray is turned into rows.
     */
    Object objeto;
    JSONArray jsonarray;
    JSONObject jsonobject;
    ProgressDialog mProgressDialog;
    /**
     * POST parameters sent with the request, holding the "id" and "cat" extras.
     */
    Map<String, String> postValores;
    /**
     * Pin icons keyed by the type codes "100" to "1200"; a row's "type" value selects its icon.
     */
    HashMap<String, BitmapDescriptor> Items;
    String web, id, idecat, titulo;
    /**
     * Toolbar background drawables keyed by the same twelve category codes.
     */
    HashMap<String, Integer> arrayColores;
    /**
     * Request code that ties the permission request in onMapReady to onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSIONS = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        cd = new ConnectionDetector(this);

        // Both tables must be filled before the toolbar reads arrayColores below and before
        // markers read Items.
        colorMarker();
        llenarColores();
        //recibimos variables
        Bundle bundle = this.getIntent().getExtras();
        // web is the address JSONfunctions posts to; id and cat become the POST values.
        web = bundle.getString("web");
        id = bundle.getString("id");
        idecat = bundle.getString("cat");
        titulo = bundle.getString("categoria");

        //ToolBar (Toolbar)
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // "0" keeps the default toolbar; any other code must be one of the twelve keys, since a
        // missing key gives null and unboxing it to int throws.
        if (!idecat.equals("0")) {
            toolbar.setBackgroundResource(arrayColores.get(idecat));
        }
        TextView title = (TextView)toolbar.findViewById(R.id.title);
        title.setText(titulo);
        setSupportActionBar(toolbar);
        //flecha
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        postValores = new HashMap<String, String>();
        // the POST parameters:
        postValores.put("id", id);
        postValores.put("cat", idecat);

        // Get the map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later, and the download is started only from there, so the map
        // object exists before markers are added.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own request code is handled here; other codes go to super. Location
        // is enabled only when there is exactly one result and it is granted.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                enableLocation();
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks the permission again before turning on the my-location layer, as that call needs it
     * granted.
     */
    private void enableLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mGoogleMap.setMyLocationEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap map) {

        mGoogleMap = map;

        // If already granted, the location layer is turned on at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mGoogleMap.setMyLocationEnabled(true);
        else
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);

// MAPA

        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
        mGoogleMap.setTrafficEnabled(true);

        //zoom a la ciudad
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(12));

        //Enfocar todo españa
        CameraUpdate camUpd1 = CameraUpdateFactory
                .newLatLngZoom(new LatLng(40.030000, -4.200000), 5);
        // The view starts on a fixed point at zoom 5; onPostExecute later moves the camera to
        // frame the markers.
        mGoogleMap.moveCamera(camUpd1);

        //cargamos marcas
        conec = cd.isConnectingToInternet();
        // Offline, only the dialog is shown and the map stays empty; nothing retries the download.
        if (!conec) {
            lanzarDialog();
        } else {
            new DownloadJSON().execute();
        }
    }

    // Para efectuar la acción de click
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        try {
            // Only the home arrow is handled: the activity finishes with the slide-right
            // animation, and super still decides the return value.
            switch (item.getItemId()){
                //android.R.id.home   ID de fabrica del icono de retorno
                case android.R.id.home:
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    //boton retorno
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so closing slides right, the reverse of the slide-left
        // used in onCreate.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
    //metodo para asignar los pines
    public void colorMarker() {
        // Keys must match the "type" strings the server sends for each place.
        Items = new HashMap<String, BitmapDescriptor>();
        Items.put("100", BitmapDescriptorFactory
                .fromResource(R.drawable.pin100));
        Items.put("200", BitmapDescriptorFactory
                .fromResource(R.drawable.pin200));
        Items.put("300", BitmapDescriptorFactory
                .fromResource(R.drawable.pin300));
        Items.put("400", BitmapDescriptorFactory
                .fromResource(R.drawable.pin400));
        Items.put("500", BitmapDescriptorFactory
                .fromResource(R.drawable.pin500));
        Items.put("600", BitmapDescriptorFactory
                .fromResource(R.drawable.pin600));
        Items.put("700", BitmapDescriptorFactory
                .fromResource(R.drawable.pin700));
        Items.put("800", BitmapDescriptorFactory
                .fromResource(R.drawable.pin800));
        Items.put("900", BitmapDescriptorFactory
                .fromResource(R.drawable.pin900));
        Items.put("1000", BitmapDescriptorFactory
                .fromResource(R.drawable.pin1000));
        Items.put("1100", BitmapDescriptorFactory
                .fromResource(R.drawable.pin1100));
        Items.put("1200", BitmapDescriptorFactory
                .fromResource(R.drawable.pin1200));
    }
    //colores barra
    private void llenarColores(){
        // Chosen from the "cat" extra in onCreate to colour the toolbar.
        arrayColores= new HashMap<String, Integer>();
        arrayColores.put("100", R.drawable.toolbar_100);
        arrayColores.put("200", R.drawable.toolbar_200);
        arrayColores.put("300", R.drawable.toolbar_300);
        arrayColores.put("400", R.drawable.toolbar_400);
        arrayColores.put("500", R.drawable.toolbar_500);
        arrayColores.put("600", R.drawable.toolbar_600);
        arrayColores.put("700", R.drawable.toolbar_700);
        arrayColores.put("800", R.drawable.toolbar_800);
        arrayColores.put("900", R.drawable.toolbar_900);
        arrayColores.put("1000", R.drawable.toolbar_1000);
        arrayColores.put("1100", R.drawable.toolbar_1100);
        arrayColores.put("1200", R.drawable.toolbar_1200);
    }

    //lanzamos dialogo
    private void lanzarDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        //configuring
        dialog.setTitle(getString(R.string.msg_error_title));
        dialog.setMessage(getString(R.string.msg_no_internet));
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Not cancelable, so the user must press accept; that only closes the dialog and the
        // activity stays open.
        dialog.setCancelable(false);
        dialog.setNegativeButton(getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        //Showing
        dialog.show();
    }

    // DownloadJSON AsyncTask
    private class DownloadJSON extends AsyncTask<Void, Void, String> {

        /**
         * Runs on the main thread before the download; the dialog is kept in a field so
         * onPostExecute can dismiss it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(Mapa.this);
            // Set progressdialog title
            mProgressDialog.setTitle(R.string.app_name);
            // Set progressdialog message
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        /**
         * Returns "OK" or "ERROR" and fills a new arraylist, one string map per JSON element,
         * which onPostExecute reads on the main thread.
         */
        @Override
        protected String doInBackground(Void... params) {
            // Create an array
            arraylist = new ArrayList<HashMap<String, String>>();
            // Retrieve JSON Objects from the given URL address
            String resultado;
            try {
                resultado = "ERROR";
                // Posts postValores to web; the call returns an untyped Object.
                JSONfunctions jFunctions = new JSONfunctions(web, postValores);
                // Locate the arrays in JSON
                objeto = jFunctions.getJSONfromURL();
                // Anything that is not a JSONArray, including null, gives "ERROR".
                if (objeto instanceof JSONArray) {
                    jsonarray = (JSONArray) objeto;
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        String url1 = "http://offers-host.example/app/resources/img/files/";
                        String thumbs = "/thumbs/";
                        jsonobject = jsonarray.getJSONObject(i);
                        // Retrieve JSON Objects
                        String id_url = jsonobject.getString("id");
                        map.put("id", id_url);
                        map.put("user", jsonobject.getString("user"));
                        String nombre = jsonobject.getString("name");
                        map.put("name", nombre);
                        map.put("type", jsonobject.getString("type"));
                        map.put("tel", jsonobject.getString("tel"));
                        map.put("fax", jsonobject.getString("fax"));
                        // "mail" is the only optional field; when it is absent it is stored as an
                        // empty string.
                        if (jsonobject.has("mail")){
                            map.put("mail", jsonobject.getString("mail"));
                        } else {
                            map.put("mail", "");
                        }

                        map.put("web",jsonobject.getString("web"));
                        map.put("fb", jsonobject.getString("fb"));
                        map.put("twitter", jsonobject.getString("twitter"));
                        map.put("address", jsonobject.getString("address"));
                        map.put("city", jsonobject.getString("city"));
                        map.put("cp", jsonobject.getString("cp"));
                        // Coordinates are kept as strings and parsed again when markers are
                        // placed.
                        String x= jsonobject.getString("coordx");
                        String y=jsonobject.getString("coordy");
                        // Read as numbers here too, so a non-numeric coordinate ends the download
                        // as "ERROR" instead of crashing the marker step on the main thread.
                        Double.parseDouble(x);
                        Double.parseDouble(y);
                        map.put("coordx", x);
                        map.put("coordy", y);
                        map.put("text1", jsonobject.getString("text1"));
                        map.put("text2", jsonobject.getString("text2"));
                        map.put("ticket", jsonobject.getString("ticket"));
                        map.put("img", jsonobject.getString("img"));
                        String logo_url = jsonobject.getString("logo");
                        map.put("logo",logo_url);
                        // For id "42" and logo "a.png" this gives url1 followed by
                        // "42/thumbs/a.png".
                        String url_logo= url1 + id_url + thumbs + logo_url;
                        map.put("thumb", url_logo );
                        arraylist.add(map);
                        // resultado becomes "OK" only inside the loop. An empty JSONArray leaves
                        // it as "ERROR", as there is no marker to place or to frame.
                        resultado = "OK";
                    }//for
                }else {
                    resultado = "ERROR";
                }

            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                // Rows already added stay in arraylist, but "ERROR" makes onPostExecute close the
                // activity without using them.
                resultado = "ERROR";
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String resul) {
            // The dialog is closed before either branch, so it never outlives the task's result.
            mProgressDialog.dismiss();
            // Any result other than "ERROR" goes on to place markers.
            if (resul.equals("ERROR")){
                Toast.makeText(
                        Mapa.this,
                        getString(R.string.msg_no_establ),
                        Toast.LENGTH_LONG).show();
                // A failed or empty download ends with a toast and closes the map screen.
                Mapa.this.finish();
            }else {
                // pasamos al mapa
                ArrayList<Marker> markers = new ArrayList<>();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int j = 0; j < arraylist.size(); j++ ) {
                    // Create user marker with custom icon and title
                    double latx = Double.parseDouble(arraylist.get(j) .get("coordx"));
                    double laty = Double.parseDouble(arraylist.get(j) .get("coordy"));
                    // The title is the place name and the icon comes from Items by the row's
                    // "type".
                    Marker marcador = mGoogleMap
                            .addMarker(new MarkerOptions()
                                    .position(
                                            new LatLng(latx, laty))
                                    .title(arraylist.get(j).get("name"))
                                    .snippet(getString(R.string.msg_marker))
                                    .icon(Items.get(arraylist.get(j).get("type"))));
                    markers.add(marcador);
                }
                for (Marker marker : markers){
                    builder.include(marker.getPosition());
                }
                // Frames every marker with 20 pixels of padding; build needs at least one point,
                // which an "OK" result guarantees.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),20);
                mGoogleMap.animateCamera(cu);
                //Se lanza el detalle
                mGoogleMap
                        .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // Connectivity is checked again at click time; offline, the same
                                // dialog is shown and no detail screen opens.
                                conec = cd.isConnectingToInternet();
                                if (!conec) {
                                    lanzarDialog();
                                } else {
                                    // The marker's position in markers is also its row index in
                                    // arraylist, since both lists were filled in the same order.
                                    int posicion = markers.lastIndexOf(marker);
                                    // Fields are read with Listado's key constants, which must
                                    // match the keys put in doInBackground; "thumb", "user", "fax"
                                    // and "cp" are not passed on.
                                    HashMap<String, String> resultp = arraylist.get(posicion);
                                    Intent intent = new Intent(Mapa.this,
                                            Pantalla_detalle.class);
                                    // Pass all data
                                    intent.putExtra("id",
                                            resultp.get(Listado.ID));
                                    intent.putExtra("name",
                                            resultp.get(Listado.NAME));
                                    intent.putExtra("tel",
                                            resultp.get(Listado.TEL));
                                    intent.putExtra("city",
                                            resultp.get(Listado.CITY));
                                    intent.putExtra("fb",
                                            resultp.get(Listado.FB));
                                    intent.putExtra("twitter",
                                            resultp.get(Listado.TWITTER));
                                    intent.putExtra("mail",
                                            resultp.get(Listado.MAIL));
                                    intent.putExtra("web",
                                            resultp.get(Listado.WEB));
                                    intent.putExtra("text1",
                                            resultp.get(Listado.TEXT1));
                                    intent.putExtra("text2",
                                            resultp.get(Listado.TEXT2));
                                    intent.putExtra("ticket",
                                            resultp.get(Listado.TICKET));
                                    intent.putExtra("address",
                                            resultp.get(Listado.ADDRESS));
                                    intent.putExtra("coordx",
                                            resultp.get(Listado.COORDX));
                                    intent.putExtra("coordy",
                                            resultp.get(Listado.COORDY));
                                    intent.putExtra("img",
                                            resultp.get(Listado.IMG));
                                    intent.putExtra("logo",
                                            resultp.get(Listado.LOGO));
                                    intent.putExtra("type",
                                            resultp.get(Listado.TYPE));
                                    // Start the listed detail activity
                                    startActivity(intent);
                                }//else

                            }
                        });
            }//else fin

        }
    }
}

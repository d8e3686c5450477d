/*
 * Offers two searches: free text sent to Listado, and a city plus a category sent either to
 * Listado as a list or to Mapa as a map. DownloadCiudades fetches the cities in the background
 * into the shared arraylist and sorts them by name. Only then does it fill the city spinner and
 * attach the list and map listeners. Every launch checks the connection first and shows a blocking
 * dialog when there is none. Spinner positions index straight into arraylist and idCategorias, so
 * both must stay in the order the spinners show.
 */
package com.elnozo.ofertasparati;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.CustomDialog;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Buscador: una ciudad y una categoría (o todas) en listado (Listado, F_BUSCAR) o en el mapa
 * (Mapa), o un texto libre (Listado, F_BUSCA_TEXTO).
 */
public class Buscar extends AppCompatActivity {

    /**
     * One detector, asked before the download and before each launch that needs the network.
     */
    ConnectionDetector cd;
    /**
     * Created in onPreExecute. It stays null when there was no connection at start, which is why
     * onDestroy checks it.
     */
    ProgressDialog pDialog;
    /**
     * City maps with "name" and "cp" keys. doInBackground replaces the list on the worker thread,
     * and the UI thread reads it after onPostExecute. Once sorted, index j matches city spinner
     * position j.
     */
    ArrayList<HashMap<String, String>> arraylist;
    Spinner ciudad, categoria;
    EditText texto;

    // "0" son todas las categorías; el resto, los ids de los botones de Main
    String[] idCategorias = {"0", "100", "200", "300", "400", "500", "600", "700", "800", "900",
            "1000", "1100", "1200"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buscar);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        cd = new ConnectionDetector(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.bus_titulo));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ciudad = (Spinner) findViewById(R.id.ciudad);
        categoria = (Spinner) findViewById(R.id.categoria);
        texto = (EditText) findViewById(R.id.texto);

        // The order must match idCategorias, with 13 entries each: position 0 is all ("0"),
        // position 1 sends "100", and so on up to position 12 and "1200". For example, choosing
        // the third name (index 2) sends "200".
        String[] nombres = {getString(R.string.bus_todas), getString(R.string.restauracion),
                getString(R.string.salud), getString(R.string.repara), getString(R.string.bares),
                getString(R.string.regalos), getString(R.string.hogar), getString(R.string.moda),
                getString(R.string.formacion), getString(R.string.ocio), getString(R.string.viajes),
                getString(R.string.alimentacion), getString(R.string.servicios)};
        categoria.setAdapter(adaptador(nombres));

        // búsqueda por texto
        findViewById(R.id.buscar_texto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so it shows the toast
                // without any network check.
                String t = texto.getText().toString().trim();
                if (t.equals("")) {
                    showToast(getString(R.string.bus_texto_vacio));
                } else if (!cd.isConnectingToInternet()) {
                    lanzarDialog();
                } else {
                    Intent intent = new Intent(Buscar.this, Listado.class);
                    intent.putExtra(Main.FUNCION, Main.F_BUSCA_TEXTO);
                    // For text search, the ID_CATEGORIA key carries the typed text rather than a
                    // category code. Listado tells the two cases apart through F_BUSCA_TEXTO.
                    intent.putExtra(Main.ID_CATEGORIA, t);
                    intent.putExtra(Main.URL, Main.web_texto);
                    intent.putExtra(Main.NOMBRE_CATEGORIA, getString(R.string.bus_busqueda));
                    lanzar(intent);
                }
            }
        });

        // The download starts only when connected. Otherwise the dialog shows, the city spinner
        // stays empty and the list and map buttons get no listener, and nothing in this class
        // starts the download again.
        if (!cd.isConnectingToInternet()) {
            lanzarDialog();
        } else {
            new DownloadCiudades().execute();
        }
    }

    /**
     * Wraps an array in a spinner adapter using the platform layouts for the closed item and the
     * drop-down rows. Both spinners use it.
     */
    private ArrayAdapter<String> adaptador(String[] datos) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, datos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // los botones de ciudad se activan cuando ya tenemos la lista
    private void botonesCiudad() {
        // List search with F_BUSCAR. ID_CATEGORIA gets the category code, NOMBRE_CATEGORIA gets
        // the city's name rather than a category name, and the city's "cp" goes under "id_ciudad".
        findViewById(R.id.listar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cd.isConnectingToInternet()) {
                    lanzarDialog();
                } else {
                    // The spinner position indexes arraylist directly. This holds because the
                    // adapter was built from the same sorted list.
                    HashMap<String, String> c = arraylist.get(ciudad.getSelectedItemPosition());
                    Intent intent = new Intent(Buscar.this, Listado.class);
                    intent.putExtra(Main.FUNCION, Main.F_BUSCAR);
                    intent.putExtra(Main.ID_CATEGORIA, idCategorias[categoria.getSelectedItemPosition()]);
                    intent.putExtra(Main.URL, Main.web_buscar);
                    intent.putExtra(Main.NOMBRE_CATEGORIA, c.get("name"));
                    intent.putExtra("id_ciudad", c.get("cp"));
                    lanzar(intent);
                }
            }
        });

        // The same city and category, sent to Mapa under other keys: "id" is the cp, "cat" the
        // category code and "categoria" the city name.
        findViewById(R.id.mapa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cd.isConnectingToInternet()) {
                    lanzarDialog();
                } else {
                    HashMap<String, String> c = arraylist.get(ciudad.getSelectedItemPosition());
                    Intent intent = new Intent(Buscar.this, Mapa.class);
                    intent.putExtra("web", Main.web_buscar);
                    intent.putExtra("id", c.get("cp"));
                    intent.putExtra("cat", idCategorias[categoria.getSelectedItemPosition()]);
                    intent.putExtra("categoria", c.get("name"));
                    lanzar(intent);
                }
            }
        });
    }

    /**
     * The override comes after startActivity, so the new screen slides in from the left.
     */
    private void lanzar(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Not cancelable, so back and outside taps don't close it. Only Accept dismisses it, with no
     * other action.
     */
    private void lanzarDialog() {
        AlertDialog.Builder dialog = new CustomDialog().createCustom(this);
        dialog.setTitle(getString(R.string.msg_error_title));
        dialog.setMessage(getString(R.string.msg_no_internet));
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setNegativeButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog if one was created, so it does not outlive the activity.
        if (pDialog != null) pDialog.dismiss();
    }

    // lista de ciudades, leída como en Configuracion
    private class DownloadCiudades extends AsyncTask<Void, Void, String> {

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog shows while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(Buscar.this);
            pDialog.setTitle(R.string.app_name);
            pDialog.setMessage(getString(R.string.loading));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Becomes "OK" only when getJSONfromURL returns a JSON array. A JSON object, the
            // "RETRY" text on timeout or any other text all leave "ERROR".
            String resultado = "ERROR";
            // Reset before the request, so onPostExecute finds an empty list rather than null when
            // the download fails.
            arraylist = new ArrayList<>();
            try {
                JSONfunctions jFunctions = new JSONfunctions("http://backend.example/app/Device/getMunicipios/");
                Object objeto = jFunctions.getJSONfromURL();
                if (objeto instanceof JSONArray) {
                    arraylist = Configuracion.leerCiudades((JSONArray) objeto);
                    resultado = "OK";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // An "OK" with an empty array also takes the error branch and shows the same toast.
            if (result.equals("OK") && !arraylist.isEmpty()) {
                // String.compareTo orders by character code, so capitals sort before lowercase and
                // accented initials after plain ones. For example, "Ávila" lands after "Zamora".
                Collections.sort(arraylist, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                        return a.get("name").compareTo(b.get("name"));
                    }
                });
                String[] datos = new String[arraylist.size()];
                for (int j = 0; j < arraylist.size(); j++) {
                    datos[j] = arraylist.get(j).get("name");
                }
                ciudad.setAdapter(adaptador(datos));
                // Listeners are attached only after the adapter is set, so a click always finds a
                // city at the selected position.
                botonesCiudad();
            } else {
                showToast(getString(R.string.bus_error_ciudades));
            }
        }
    }
}

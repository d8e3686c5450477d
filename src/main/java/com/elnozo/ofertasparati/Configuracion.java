/*
 * A settings screen that, when online, downloads a city list in the background and shows it as a
 * choice list for the "ubicacion" preference; offline it shows a fragment without that list. When
 * the user leaves by back or up, setCity geocodes the chosen "ubicacion" text. It stores latitude,
 * longitude and name in the "city" preferences file, then returns to Main. On Honeycomb and later,
 * the city list is not built here: the raw server response goes to the ConfigOpciones fragment.
 * The two AsyncTasks share pDialog and the activity fields. selectCity fills arraylist, datos and
 * bundle_objetc, and they are read only after it completes.
 */
package com.elnozo.ofertasparati;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuracion extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    /**
     * Shared by both tasks. selectCity's constructor creates it, and setCity creates it itself
     * when the offline path never ran selectCity.
     */
    ProgressDialog pDialog;
    ConnectionDetector cd;
    /**
     * Entries of the form "cp name", filled only after a successful download; they serve as both
     * labels and stored values of the pre-Honeycomb list.
     */
    CharSequence datos[];
    /**
     * Set to 0 in onCreate and to 1 by any change in the default preferences.
     */
    int estado;
    /**
     * prefer is the default file holding "ubicacion"; city_pref is the "city" file that receives
     * the geocoded result.
     */
    SharedPreferences prefer, city_pref;
    ArrayList<HashMap<String, String>> arraylist;
    /**
     * Text of the server response, passed to ConfigOpciones under the "datos" argument.
     */
    String bundle_objetc;

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        prefer = PreferenceManager.getDefaultSharedPreferences(this);
        city_pref = getSharedPreferences("city", MODE_PRIVATE);
        cd = new ConnectionDetector(this);
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        estado = 0;
        // Online, the screen is built later in selectCity.onPostExecute; offline, it is built
        // right here.
        if (cd.isConnectingToInternet()) {
            selectCity city = new selectCity(this);
            city.execute();
        } else {
            // Pre-Honeycomb devices load the XML preferences into the activity directly; later
            // ones use a fragment.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                addPreferencesFromResource(R.xml.preferencias);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Let the action bar title wrap onto two lines
                    int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
                            "android");
                    // getIdentifier returns 0 when the platform has no such id, so the app's own
                    // action_bar_title id is used instead.
                    if (titleId == 0) {
                        titleId = R.id.action_bar_title;
                    }
                    TextView title = (TextView) findViewById(titleId);
                    if (title != null) {
                        title.setSingleLine(false);
                        title.setMaxLines(2);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        title.setTextColor(Color.WHITE);
                    }

                    // Gradient from a darker grey on the left to a lighter grey on the right, used
                    // as the action bar background.
                    GradientDrawable g = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.rgb(160, 160, 160), Color.rgb(192, 192, 192)});

                    ActionBar bar = getActionBar();
                    if (bar != null) {
                        bar.setDisplayHomeAsUpEnabled(true);
                        bar.setTitle(R.string.action_settings);
                        bar.setBackgroundDrawable(g);
                    }
                }
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new ConfigOpcionesNoInternet()).commit();
            }
        }
    }

    /**
     * Runs in order: onPreExecute shows the dialog, doInBackground downloads and parses off the
     * main thread, and onPostExecute builds the screen back on the main thread.
     */
    private class selectCity extends AsyncTask<Void, Void, String> {
        private Context context;

        public selectCity(Activity activity) {
            context = activity;
            // Created here so the dialog exists before onPreExecute and before setCity may reuse
            // it.
            pDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setTitle(R.string.app_name);
            pDialog.setMessage(getString(R.string.loading));
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Stays "ERROR" unless the response is a JSONArray that parses fully; a JSONException
            // from any element also leaves "ERROR".
            String resultado = "ERROR";
            try {
                JSONfunctions jFunctions = new JSONfunctions("http://backend.example/app/Device/getMunicipios/");
                Object objeto = jFunctions.getJSONfromURL();
                // Set before the type check, so the fragment still gets the response text when it
                // is not an array.
                bundle_objetc = objeto.toString();
                arraylist = new ArrayList<>();

                if (objeto instanceof JSONArray) {
                    arraylist = leerCiudades((JSONArray) objeto);
                    resultado = "OK";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultado;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();

            // Sorting compares the "cp" values as strings, so "08001" comes before "28001", and
            // "9" sorts after "10".
            if (result.equals("OK")) {
                Collections.sort(arraylist, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> lhs,
                                       HashMap<String, String> rhs) {
                        return lhs.get("cp").compareTo(rhs.get("cp"));
                    }
                });

                // One entry per city, e.g. cp "28001" with name "Madrid" becomes "28001 Madrid";
                // that whole string is what gets saved and later geocoded.
                datos = new String[arraylist.size()];

                for (int j = 0; j < arraylist.size(); j++) {
                    datos[j] = arraylist.get(j).get("cp") + " " + arraylist.get(j).get("name");
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                addPreferencesFromResource(R.xml.preferencias);
                // Without the city list the list is left out, as ConfigOpciones does.
                if (!result.equals("OK")) return;

                final PreferenceCategory mainCategory = new PreferenceCategory(context);
                // The XML resource must contain a PreferenceScreen with the key "screen" for the
                // category to be attached.
                PreferenceScreen root = (PreferenceScreen) getPreferenceScreen().findPreference(
                        "screen");

                mainCategory.setTitle(getString(R.string.ubic_city));
                root.addPreference(mainCategory);

                ListPreference listPref = new ListPreference(context);
                listPref.setKey("ubicacion");
                listPref.setEntries(datos);
                // Values equal the labels, so the saved "ubicacion" is the full "cp name" string,
                // not the cp alone.
                listPref.setEntryValues(datos);
                listPref.setDialogTitle(getString(R.string.ubic_text1));
                listPref.setTitle(getString(R.string.ubic_text2));

                // "nada" is the default meaning no city chosen yet, in which case a prompt is
                // shown as the summary.
                String ciudad = prefer.getString("ubicacion", "nada");
                if (ciudad.equals("nada")) {
                    listPref.setSummary(getString(R.string.ubic_spinner));
                } else {
                    listPref.setSummary(ciudad);
                }

                mainCategory.addPreference(listPref);

                listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // Returning true lets the new value be saved after the summary shows it.
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                });

                setPreferenceScreen(root);
            } else {
                // The action bar styling matches the offline branch, but this branch also sets a
                // back icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Let the action bar title wrap onto two lines
                    int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
                            "android");
                    if (titleId == 0) {
                        titleId = R.id.action_bar_title;
                    }
                    TextView title = (TextView) findViewById(titleId);
                    if (title != null) {
                        title.setSingleLine(false);
                        title.setMaxLines(2);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        title.setTextColor(Color.WHITE);
                    }

                    GradientDrawable g = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.rgb(160, 160, 160), Color.rgb(192, 192, 192)});

                    ActionBar bar = getActionBar();
                    if (bar != null) {
                        bar.setDisplayHomeAsUpEnabled(true);
                        bar.setIcon(R.drawable.back);
                        bar.setTitle(R.string.action_settings);
                        bar.setBackgroundDrawable(g);
                    }
                }
                android.app.Fragment fragment = new ConfigOpciones();
                Bundle bundle = new Bundle();
                // The fragment receives the raw response even when result is "ERROR".
                bundle.putString("datos", bundle_objetc);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment).commit();
            }
        }
    }

    /**
     * The server's city list as maps of "cp" and "name", in the order received; Buscar and
     * ConfigOpciones read the same list.
     */
    static ArrayList<HashMap<String, String>> leerCiudades(JSONArray jsonarray) throws JSONException {
        ArrayList<HashMap<String, String>> ciudades = new ArrayList<>();
        for (int i = 0; i < jsonarray.length(); i++) {
            HashMap<String, String> map = new HashMap<>();
            // getJSONObject and getString throw JSONException on a non-object element or a missing
            // key, which abandons the whole list and makes doInBackground return "ERROR".
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            map.put("cp", jsonobject.getString("cp"));
            map.put("name", jsonobject.getString("name"));
            ciudades.add(map);
        }
        return ciudades;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The up button saves the city through setCity, which finishes the activity when
                // geocoding is done.
                case android.R.id.home:
                    String city2 = prefer.getString("ubicacion", "nada");
                    new setCity().execute(city2);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
        // Any key change in the default preferences marks the state as changed.
        estado = 1;
    }

    /**
     * Geocodes the given city text, stores the result in city_pref, then returns to Main and
     * closes this screen.
     */
    private class setCity extends AsyncTask<String, Void, Address> {
        String busqueda;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without a connection the dialog was never created by selectCity
            if (pDialog == null) {
                pDialog = new ProgressDialog(Configuracion.this);
            }
            pDialog.setTitle(R.string.app_name);
            pDialog.setMessage("Guardando...");
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Address doInBackground(String... strings) {
            // Kept in a field so onPostExecute can save it as "nombre".
            busqueda = strings[0];
            // "nada" is the placeholder for no city chosen, not a place to look up.
            if (busqueda.equals("nada")) return null;
            Geocoder coder = new Geocoder(Configuracion.this);

            String TAG = "Localizacion: ";
            Address location = null;
            try {
                // Up to five matches are requested but only the first is used. An empty list makes
                // get(0) throw, and the catch below then leaves location null, as does any
                // Geocoder failure.
                List<Address> address = coder.getFromLocationName(busqueda, 5);

                if (address == null) {
                    Log.d(TAG, "############Address not correct #########");
                }

                if (address != null) {
                    location = address.get(0);
                }
            } catch (Exception e) {
                Log.d(TAG, "MY_ERROR : ############Address Not Found");
            }
            return location;
        }


        @Override
        protected void onPostExecute(Address address) {
            pDialog.dismiss();
            // No match, a failure or "nada" all store "0", "0" and "ERROR" as the marker for an
            // unknown place.
            if (address == null) {
                SharedPreferences.Editor ed = city_pref.edit();
                ed.putString("latitud", "0");
                ed.putString("longitud", "0");
                ed.putString("nombre", "ERROR");
                ed.apply();
            } else {
                // Coordinates are stored as strings, e.g. a latitude of 40.4168 becomes "40.4168".
                String latitud = String.valueOf(address.getLatitude());
                String longitud = String.valueOf(address.getLongitude());

                SharedPreferences.Editor ed = city_pref.edit();
                ed.putString("latitud", latitud);
                ed.putString("longitud", longitud);
                ed.putString("nombre", busqueda);
                ed.apply();
            }
            Intent intent = new Intent(Configuracion.this, Main.class);
            // CLEAR_TOP closes any activities above an existing Main in the task instead of
            // stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Called after finish so the slide-right animation is used for the exit.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the screen closes only when setCity finishes, after
        // the dialog and geocoding.
        String city1 = prefer.getString("ubicacion", "nada");
        new setCity().execute(city1);
    }
}

/*
 * Shows a list of establishments fetched from a server as JSON, sorted by distance from the
 * device. onCreate reads the saved postal code and picks the location source: the network provider
 * when it is enabled and permission is granted, otherwise coordinates saved in the "city"
 * preferences. It then calls lanzarActividad, either at once or after the permission answer.
 * lanzarActividad reads the intent extras to choose the query mode, fills postValores and the
 * toolbar, and starts DownloadJSON. That task turns each array entry into a string map with a
 * distance and hands a status string to onPostExecute, which retries, offers a wider search,
 * reports an error, or sorts and binds the list. The swipe listener it installs reruns the
 * download with actualizar set, so the existing adapter swaps its items instead of being rebuilt.
 */
package com.elnozo.ofertasparati;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnozo.ofertasparati.Adapters.ListViewAdapter;
import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.CustomDialog;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Listado extends AppCompatActivity{

	//JSON Node Names
	public static String ID = "id";
	public static String USER = "user";
	public static String NAME = "name";
	public static String TYPE = "type";
	public static String TEL = "tel";
	public static String FAX = "fax";
	public static String MAIL = "mail";
	public static String WEB = "web";
	public static String FB = "fb";
	public static String TWITTER = "twitter";
	public static String ADDRESS = "address";
	public static String CITY = "city";
	public static String CP = "cp";
	public static String COORDX = "coordx";
	public static String COORDY = "coordy";
	public static String TEXT1 = "text1";
	public static String TEXT2 = "text2";
	public static String TICKET = "ticket";
	public static String IMG = "img";
	public static String LOGO = "logo";
	public static String THUMB = "thumb";
	/**
	 * Not a server field: it is the map key under which doInBackground stores the computed
	 * distance and by which onPostExecute sorts the rows.
	 */
	public static String distancia = "distancia";
	/**
	 * Read inside its own try, so an entry without this field stores the text "null" instead of
	 * failing the whole load.
	 */
	public static String OFERTA = "oferta";

	ListView listview;
	ListViewAdapter adapter;
	ProgressDialog mProgressDialog;
	/**
	 * Rows built by doInBackground, one string map per JSON entry; replaced with a new list on
	 * every download and every refresh.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	JSONObject jsonobject;
	JSONArray jsonarray;
	Object objeto;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Set by lanzarActividad from the intent extras; web is the request URL, and idCategoria is
	 * also reused when the search is widened after "5001".
	 */
	String funcion, fav_param, idCategoria, nombreCategoria, texto_buscar, id_ciudad, nombre_ciudad,
			cp, web;
	/**
	 * POST parameters handed to JSONfunctions; they are read when the task runs, so replacing them
	 * before execute changes the request.
	 */
	Map<String, String> postValores;
	/**
	 * esCPostal marks a search narrowed by postal code or coordinates, which lets "5001" offer a
	 * wider retry; actualizar marks a pull-to-refresh load; gps is passed to the adapter.
	 */
	boolean gps, conec, esCPostal = false, actualizar = false;
	protected LocationManager locManager;
	/**
	 * Reference point for calculaDistancia; while it is null every distance comes out as 0.
	 */
	Location loc;
	HashMap<String, Integer> arrayColores;
	ConnectionDetector cd;
	SharedPreferences city_pref;
	/**
	 * Coordinates kept as strings; null or "0.0" means no usable position when lanzarActividad
	 * builds the query.
	 */
	String miLat, miLng;
	double latitud, longitud;
	/**
	 * Request code that onRequestPermissionsResult matches to route the location permission answer
	 * to resultPermiso.
	 */
	public static final int REQUEST_PERMISSIONS = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado);

		// "0" is the default and means no postal code was saved.
		cp = getSharedPreferences("city", Context.MODE_PRIVATE).getString("cp", "0");
		// Must run before lanzarActividad, which looks up toolbar drawables by category id.
		llenarColores();

		cd = new ConnectionDetector(this);
		city_pref = getSharedPreferences("city", Context.MODE_PRIVATE);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off, the saved coordinates are the only position source.
		if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			gps = false;
			String la = city_pref.getString("latitud", "0.0");
			String lo = city_pref.getString("longitud", "0.0");
			miLat = la;
			miLng = lo;
			Double lati = Double.parseDouble(la);
			Double longi = Double.parseDouble(lo);
			// A 0.0 in either coordinate counts as no saved position, so loc stays null and every
			// distance is 0.
			if (lati != 0.0 && longi != 0.0) {
				loc = new Location("reverseGeocoded");
				loc.setLatitude(lati);
				loc.setLongitude(longi);
			} else {
				loc = null;
			}
			lanzarActividad();
		}else {
			// Updates are requested with 0 ms and 0 m minimums, so every provider change reaches
			// locListener; the last known fix seeds loc at once.
			if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				gps = true;
				// selected provider
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
				// indicate the last coordinates
				loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// The last known fix can be null; miLat and miLng then stay null and the query
				// falls back to category only.
				if (loc!=null){
					miLat = String.valueOf(loc.getLatitude());
					miLng = String.valueOf(loc.getLongitude());
				}
				lanzarActividad();
			} else {
				gps = false;
				// The list is not built here; lanzarActividad runs later from resultPermiso once
				// the user answers.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_PERMISSIONS);
			}
		}
	}

	/**
	 * Repeats the two onCreate branches: live network location when granted, saved preference
	 * coordinates when denied.
	 */
	private void resultPermiso(boolean permiso){
		if (permiso){
			if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				gps = true;
				// selected provider
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
				// indicate the last coordinates
				loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (loc!=null){
					miLat = String.valueOf(loc.getLatitude());
					miLng = String.valueOf(loc.getLongitude());
				}
				lanzarActividad();
			}
		}else {
			gps = false;
			String la = city_pref.getString("latitud", "0.0");
			String lo = city_pref.getString("longitud", "0.0");
			miLat = la;
			miLng = lo;
			Double lati = Double.parseDouble(la);
			Double longi = Double.parseDouble(lo);
			if (lati != 0.0 && longi != 0.0) {
				loc = new Location("reverseGeocoded");
				loc.setLatitude(lati);
				loc.setLongitude(longi);
			} else {
				loc = null;
			}
			lanzarActividad();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS:{
				// Counts as granted only when exactly one result is present and it is granted; an
				// empty result array takes the denial path.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					resultPermiso(true);
				}else{
					resultPermiso(false);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Builds the screen for the mode in the intent and starts the first download; must run after
	 * loc, miLat and miLng are set.
	 */
	private void lanzarActividad(){

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeLayout.setColorSchemeResources(R.color.accent,
				R.color.primary, R.color.primary_dark);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView) toolbar.findViewById(R.id.title);
		postValores = new HashMap<>(); //Creo el HashMap para el post de valores

		//Cojo los parámetros enviados desde Intent
		Bundle bundle = getIntent().getExtras();
		funcion = bundle.getString(Main.FUNCION);
		// A null mode leaves postValores empty and the default toolbar, yet the download still
		// runs.
		if (funcion != null) { //Gestiono cada opción de menú
			if (funcion.equals(Main.F_FAV)) { //ABRIR DESDE FAVORITOS
				fav_param = bundle.getString(Main.ID_CATEGORIA);
				web = bundle.getString(Main.URL);
				nombreCategoria = bundle.getString(Main.NOMBRE_CATEGORIA);
				toolbar.setBackgroundResource(R.drawable.toolbar_fav); //Color Toolbar
				title.setText(nombreCategoria);
				postValores.put("id", fav_param);
			}
			else if (funcion.equals(Main.F_LISTADO)) { //ABRIR DESDE OP. MENU
				idCategoria = bundle.getString(Main.ID_CATEGORIA);
				web = bundle.getString(Main.URL);
				nombreCategoria = bundle.getString(Main.NOMBRE_CATEGORIA);
				toolbar.setBackgroundResource(arrayColores.get(idCategoria)); //Color Toolbar
				title.setText(nombreCategoria);
				// The postal code wins over coordinates; for example cp "28001" sends rid=28001
				// and id=category, and esCPostal allows a wider retry on "5001".
				if (cp != null && !cp.equals("0")) { //Busco por CP
					esCPostal = true;
					postValores.put("rid", cp);
					postValores.put("id", idCategoria);
				}else if(miLat!=null && miLng!=null && !miLat.equals("0.0") && !miLng.equals("0.0")){
					esCPostal = true;
					postValores.put("lat", miLat);
					postValores.put("lng", miLng);
					postValores.put("id", idCategoria);
				}else{
					postValores.put("id", idCategoria);
					showToast(this, getString(R.string.msg_no_cp));
				}
			}
			else if (funcion.equals(Main.F_BUSCAR)) { //BUSCAR EN OTRA CIUDAD
				idCategoria = bundle.getString(Main.ID_CATEGORIA);
				web = bundle.getString(Main.URL);
				nombre_ciudad = bundle.getString(Main.NOMBRE_CATEGORIA);
				id_ciudad = bundle.getString("id_ciudad");
				postValores.put("id", id_ciudad);
				postValores.put("cat", idCategoria);
				// Category "0" gets no color lookup and keeps the default toolbar background.
				if (!idCategoria.equals("0")) {
					toolbar.setBackgroundResource(arrayColores.get(idCategoria));
				}
				title.setText(nombre_ciudad);

			}
			else if (funcion.equals(Main.F_BUSCA_TEXTO)) { //BÚSQUEDA POR TEXTO
				texto_buscar = bundle.getString(Main.ID_CATEGORIA);
				web = bundle.getString(Main.URL);
				nombreCategoria = bundle.getString(Main.NOMBRE_CATEGORIA);
				// The title template takes the category name first, then the searched text.
				title.setText(String.format(getString(R.string.titulo_result_buscar),nombreCategoria,texto_buscar));
				postValores.put("text", texto_buscar);
			}
		}

		setSupportActionBar(toolbar); //Connect Toolbar with Activity
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		//Download JSON
		new DownloadJSON(this).execute();
	}

	/**
	 * Compruebo la Conexión
	 * @return true/false
     */
	private boolean comprobarConexion(){
		// Caches the result in conec before returning it.
		conec = cd.isConnectingToInternet();
		return conec;
	}

	/**
	 * Returns the straight-line distance in meters from loc to the given point via
	 * Location.distanceTo; returns 0 when loc is null.
	 */
	public double calculaDistancia(double lat, double lng){
		// Datos del punto B:
		double distance = 0;
		if (loc!=null) {
			Location bLocation = new Location("reverseGeocoded");
			bLocation.setLatitude(lat);
			bLocation.setLongitude(lng);
			distance = loc.distanceTo(bLocation);
		}
		return distance;
	}
	// Localization Listener Methods
	LocationListener locListener = new LocationListener() {
		// When Location changes, we update the latitude and longitude
		@Override
		public void onLocationChanged(Location location) {
			// Only the strings change here; loc, and so the distances, stay as set at start or at
			// the last refresh.
			actualizarLoc(location);
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	// Method invked by locListener
	private void actualizarLoc(Location location) {
		// A null location falls back to the provider's last known fix, read only when permission
		// is granted.
		if (location!=null) {
			miLat = String.valueOf(location.getLatitude());
			miLng = String.valueOf(location.getLongitude());
		} else {
			if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				miLat = String.valueOf(loc.getLatitude());
				miLng = String.valueOf(loc.getLongitude());
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Remove locListener
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			// Stops updates while the screen is hidden; the permission check is required before
			// touching the location manager.
			locManager.removeUpdates(locListener);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-Activate locListener on change activity
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			// Registers the listener again on every resume, including the first one after
			// onCreate.
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
		}
	}

	/**
	 * Lanzo el MessageDialog en caso de que no haya Conexión
	 */
	private void lanzarDialog(){
		// Not cancelable, so only the accept button closes it.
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

	/**
	 * Lleno los códigos de colores
	 */
	private void llenarColores(){
		arrayColores = new HashMap<String, Integer>();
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

	/**
	 * Clase asíncrona para descargar JSON del servidor
	 */
	private class DownloadJSON extends AsyncTask<Void, Void, String> {

		/**
		 * Used for the dialogs and the adapter, and passed to each new DownloadJSON for retries
		 * and refreshes.
		 */
		Context context;

		/**
		 * Constructor de la clase
		 * @param context - Contexto
		 */
		public DownloadJSON(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Create a progressdialog
			if (!actualizar) {
				mProgressDialog = new ProgressDialog(this.context);
				// Set progressdialog title
				mProgressDialog.setTitle(R.string.app_name);
				// Set progressdialog message
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setIndeterminate(false);
				// Set progressdialog cancelable
				mProgressDialog.setCancelable(true);
				// Back cancels the dialog, but a touch outside it does not.
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Show progressdialog
				mProgressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Starts a fresh list so rows from a previous run are never mixed in.
			arraylist = new ArrayList<>();
			try {
				// Creo Fichero JSON
				String resultado = "";
				JSONfunctions jFunctions = new JSONfunctions(web, postValores);

				// The result may be a JSONArray of entries, a JSONObject carrying an "ERROR" code,
				// or the string "RETRY"; each maps to a status below.
				objeto = jFunctions.getJSONfromURL(); //Devuelve objeto JSON o string

				// Hacemos un control de errores
				if (objeto instanceof JSONArray ) {
					jsonarray = (JSONArray) objeto;
					// An empty array yields "NADA", which closes the screen after a toast.
					if (jsonarray.length() == 0 ) {
						resultado = "NADA";
					}else {
						for (int i = 0; i < jsonarray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// The thumb URL is this base, then the entry id, then "/thumbs/", then
							// the logo file name.
							final String url1 = "http://catalog-host.example/app/resources/img/files/";
							final String thumbs = "/thumbs/";
							jsonobject = jsonarray.getJSONObject(i);
							// Every getString without a has check throws JSONException when the
							// field is missing, which fails the whole load as "ERROR1".
							String id_url = jsonobject.getString(ID);
							map.put("id", id_url);
							map.put("user", jsonobject.getString(USER));
							map.put("name", jsonobject.getString(NAME));
							map.put("type", jsonobject.getString(TYPE));
							map.put("tel", jsonobject.getString(TEL));
							map.put("fax", jsonobject.getString(FAX));
							if (jsonobject.has(MAIL)) {
								map.put("mail", jsonobject.getString(MAIL));
							}else{
								map.put("mail", "");
							}
							map.put("web", jsonobject.getString(WEB));
							map.put("fb", jsonobject.getString(FB));
							map.put("twitter", jsonobject.getString(TWITTER));
							map.put("address", jsonobject.getString(ADDRESS));
							map.put("city", jsonobject.getString(CITY));
							map.put("cp", jsonobject.getString(CP));
							map.put("coordx", jsonobject.getString(COORDX));
							map.put("coordy", jsonobject.getString(COORDY));
							map.put("text1", jsonobject.getString(TEXT1));
							map.put("text2", jsonobject.getString(TEXT2));
							map.put("ticket", jsonobject.getString(TICKET));
							map.put("img", jsonobject.getString(IMG));
							// Optional integer fields, stored as strings and left out of the map
							// when absent.
							if (jsonobject.has("cv")) {
								map.put("cv", String.valueOf(jsonobject.getInt("cv")));
							}
							if (jsonobject.has("cod_cv")) {
								map.put("cod_cv", String.valueOf(jsonobject.getInt("cod_cv")));
							}
							try{
								map.put(OFERTA, jsonobject.getString(OFERTA));
							}catch (JSONException e){
								map.put(OFERTA, "null");
							}
							String logo_url = jsonobject.getString(LOGO);
							map.put("logo", logo_url);
							String url_logo = url1+id_url+thumbs+logo_url;
							map.put("thumb", url_logo);
							// coordx is read as latitude and coordy as longitude. A non-numeric
							// value throws NumberFormatException outside the try below and ends
							// the load as "ERROR1".
							latitud = Double.parseDouble(jsonobject.getString(COORDX));
							longitud = Double.parseDouble(jsonobject.getString(COORDY));
							double dist;
							try {
								dist = calculaDistancia(latitud, longitud);
								// A zero distance, such as when loc is null, clears gps so the
								// adapter is told distances are not usable.
								if (dist == 0){
									gps = false;
								}
							} catch (RuntimeException e) {
								gps = false;
								dist = 0;
							}
							// Stored as text; the sort comparator parses it back to a double.
							map.put(distancia, String.valueOf(dist));
							// Set the JSON Objects into the array
							arraylist.add(map);
						}
						// Any status not matched in onPostExecute, "OK" included, falls through to
						// its default branch, which shows the list.
						resultado = "OK";
					}
				}else { //debería ser un JSON pero es un STRING -> ERROR
					// The server's "ERROR" value becomes the status, for example "5001"; a
					// JSONObject without that key throws and becomes "ERROR1".
					if ((objeto instanceof JSONObject)){
						resultado = ((JSONObject) objeto).getString("ERROR");
					}else if (objeto.equals("RETRY")){
						resultado = "RETRY";
					}else {
						resultado = "ERROR1";
					}
				}
				return resultado;
			} catch (JSONException | NumberFormatException e1) {
				e1.printStackTrace();
				return "ERROR1";
			}
		}

		@Override
		protected void onPostExecute(String resul) {
			// Closes the dialog created for full loads; refreshes never create a new one.
			mProgressDialog.dismiss(); // Close the progressdialog

			switch (resul) {
				case "RETRY":
					// ENVIO OTRA LLAMADA
					new DownloadJSON(context).execute();
					break;

				case "5001": //NO HAY ESTABLECIMIENTOS EN TU ZONA -> LIBRE EL CP
					// The wider search is offered only once, because esCPostal is cleared before
					// the dialog appears.
					if (esCPostal){ //Viene por CP
						esCPostal = false;
						AlertDialog.Builder dialog = new CustomDialog().createCustom(context);
						dialog.setTitle(getString(R.string.app_name));
						dialog.setMessage(getString(R.string.msg_no_comercios_por_cp));
						dialog.setIcon(android.R.drawable.ic_dialog_alert);
						dialog.setCancelable(false);
						dialog.setPositiveButton(getString(R.string.mostrar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { //recargo el listado
								// Drops rid, lat and lng and keeps only the category id;
								// actualizar is unchanged, so this reload builds a new adapter.
								postValores = new HashMap<>();
								postValores.put("id", idCategoria);
								new DownloadJSON(context).execute();
								dialog.dismiss();
							}
						});
						dialog.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						dialog.show();
					}else {
						// Without a narrowing there is nothing wider to try, so the screen closes.
						showToast(context, getString(R.string.msg_no_establ));
						finish();
					}
					break;

				case "ERROR1":
					showToast(context, getString(R.string.msg_error_carga));
					// A failed refresh ends here too: its spinner stops and the next load is a
					// refresh again only when the user asks for one.
					actualizar = false;
					swipeLayout.setRefreshing(false);
					break;

				case "NADA": //Busqueda sin resultado
					showToast(context, getString(R.string.msg_buscar_nada));
					finish();
					break;

				default: //Muestro el ListView con el Adapter
					//Ordeno el arrayList
					Collections.sort(arraylist, new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> firstMap,
										   HashMap<String, String> secondMap) {
							// You can change this to DESC or ASC according to your need
							double distA = Double.parseDouble(firstMap.get(distancia));
							double distB = Double.parseDouble(secondMap.get(distancia));
							return Double.compare(distA, distB);
						}
					});

					// A refresh reuses the bound adapter and stops the spinner; a full load
					// creates the adapter with the current gps flag.
					if (actualizar){
						actualizar = false;
						adapter.swapItems(arraylist);
						swipeLayout.setRefreshing(false);
					}else {
						// Locate the listview in listview.xml
						listview = (ListView) findViewById(R.id.listview);
						// Pass the results into ListViewAdapter.java
						adapter = new ListViewAdapter(context, arraylist, idCategoria, funcion, gps);
						// Binds the Adapter to the ListView
						listview.setAdapter(adapter);
					}

					// Installed only after a successful load, so pulling to refresh is handled
					// from then on.
					swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							if (comprobarConexion()){
								// gps is cleared first and set again only when the provider is
								// enabled and permission is granted; loc then takes the last known
								// fix, which may be null.
								gps = false;
								if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
									if (ContextCompat.checkSelfPermission(Listado.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
										gps = true;
										// indicate the last coordinates
										loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
									}
								}
								actualizar = true;
								// A fresh list for the next run; the adapter keeps the old rows
								// until swapItems replaces them.
								arraylist = new ArrayList<>();
								new DownloadJSON(context).execute();
							}else{
								// Offline, the spinner stops and the no-connection dialog is shown
								// without any download.
								swipeLayout.setRefreshing(false);
								lanzarDialog();
							}
						}
					});
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any dialog still showing so it does not outlive the activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Recojo y tramito los datos de la selección del Menú
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				// Closes the screen with the same slide animation as the back key.
				case android.R.id.home: //Botón atrás
					this.finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Always passes the item on to the superclass, even after finishing.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	/**
	 * Muestro información mediante un pequeño Popup (Toast)
	 * @param c
	 * @param msg
     */
	public void showToast(Context c, String msg) {
		// Long duration; the caller supplies the context, so the task can show toasts too.
		Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
	}
}

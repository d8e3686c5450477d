/*
 * Drives the app's home screen, which has category buttons, a favourites button, search, an
 * options menu and a popup of nearby offers. onCreate wires every button and checks connectivity,
 * then finds coordinates in one of two ways: from the saved city preference when the network
 * location provider is off, or from the network provider once fine-location permission is granted.
 * Coordinates flow into getCP, which reverse-geocodes them into a shortened postal code or falls
 * back to raw latitude/longitude in postValores. It then starts DownloadOfertas, which posts those
 * values, builds the offer list with distances and opens the popup. Several launch counters in the
 * "city" preferences decide when the vote and location reminders appear.
 */
package com.elnozo.ofertasparati;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnozo.ofertasparati.Adapters.ListOfertasAdapter;
import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.CustomDialog;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's fields are shared by the UI callbacks, the location listener and both AsyncTasks,
 * all of which run their result code on the main thread.
 */
public class Main extends AppCompatActivity {

	/**
	 * Keeps a reference to the activity so anonymous listeners can pass it where a Context is
	 * needed.
	 */
	Context context = this;
	Location loc;
    protected LocationManager locManager;
	/**
	 * activado holds "1" or "0" and is sent to the registration service as the notification
	 * switch.
	 */
	String cp, activado;
	double lat, lon;
	/**
	 * latitud and longitud stay null until a location source fills them, and several calls check
	 * for null before starting getCP. categoria holds the id string last sent to Listado.
	 */
	private String categoria, latitud, longitud;
	ConnectionDetector cd;
	boolean conec, mostrarPopup;
	SharedPreferences city_pref, sharedPrefs, fav_pref, gcm_pref;
	PopupWindow pw;
	int[] color;
    /**
     * Form values built by getCP.onPostExecute and posted by DownloadOfertas: either "rid" alone,
     * or "lat" and "lng", or nothing.
     */
    HashMap<String, String> postValores;
    // para el voto
    int contador, contaubi;
	
	// en ofertas solicito todos los registros
	public static String url_ofertas = "http://api.example/app/Categoria/ofertas/";
	// web para cada categoria, solicito el id de la categoria
	public static String web = "http://api.example/app/Categoria/get/";
	// en fav solicito los registros favoritos, recibo los id
	public static String web_fav = "http://api.example/app/Categoria/fav/";
	public static String web_buscar = "http://api.example/app/Categoria/buscar/";
	public static String web_texto = "http://api.example/app/Categoria/texto/";
	// ruta imagen de la categoria
	public static String url1 = "http://api.example/app/resources/img/files/";
	/**
	 * Joined as url1 + id + thumbs + file name to build each offer's logo URL.
	 */
	public static String thumbs = "/thumbs/";
	
	// claves de los parámetros y de los datos JSON
	public static String PATH, TITLE, CITY, NAME, DISTANCIA, ID_CATEGORIA, URL, NOMBRE_CATEGORIA, FUNCION, F_LISTADO, F_FAV, F_BUSCAR, F_BUSCA_TEXTO;
	/**
	 * Package-private, unlike the other keys; they double as JSON field names in the offers
	 * response.
	 */
	static String COORDX, COORDY, ID;
	public static final int REQUEST_PERMISSIONS = 10;
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final boolean debug = false;
	
	static {
		// These strings serve both as keys in the offer maps handed to ListOfertasAdapter and as
		// Intent extra names read by Listado.
		PATH = "path";
		TITLE = "title";
		COORDX = "coordx";
		COORDY = "coordy";
		CITY = "city";
		NAME = "name";
		ID = "id";
		DISTANCIA = "distancia";
		ID_CATEGORIA = "id_categoria";
		URL = "url";
		NOMBRE_CATEGORIA = "nombre_cat";
		FUNCION = "funcion";
		F_LISTADO = "lista";
		F_FAV = "fav";
		F_BUSCAR = "buscar";
		F_BUSCA_TEXTO = "texto";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the lanzar*, favoritos and buscar calls below, since each
		// of them looks up its button with findViewById.
		setContentView(R.layout.main);
		cd = new ConnectionDetector(context);
		
		// para incorporar el toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.app_name));
		
		// inicializo universalImageLoader
		if(!ImageLoader.getInstance().isInited()) {
        	// The image loader is a process-wide singleton, so it is configured only on the first
        	// creation of the activity in a process.
        	initImageLoader(this);
        }
		// inicializo settings para ver si tienen activado o no el botón de notificaciones
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// si no se encuentra la preferencia devuelve "true" (valor por defecto si no existe)
		if(sharedPrefs.getBoolean("prefNotif", true)) {
			// prefNotif counts as on when it has never been saved.
			activado = "1";
		} else {
			activado = "0";
		}
		// para guardar la opción favoritos si se necesitara
		fav_pref = getSharedPreferences("fav",MODE_PRIVATE);
		gcm_pref = getSharedPreferences("gcm", MODE_PRIVATE);
		
		city_pref = getSharedPreferences("city",MODE_PRIVATE);
		
		// Drops the postal code from a previous launch, so "cp" exists again only once getCP for
		// this launch has stored a fresh one.
		city_pref.edit().remove("cp").apply();
		
		// Only attaches click listeners; each one checks connectivity again when it is tapped.
		lanzar1();
		lanzarEst2();
		lanzarEst3();
		lanzarEst4();
		lanzarEst5();
		lanzarEst6();
		lanzarEst7();
		lanzarEst8();
		lanzarEst9();
		lanzarEst10();
		lanzarEst11();
		lanzarEst12();
		favoritos();
		buscar();

		lat = 0;
		lon = 0;
		
		// para pillar la ubicación
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Without a connection only the error dialog is shown and no location or offer work
		// starts. With a connection, a disabled network provider sends control to the saved-city
		// path; otherwise checkPermission starts live location.
		if (comprobarConexion() == false) {
			lanzarDialog();
		} else {
			// si esta desconectado el gps cojo la ubicación por defecto o la seleccionada,
			// si no hay ninguna mensaje de error y se sale, si no se lanza el registro gcm
			if(!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// buscamos si tenemos definida la ubicación
				String city = sharedPrefs.getString("ubicacion", "nada");
				
				// si no hay ninguna mostramos mensaje para que la seleccione o apague el aviso
				if(city.equals("nada")) {
					// No city has been chosen in settings, so the user is asked to turn on
					// location; that dialog can in turn lead to the city dialog.
					mostrarAvisoGpsDeshabilitado();
				} else {
					// buscamos ciudad
					String c = city_pref.getString("nombre", "vacio");
					
					if (c.equals("vacio") || c.equals("ERROR")) {
						AlertDialog.Builder alertDialog = new CustomDialog().createCustom(this);

						alertDialog.setTitle(getString(R.string.msg_error_title));
						alertDialog.setMessage(getString(R.string.msg_error_ciudad));
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialog.setCancelable(false);
						
						alertDialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor edit = sharedPrefs.edit();
								edit.clear();
								edit.apply();
								
								edit = city_pref.edit();
								edit.clear();
								edit.apply();
								
								Intent intent = new Intent(Main.this, Configuracion.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								startActivity(intent);
								finish();
							}
						});
						
						alertDialog.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						
						alertDialog.show();
					} else {
						// cogemos latitud y longitud
						latitud = city_pref.getString("latitud", "0");
						// Coordinates come from the city preferences, with "0" stored when none
						// were saved.
						longitud = city_pref.getString("longitud", "0");
					}
					
					// Launch counter for repeating the location reminder. It starts at 1, is
					// incremented and wraps from 7 to 0. The values read therefore cycle
					// 1,2,3,4,5,6,0, and the reminder appears once every seven launches on this
					// path.
					contaubi = city_pref.getInt("ubi", 1);
					if(contaubi == 0) mostrarAvisoGpsDeshabilitado();
					contaubi++;
					if(contaubi == 7) contaubi = 0;
					SharedPreferences.Editor ed = city_pref.edit();
					ed.putInt("ubi", contaubi);
					ed.apply();

					// Drops the first five characters of the stored city value before showing it;
					// "ubicacion" is known not to be "nada" here.
					showToast(context, "Tienes seleccionada " + city.substring(5) + " como ciudad.");
					
					// Starts the registration after latitud and longitud have been read from the
					// preferences, so the service receives them.
					startRegistrationService();
				}
				
				if (latitud != null && longitud != null) {
					new getCP().execute();
				}
				
			} else {
				checkPermission();
			}
			
			// en el caso de que no se ejecute el listener por no haberse movido lanzo igualmente la descarga de ofertas
			if (latitud != null && longitud != null) {
				// Runs only when coordinates were set earlier in this method; a null pair means no
				// location source has reported yet.
				new getCP().execute();
			}
		}
		
		// Vote reminder counter. It grows by one per launch while below 36 and pauses at 10, 20
		// and 35 to show the dialog. The dialog then decides the next value: 36 stops the
		// reminders for good, and +1 moves past the pause point.
		contador = city_pref.getInt("voto", 0);
		
		if (contador < 36) {
			// At a pause value the counter is not incremented here. With 10 stored, the dialog
			// shows on every launch until a button moves the count to 11 or 36.
			if (contador == 10 || contador == 20 || contador == 35) {
				mostrarAvisoVoto();
			} else {
				contador++;
				SharedPreferences.Editor ed = city_pref.edit();
				ed.putInt("voto", contador);
	            ed.apply();
			}
		}
	}

	/**
	 * Live location starts right away when permission is held; otherwise the result arrives in
	 * onRequestPermissionsResult, which calls lanzarApp.
	 */
	private void checkPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			lanzarApp();
		}else {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION
			}, REQUEST_PERMISSIONS);
		}
	}

	/**
	 * Registers for network-provider updates with no minimum time or distance, so every fix
	 * reaches actualizarLoc. It also seeds the coordinates from the last known fix, so getCP can
	 * start before any update arrives.
	 */
	private void lanzarApp() {
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			// The permission is checked again because this method is also reached from the
			// permission callback.
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
			loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// A null last-known fix leaves latitud/longitud untouched; getCP then runs only if a
			// value was set earlier.
			if (loc != null) {
				lat = loc.getLatitude();
				lon = loc.getLongitude();
				latitud = String.valueOf(lat);
				longitud = String.valueOf(lon);
			}
			// Started after the coordinates are read so the service gets them; they may still be
			// null if no fix exists yet.
			startRegistrationService();

			// una vez tengo las coordenadas consigo el cp
			if (latitud != null && longitud != null) {
				new getCP().execute();
			}
		}
	}

	/**
	 * A denial or an empty result array, as when the request is interrupted, does nothing further,
	 * so no location or offers are loaded in that case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == REQUEST_PERMISSIONS){
			// Exactly one permission was requested, so exactly one result is expected.
			if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				lanzarApp();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * If Play Services is usable, the registration goes through onActivityResult with a success
	 * result, so both routes share one place that starts the service. Otherwise the library's
	 * error text is shown as a toast.
	 */
	private void startRegistrationService(){
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int code = api.isGooglePlayServicesAvailable(this);
		if(code == ConnectionResult.SUCCESS){
			// Direct call rather than a real activity result; it reuses the
			// REQUEST_GOOGLE_PLAY_SERVICES branch below.
			onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, RESULT_OK, null);
		}else{
			String error = GoogleApiAvailability.getInstance().getErrorString(code);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if(resultCode == RESULT_OK) {
					// Passes the current notification flag and coordinates as string extras;
					// latitud/longitud may be null here.
					Intent intent = new Intent(this, RegistrationIntentService.class);
					intent.putExtra("activado", activado);
					intent.putExtra("latitud", latitud);
					intent.putExtra("longitud", longitud);
					startService(intent);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Called by the location listener. A null update falls back to the provider's last known fix,
	 * and only when permission is held.
	 */
	private void actualizarLoc(Location location) {

		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			latitud = String.valueOf(lat);
			longitud = String.valueOf(lon);
		} else {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED){


			// Also stores the fix in loc, which calculaDistancia checks before it computes any
			// distance.
			loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			lat = loc.getLatitude();
			lon = loc.getLongitude();
			latitud = String.valueOf(lat);
			longitud = String.valueOf(lon);
			}
		}
	}

	/**
	 * Also stores the result in conec; every button handler calls this again at tap time rather
	 * than trusting the launch check.
	 */
	private boolean comprobarConexion() {
		// comprobamos que haya conexión
		conec = cd.isConnectingToInternet();
		return conec;
	}
	
	/**
	 * Cancelling only closes the dialog; the screen stays open and nothing is retried.
	 */
	private void lanzarDialog() {
		AlertDialog.Builder alertDialog = new CustomDialog().createCustom(this);

		alertDialog.setTitle(getString(R.string.msg_error_title));
		alertDialog.setMessage(getString(R.string.msg_no_internet));
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setCancelable(false);
		
		alertDialog.setNegativeButton(getString(R.string.accept), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		alertDialog.show();
	}

	// botón para favoritos
	private void favoritos() {
		ImageView fav = (ImageView) findViewById(R.id.favoritos);

		fav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					// values().toString() renders every stored favourite in list form, for example
					// "[12, 40]", in the map's iteration order; with no favourites the result is
					// "[]".
					categoria = fav_pref.getAll().values().toString();
					// An empty favourites list is caught by the "[]" text, and a toast is shown
					// instead of opening Listado.
					if (categoria.contains("[]")) {
						showToast(context, getString(R.string.error_favoritos));
					} else {
						Intent intent = new Intent(context, Listado.class);
						// The whole bracketed list string is sent as the category id, together
						// with the favourites endpoint and the F_FAV function.
						intent.putExtra(ID_CATEGORIA, categoria);
						intent.putExtra(URL, web_fav);
						intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.favoritos));
						intent.putExtra(FUNCION, F_FAV);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				}
			}
		
		});
	}
	

	// para cada uno de los botones lo mismo pero cambia el código del id de categoría
	private void lanzar1() {
		ImageView button = (ImageView) findViewById(R.id.boton1);
		
		button.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					// Each category button differs only in this id string, the matching title
					// resource and the button it is bound to. All of them use the "get" endpoint
					// and the F_LISTADO function.
					categoria = "100";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.restauracion));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst2() {
		ImageView button = (ImageView) findViewById(R.id.boton2);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "200";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.salud));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst3() {
		ImageView button = (ImageView) findViewById(R.id.boton3);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "300";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.repara));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst4() {
		ImageView button = (ImageView) findViewById(R.id.boton4);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "400";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.bares));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst5() {
		ImageView button = (ImageView) findViewById(R.id.boton5);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "500";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.regalos));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst6() {
		ImageView button = (ImageView) findViewById(R.id.boton6);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "600";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.hogar));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst7() {
		ImageView button = (ImageView) findViewById(R.id.boton7);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "700";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.moda));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst8() {
		ImageView button = (ImageView) findViewById(R.id.boton8);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "800";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.formacion));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst9() {
		ImageView button = (ImageView) findViewById(R.id.boton9);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "900";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.ocio));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst10() {
		ImageView button = (ImageView) findViewById(R.id.boton10);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "1000";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.viajes));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst11() {
		ImageView button = (ImageView) findViewById(R.id.boton11);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "1100";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.alimentacion));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	private void lanzarEst12() {
		ImageView button = (ImageView) findViewById(R.id.boton12);
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					categoria = "1200";
					Intent intent = new Intent(context, Listado.class);
					intent.putExtra(ID_CATEGORIA, categoria);
					intent.putExtra(URL, web);
					intent.putExtra(NOMBRE_CATEGORIA, getString(R.string.servicios));
					intent.putExtra(FUNCION, F_LISTADO);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
	}
	
	// lanzar buscador
	private void buscar() {
		ImageView button = (ImageView) findViewById(R.id.buscar);

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					Intent intent = new Intent(context, Buscar.class);
					startActivity(intent);
				}
			}

		});
	}
	
	/**
	 * Builds and shows the offers popup. Its size is chosen from the screen's smallest width in
	 * dp, and gps is passed to the adapter to say whether distances are meaningful.
	 */
	private void ofertas(ArrayList<HashMap<String, String>> arraylist, Boolean gps) {
		int width, height;
		float dpWidth, dpHeight, smallestWidth; 
		
		// recoger el tamaño de la pantalla para hacer un popup que se ajuste mas o menos
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        
        float density = metrics.density;
        // Converts pixels to dp. For example, a 1080x1920 screen at density 3 gives 360x640 dp, so
        // smallestWidth is 360.
        dpWidth  = width / density;
        dpHeight = height / density;
        // vemos cual es el ancho inferior
        smallestWidth = Math.min(dpWidth, dpHeight);

        // incializamos para la ventana popup
		RelativeLayout viewGroup = (RelativeLayout) findViewById(R.id.popup_element);
	    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    
	    View layout = layoutInflater.inflate(R.layout.popup, viewGroup);

	    ListView lv =(ListView) layout.findViewById(R.id.listofertas);
	    ListOfertasAdapter adapter = new ListOfertasAdapter(Main.this, arraylist, gps);

		lv.setAdapter(adapter);
		
		
		// buscamos el boton de cerrar el popup
		ImageView cerrar = (ImageView) layout.findViewById(R.id.btn_close_popup);
		
		// Small screens get 80% of each dimension; with the 360 dp example the popup is 864x1536
		// px.
		if (smallestWidth < 480) {
			int popupWidth = (int)(width*.8);
			int popupHeight = (int)(height*.8);
			
			pw = new PopupWindow(layout, popupWidth, popupHeight, true);
		} else {
			// Screens from 480 to 600 dp inclusive get 64% of each dimension.
			if (smallestWidth >= 480 && smallestWidth <= 600) {
				int popupWidth = (int)(width*.64);
				int popupHeight = (int)(height*.64);
				
				pw = new PopupWindow(layout, popupWidth, popupHeight, true);
			} else {
				// Above 600 dp the fraction falls as the screen grows. At 720 dp, res = 1 -
				// 0.0007227*720 ≈ 0.48, so the popup takes about 48% of each dimension.
				double res = 1 - (0.0007227 * smallestWidth);
				int popupWidth = (int)(width*res);
				int popupHeight = (int)(height*res);
				pw = new PopupWindow(layout, popupWidth, popupHeight, true);
			}
		}
		
		// hago el background transparente y permito cerrarlo tocando fuera
		pw.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		// Together with the background drawable set just above, this lets a touch outside the
		// popup close it.
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.setAnimationStyle(R.style.animation);
		// The close button's listener is attached after the popup is shown, and it dismisses
		// whatever PopupWindow pw holds at tap time.
		pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

		cerrar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});	
	}

	/**
	 * Three-way vote prompt driven by the "voto" counter in the city preferences. The dialog
	 * cannot be cancelled, so one of the buttons always decides the next counter value.
	 */
	private void mostrarAvisoVoto() {
		AlertDialog.Builder alertDialog = new CustomDialog().createCustom(context);

		alertDialog.setTitle(getString(R.string.vota_title));
		alertDialog.setMessage(getString(R.string.vota_msg));
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setCancelable(false);
		
		alertDialog.setNegativeButton(getString(R.string.vota_nunca), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 36 is past the onCreate limit, so "never" stops all further reminders.
				contador = 36;
				SharedPreferences.Editor ed = city_pref.edit();
				ed.putInt("voto", contador);
                ed.apply();
                
                dialog.dismiss();
				showToast(Main.this, getString(R.string.vota_recordatorio));
		   } 
		});
		
		alertDialog.setPositiveButton(getString(R.string.vota_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Moves the counter off the pause value so counting resumes next launch, e.g. 10
				// becomes 11 and the next prompt comes at 20.
				contador += 1;
				SharedPreferences.Editor ed = city_pref.edit();
				ed.putInt("voto", contador);
                ed.apply();
                
                dialog.dismiss();
		   } 
		});
		
		alertDialog.setNeutralButton(getString(R.string.vota_si), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Voting also ends the reminders, then opens the store page through the market
				// scheme and falls back to the web URL if no app handles it.
				contador = 36;
				SharedPreferences.Editor ed = city_pref.edit();
				ed.putInt("voto", contador);
                ed.apply();
                
                Intent intent = new Intent(Intent.ACTION_VIEW);
		       	intent.setData(Uri.parse("market://details?id=com.elnozo.ofertasparati"));
		       	// The second MyStartActivity result is ignored here, so with neither handler
		       	// present nothing visible happens.
		       	if(!MyStartActivity(intent)) {
		       		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elnozo.ofertasparati&hl=es"));
		       		MyStartActivity(intent);
		       	}
                dialog.dismiss();
		   } 
		});
		
		alertDialog.show();
	}

	/**
	 * Shown when neither location nor a saved city is available. Both buttons finish this
	 * activity, except that a missing connection on "yes" only shows the connection dialog.
	 */
	private void mostrarAvisoCiudad() {
		AlertDialog.Builder alertDialog = new CustomDialog().createCustom(context);

		alertDialog.setTitle(getString(R.string.ubicTitulo));
		alertDialog.setMessage(getString(R.string.msg_no_loc));
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setCancelable(false);
		
		alertDialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (comprobarConexion() == false) {
					lanzarDialog();
				} else {
					Intent i = new Intent(Main.this, Configuracion.class);
					startActivity(i);
				
					finish();
				}
			}
		});
		
		alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * "Yes" opens the system location settings and closes this screen. "No" asks for a city only
	 * when none is saved; otherwise it just reminds the user with a toast.
	 */
	private void mostrarAvisoGpsDeshabilitado() {
		AlertDialog.Builder alertDialog = new CustomDialog().createCustom(context);

		alertDialog.setTitle(getString(R.string.ubicTitulo));
		alertDialog.setMessage(getString(R.string.msg_loc_on));
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setCancelable(false);
		
		alertDialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
				finish();
			}
		});
		
		
		
		alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the city again at tap time, since it may differ from when the dialog was
				// built.
				String city = sharedPrefs.getString("ubicacion", "nada");
				if(city.equals("nada")) {
					mostrarAvisoCiudad();
					dialog.dismiss();
				} else {
					showToast(context, getString(R.string.msg_record_loc));
				}
			}
		});
		
		alertDialog.show();
	}
	
	// comprobamos si es compatible el intent
	private boolean MyStartActivity(Intent aIntent) {
	      // Returns false when no installed activity can handle the intent, letting callers try a
	      // fallback URI.
	      try {
	          startActivity(aIntent);
	           return true;
	      }
	      catch (ActivityNotFoundException e) {
	           return false;
	      }
	}
	
	// calculamos la distancia aproximada desde la ubicación actual
	public double calculaDistancia(double lat, double lng) {

		// Returns the straight-line distance in metres from the current coordinates to the given
		// point, as measured by Location.distanceTo.
		double distancia = 0;
		
		// loc is set only by lanzarApp or by actualizarLoc's fallback; on the saved-city path it
		// stays null and every distance is 0.
		if(loc != null) {
			Location bLocation = new Location("reverseGeocoded");
			bLocation.setLatitude(lat);
		 	bLocation.setLongitude(lng);
		 	
			Location aLocation = new Location("reverseGeocoded");
			aLocation.setLatitude(Double.parseDouble(latitud));
			aLocation.setLongitude(Double.parseDouble(longitud));
			// The origin is parsed from latitud/longitud rather than read from loc, so a null or
			// non-numeric string throws a runtime exception that reaches the caller.
			distancia = aLocation.distanceTo(bLocation);
		}
		
		return distancia;
	 }
	
	/**
	 * Only onLocationChanged does anything; provider and status changes are ignored.
	 */
	LocationListener locListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            actualizarLoc(location);
        }

        public void onProviderDisabled(String provider) {
        };

        public void onProviderEnabled(String provider) {
        };

		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
    };
	
	// al volver a la aplicación reanudamos las actualizaciones de ubicación
	@Override
	protected void onResume() {
		// Registration is repeated on every resume to match the removal in onPause. Without
		// permission no listener is added.
		super.onResume();
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
		}
	}
	
	// al parar la aplicación paramos las actualizaciones de ubicación
    @Override
    protected void onPause() {
    	
		// Updates are stopped while the screen is not visible, and only when permission exists,
		// because the listener was registered only then.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			locManager.removeUpdates(locListener);
		}
        
        super.onPause();
    }
	
	// menú
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Every branch returns true, including ids not matched here, so the menu event is never passed
	 * on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.configuracion:
				Intent i = new Intent(this, Configuracion.class);
				startActivity(i);
				break;
			
			case R.id.acercaDe:
				Intent intent = new Intent(this, AcercaDe.class);
				startActivity(intent);
				break;
			
			case R.id.comercios:
				intent = new Intent(this, Web.class);
				startActivity(intent);
				break;
			
			case R.id.ayuda:
				intent = new Intent(this, Ayuda.class);
				startActivity(intent);
				break;
			
			// The chooser lets the user pick the app that receives the share text.
			case R.id.compartir:
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);  
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share));  
				startActivity(Intent.createChooser(sharingIntent, "Compartir"));	
				break;
	
			// Same market-then-web fallback as the vote dialog, but a toast is shown if neither
			// URI can be opened.
			case R.id.votar:
				intent = new Intent(Intent.ACTION_VIEW);
		       	intent.setData(Uri.parse("market://details?id=com.elnozo.ofertasparati"));
		       	if(!MyStartActivity(intent)) {
		       		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elnozo.ofertasparati&hl=es"));
		       		if(!MyStartActivity(intent)) {
		       			showToast(this, getString(R.string.msg_error_play_store));
		       		}
		       	}	
				break;
				
			case R.id.registrar:
				intent = new Intent(Intent.ACTION_VIEW); 
		       	intent.setData(Uri.parse("http://www.registro.example/registro.htm"));
		       	startActivity(intent);
				break;
	
			case R.id.factura:
				Intent factura = new Intent(this, EnviarFactura.class);
				startActivity(factura);
				break;
		}
		return true;
	}
	
	public void showToast(Context c, String msg) {
    	Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }
	
	@Override
    public void onBackPressed() {
	   // super is called first, so the activity may already be finishing when the popup is
	   // dismissed and cleared.
	   super.onBackPressed();
	   
	   if (pw != null) {
		   pw.dismiss();
		   pw = null;
	   }
    }
	
	/**
	 * Static so it can be called before any instance state exists. It sets RGB_565 bitmaps, exact
	 * scaling, disk and memory caching, a weak memory cache and one cached size per image.
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you may tune some of them,
		// or you can create default configuration by
		//  ImageLoaderConfiguration.createDefault(this);
		// method.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(options)
				.build();
		
		ImageLoader.getInstance().init(config);
    }
		
	/**
	 * Fetches the offers with postValores, which getCP must set before this task starts. It turns
	 * each JSON entry into a string map with a distance, then shows or wires the offers popup on
	 * the main thread.
	 */
	private class DownloadOfertas extends AsyncTask<Void, Void, String> {
		ArrayList<HashMap<String, String>> arraylist;
		/**
		 * Starts true and becomes false as soon as any offer has a zero distance or its distance
		 * cannot be computed; it never goes back to true.
		 */
		Boolean gps = true;
		
		@Override
		protected String doInBackground(Void... args) {

			arraylist = new ArrayList<HashMap<String, String>>();
			// "ERROR1" survives only when a JSONException, or a non-numeric coordinate, skips the
			// rest of the try block. "ERROR" means the response was not a JSON array, and only
			// "OK" shows offers.
			String resultado = "ERROR1";

			try {
				// lanzamos esta URL y recibimos un array
				
				JSONfunctions jFunctions = new JSONfunctions(url_ofertas, postValores);
				// postValores is read here on the background thread; it was built just before
				// execute in getCP.onPostExecute.
				Object objeto = jFunctions.getJSONfromURL();
				
				if (objeto instanceof JSONArray) {
					JSONArray jsonarray = (JSONArray) objeto;

					for (int i = 0; i < jsonarray.length(); i++) {
						// cogemos las caracteristicas de cada uno
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject jsonobject = jsonarray.getJSONObject(i);

						map.put(ID, jsonobject.getString(ID));
						map.put(TITLE, jsonobject.getString(TITLE));
						map.put(CITY, jsonobject.getString(CITY));
						map.put(NAME, jsonobject.getString(NAME));
						// la ruta del logo
						String logo_url = jsonobject.getString(PATH);
						// For id "7" and path "a.png" the stored logo URL is url1 +
						// "7/thumbs/a.png".
						map.put(PATH, url1 + jsonobject.getString(ID) + thumbs + logo_url);
						// necesito las coordenadas para calcular la distancia aproximada
						// y recibo un valor primero en string y lo paso a double para calcular
						double la = Double.parseDouble(jsonobject.getString(COORDX));
						// Coordinates arrive as strings; a non-numeric value throws
						// NumberFormatException, which ends the download as "ERROR1".
						double lo = Double.parseDouble(jsonobject.getString(COORDY));
						double dist = 0;
						try {
							// las coordenadas de cada uno se las paso al metodo para que me de la distancia aproximada
							
							dist = calculaDistancia(la, lo);
							if(dist == 0) gps = false;
						} catch (RuntimeException r) {
							// Catches failures from calculaDistancia, such as a null or
							// unparseable latitud/longitud, so that the offer is still listed with
							// distance 0.
							gps = false;
						}
						
						// meto la distancia
						map.put(DISTANCIA, String.valueOf(dist));

						arraylist.add(map);
					}
					// Set only after the whole array has been read; a JSONException partway
					// through leaves the partly filled list with "ERROR1".
					resultado = "OK";
				} else {
					resultado = "ERROR";
				} 

				
			} catch (JSONException | NumberFormatException ex) {
			}

			return resultado;
		}
		
		@Override
		protected void onPostExecute(String resul) {
			// Any result other than "OK" leaves the offers button showing only an error toast.
			if (resul.equals("OK")) {
				// ordenamos el array por distancia
				
				final Comparator<HashMap<String, String>> comparador = new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> a,
							HashMap<String, String> b) {
						// "distancia" is the same key as DISTANCIA; each value was written with
						// String.valueOf, so it always parses.
						double distA = Double.parseDouble(a.get("distancia"));
						double distB = Double.parseDouble(b.get("distancia"));
						return Double.compare(distA, distB);
					}
				};

				// Ascending order puts the nearest offer first; when gps is false, all or some
				// distances are 0 and those entries come first.
				Collections.sort(arraylist, comparador);
				
				// abro el popup con las ofertas
				mostrarPopup = city_pref.getBoolean("popup", true);
				// The popup opens by itself only while the "popup" flag is true, and the flag is
				// then cleared. After that, the list is reached only through the offers button.
				if (mostrarPopup) {
					ofertas(arraylist, gps);
					SharedPreferences.Editor ed = city_pref.edit();
					ed.putBoolean("popup", false);
	                ed.apply();
				}
				
				
				// si lo cancelo se seguira viendo pero desde el botón de ofertas
				ImageView button = (ImageView) findViewById(R.id.ofertas);
				
				// The listener captures this task's list and gps flag, so a later download
				// replaces the listener along with the data.
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ofertas(arraylist, gps);
					}
				});
			} else {
				// The same offers button is rebound here to show an error toast instead of a list.
				ImageView button = (ImageView) findViewById(R.id.ofertas);
		
				button.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						showToast(Main.this, getString(R.string.msg_error_ofertas));
					}
				});
			}
		}
		
	}
	
	/**
	 * Reverse-geocodes latitud/longitud off the main thread, then always starts DownloadOfertas
	 * with whichever form values it could build.
	 */
	private class getCP extends AsyncTask<Void, Void, List<Address>> {

    	@Override
        protected List<Address> doInBackground(Void... strings) {
            // Uses the device's default locale for the returned address fields.
            Geocoder geocoder = new Geocoder(Main.this.context, Locale.getDefault());
            List<Address> addresses;

            try {
                // Asks for at most one address; an IOException from the geocoder yields null,
                // which onPostExecute treats like an empty result.
                addresses = geocoder.getFromLocation(Double.valueOf(latitud), Double.valueOf(longitud), 1);
            } catch (IOException e) {
                e.printStackTrace();
                addresses = null;
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // A fresh map each time, so values from an earlier run never leak into this request.
            HashMap<String, String> postValores = new HashMap<String, String>();

            // An address without a postal code longer than three characters is taken as none.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getPostalCode() != null
                    && addresses.get(0).getPostalCode().length() > 3) {
                Address address = addresses.get(0);
                cp = address.getPostalCode();

                // Removes the last three characters of the postal code, so "28013" becomes "28".
                // The shortened code is stored as "cp" and sent as "rid".
                String codigo = cp.substring(0, cp.length() - 3);
                city_pref.edit().putString("cp", codigo).apply();

                postValores.put("rid", codigo);

            } else if(latitud != null && longitud != null && !latitud.equals("0.0") && !longitud.equals("0.0")){
                // sin código postal envío las coordenadas
                city_pref.edit().remove("cp").apply();
                // Raw coordinates are sent only when both are set and neither is the string "0.0";
                // otherwise the map stays empty and the download is made without location values.
                postValores.put("lat", latitud);
                postValores.put("lng", longitud);
            }

            // Starts in every branch, so offers are requested even when no location value could be
            // added. The map is handed over only when full, as an earlier download may be reading it.
            Main.this.postValores = postValores;
            new DownloadOfertas().execute();
        }

    }
}

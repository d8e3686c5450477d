/*
 * Builds a shop's detail screen from the Intent extras: a toolbar whose background is picked by
 * shop type, the address and two text blocks, a swipeable image pager, contact and map buttons, a
 * favourite checkbox, and the shop's first offer. onCreate reads every extra into fields first,
 * because the button setup methods and click listeners read those fields later. The offer is
 * fetched off the main thread by DownloadJSON, which fills the shared arraylist that onPostExecute
 * and the ticket button then read. Favourites live in the "fav" preferences file, keyed by shop
 * id. When the screen was opened from the favourites list and the checkbox was toggled, leaving it
 * rebuilds that list instead of just finishing.
 */
package com.elnozo.ofertasparati;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elnozo.ofertasparati.Utils.JSONfunctions;
import com.viewpagerindicator.LinePageIndicator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pantalla_detalle extends AppCompatActivity {

	/**
	 * Pager adapter over image URLs, where each page is the inflated item_pager_image layout. That
	 * view is also the key object the ViewPager hands back to destroyItem and isViewFromObject.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		/**
		 * Keeps the given array as is, so getCount and each page follow its length and order.
		 */
		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		/**
		 * Removes exactly the view that instantiateItem added for this position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		/**
		 * Inflates with attachToRoot false and adds the view by hand at index 0. The view is
		 * returned as the page key, which is why isViewFromObject can compare by equality.
		 */
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			final View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

			// Loads asynchronously with the activity's shared options, so the placeholder drawable
			// shows until the load completes or fails.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					// The click handler is attached only once the bitmap is loaded, so a page
					// still loading or failed to load does nothing when tapped. The handler
					// captures loadedImage from this callback.
					imageLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();

                            // The bitmap is sent as JPEG bytes because an Intent extra cannot carry
                            // the Bitmap itself, and a photo's lossless PNG bytes can pass the
                            // binder's transaction limit.
                            loadedImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            byte[] byteArray = stream.toByteArray();

                            Intent intent = new Intent(Pantalla_detalle.this, Galeria.class);
                            intent.putExtra("imagen", byteArray);
                            intent.putExtra("titulo", name);
                            intent.putExtra("color", color);
                            startActivity(intent);
                        }

					});
				}
			});

			// Index 0 puts the new page first among the container's children; the pager positions
			// pages itself, so this order does not change which page is shown.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * Left empty and paired with saveState returning null, so the adapter keeps no state
		 * across recreation; the current page is restored through STATE_POSITION instead.
		 */
		@Override public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Bundle key under which onSaveInstanceState stores the current pager page and onCreate reads
	 * it back.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";

	/**
	 * Offers parsed by DownloadJSON. It is replaced on each run of doInBackground, and only
	 * element 0 is read, by LanzarOferta and onPostExecute.
	 */
	ArrayList<HashMap<String, String>> arraylist;

	/**
	 * These constants are both the JSON field names read from each offer and the keys of the
	 * per-offer HashMap.
	 */
	static String TICKET_ID = "ticket_id";
	static String USER_ID = "user_id";
	static String TITLE = "title";
	static String DESC = "desc";
	static String FROM = "from";
	static String TO = "to";
	static String IMG = "img";

	ImageLoader imageLoader;

	ViewPager pager;

	/**
	 * Opacity for buttons whose contact data is missing, used on API 11 and later through
	 * View.setAlpha(float); older versions use the int 20 * 255 / 100 = 51 instead.
	 */
	static float alpha = 0.2f;

    /**
     * The "fav" preferences file: one entry per favourite shop, keyed by shop id.
     */
    SharedPreferences preferences;

	JSONArray jsonarray;
	JSONObject jsonobject;

    /**
     * Raw result of the offer request, either a JSONArray or some other object that DownloadJSON
     * treats as an error.
     */
    Object objeto;

	// Datos generales
	String type, logo, name, address, city, direccionCompleta, imag, phone, email, web, fb, twitter,
			coordx, coordy;
    String id; // ID del lugar

    // Para el cuadro de texto y enlace a la oferta
    String text1, text2;
    String ticket;

    // Mapa
	double latit, longi;

	// Colores
	int color;
	/**
	 * Maps a shop type string such as "300" to a toolbar drawable resource id; filled by
	 * llenarColores.
	 */
	HashMap<String, Integer> arrayColores;

	// Options para carga de imagenes con ImageLoader
	DisplayImageOptions options;

	/**
	 * esFav comes from the Intent and marks that the caller was the favourites list. cambioFav
	 * becomes true on any checkbox toggle, even one that is later undone. Both must be true for
	 * back or up to go through modListaFav.
	 */
	boolean esFav, cambioFav;

    // JSON con los parametros POST
    Map<String, String> postValores;

    /**
     * Order matters here: the colour map and the preferences must exist before the extras are
     * applied and Favoritos runs, and postValores must be filled before DownloadJSON starts.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantalla_detalle);

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        cambioFav = false;

		// Must run before the arrayColores.get(type) lookup below.
		llenarColores();

		preferences = getSharedPreferences("fav", MODE_PRIVATE);

		Bundle bundle = getIntent().getExtras();
		// A missing "esFav" extra reads as false, so the screen then finishes normally on back.
		esFav = bundle.getBoolean("esFav");
		id = bundle.getString("id"); // ID del comercio
		name = bundle.getString("name");
		phone = bundle.getString("tel");
		fb = bundle.getString("fb");
		twitter = bundle.getString("twitter");
		city = bundle.getString("city");
		email = bundle.getString("mail");
		web = bundle.getString("web");

		text1 = bundle.getString("text1");
		text2 = bundle.getString("text2");
        ticket = bundle.getString("ticket");

		address = bundle.getString("address");
		coordx = bundle.getString("coordx");
		coordy = bundle.getString("coordy");
		// Example: address "Calle Mayor 1" and city "Soria" give "Calle Mayor 1, Soria".
		direccionCompleta = address + ", " + city;

		// coordx is taken as latitude and coordy as longitude; both are passed to the map screen
		// as doubles.
		latit = Double.parseDouble(coordx);
		longi = Double.parseDouble(coordy);

		imag = bundle.getString("img");
		logo = bundle.getString("logo");
		type = bundle.getString("type");

		// This holds a drawable resource id, not a colour value. It is used here as the toolbar
		// background and passed as "color" to the gallery, ticket and map screens.
		color = arrayColores.get(type);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundResource(color);
		TextView title = (TextView) toolbar.findViewById(R.id.title);
		title.setText(name);
		setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		// Texto que muestra la dirección completa
		TextView direccion = (TextView) findViewById(R.id.completeAddress);
		direccion.setText(direccionCompleta);

        TextView texto1 = (TextView) findViewById(R.id.texto1);
        texto1.setText(text1);

        TextView texto2 = (TextView) findViewById(R.id.texto2);
        texto2.setText(text2);

        TextView titulo = (TextView) findViewById(R.id.texto_oferta);
        // Placeholder text until onPostExecute replaces it with the offer title or the no-offer
        // message.
        titulo.setText(getString(R.string.loading_ticket));

		// LLAMADAS A LAS FUNCIONES
		// /////////////////////////////////////
		Mandarcorreo();
		// Each of these setup calls either dims its button or attaches a click listener, based on
		// the field read above. Favoritos also restores the checkbox from preferences.
		Llamar();
		LanzarTwitter();
		LanzarFb();
		LanzarMapa();
		LanzarWeb();
		Favoritos();
		// /////////////////////////////////////

		// Array de imagenes que se cargan en el pager (por si hay error)
		String[] images = { "http://deals-backend.example/app/resources/img/files/" + id + "/" + logo };
		// Default array holding only the logo URL, kept if the JSON below cannot be parsed.
		String definitiva;

		// The gallery order is logo first, then the photos in JSON order. Example: imag
		// ["a.jpg","b.jpg"] gives a 3-slot array [logo, a.jpg, b.jpg].
		try {
			JSONArray json = new JSONArray(imag); // Obtenemos el array de las imagenes de JSON
			// The one extra slot is index 0, which is filled with the logo after the loop.
			images = new String[json.length() + 1]; // Array de strings que contiene las imagenes

			for (int i = 0; i < json.length(); i++) { // Recorremos el json y lo pasamos al array de strings universal
				String valString = json.getString(i);
				definitiva = "http://deals-backend.example/app/resources/img/files/" + id + "/" + valString;
				images[i + 1] = definitiva; // Se empieza por la 1 y no la 0 porque antes lleva el logo del comercio
			}

			// El logo va el primero
			definitiva = "http://deals-backend.example/app/resources/img/files/" + id + "/" + logo;
			images[0] = definitiva;

		} catch (JSONException e) {
			e.printStackTrace();

			// With no parsable photo list and an empty logo, the pager is hidden; otherwise it
			// shows just the logo.
			if (logo.equals("")) {
				pager = (ViewPager) findViewById(R.id.imagenes);
				pager.setVisibility(View.GONE);
			}

			else {
				images = new String[1];
				definitiva = "http://deals-backend.example/app/resources/img/files/" + id + "/" + logo;
				images[0] = definitiva;
			}

		}

		// Restores the page that was showing before recreation, or starts at the first page, the
		// logo.
		int pagerPosition = 0;
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// The image loader is a process-wide singleton, so it is initialised here only when this
		// screen is reached before Main has done so.
		if (!ImageLoader.getInstance().isInited()) { // En caso de que no estuviera inicializado lo inicializamos.
			Main.initImageLoader(this);
		}

		imageLoader = ImageLoader.getInstance();
		// Images are decoded as RGB_565 and scaled exactly to the view. They are cached in memory
		// and on disk, and R.drawable.imagen covers the empty, failed and loading states.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.imagen).showImageOnFail(R.drawable.imagen)
				.showImageOnLoading(R.drawable.imagen).build();

		// This becomes a negative page margin, which makes neighbouring pages overlap the current
		// one in the pager.
		int leftInPixels;

		// Esto es para calcular el tamaño de la pantalla
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;

		float scaleFactor = metrics.density;

		// Pixels are converted to dp by dividing by density, and the smaller of width and height
		// picks the margin bucket below.
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		// Margen negativo entre paginas segun el ancho minimo de la pantalla
		if (smallestWidth < 480) {
			// The base dp amount is scaled by xdpi over 160 and negated. Example: a 360 dp wide
			// phone with xdpi 320 gives round(80 * 2) * -1 = -160 px.
			leftInPixels = Math.round(80 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)) * -1;
		} else if (smallestWidth >= 480 && smallestWidth < 600) {
			leftInPixels = Math.round(120 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)) * -1;
		} else if (smallestWidth >= 600 && smallestWidth < 720) {
			leftInPixels = Math.round(140 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)) * -1;
		} else {
			leftInPixels = Math.round(200 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)) * -1;
		}

		// The pager is looked up again because the catch branch only assigns it when it hides the
		// pager.
		pager = (ViewPager) findViewById(R.id.imagenes);
		pager.setPageMargin(leftInPixels);
		pager.setAdapter(new ImagePagerAdapter(images));
		pager.setCurrentItem(pagerPosition);

		LinePageIndicator titleIndicator = (LinePageIndicator) findViewById(R.id.indicator);
		titleIndicator.setViewPager(pager);

        // The request body carries the ticket id under "id"; DownloadJSON reads this map from the
        // background thread.
        postValores = new HashMap<String, String>();
        postValores.put("id", ticket);

        // DownloadJSON del Ticket de oferta
        new DownloadJSON().execute();

	}

	// Para ver si se vuelve con la imagen que se ha visto anteriormente
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the visible page so onCreate can reopen the pager on the same image.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	// Web del local
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void LanzarWeb() {
		ImageView button_web = (ImageView) findViewById(R.id.botonWeb);

		// An empty web address dims the button and leaves it without a click listener.
		if (web.equals("")) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Before API 11 only ImageView.setAlpha(int) on a 0 to 255 scale exists: 20 * 255
				// / 100 = 51, which is about 20% opacity.
				button_web.setAlpha(20 * 255 / 100);
			} else
				button_web.setAlpha(alpha);

			// Si la web no esta vacia, se lanza la web
		} else {
			button_web.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://" + web));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
		}
	}

    // Abre el ticket de la oferta
    private void LanzarOferta() {
        // Called only from onPostExecute when at least one offer was parsed, so arraylist.get(0)
        // exists whenever this listener runs.
        ImageView oferta = (ImageView) findViewById(R.id.ticket);

        oferta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Ticket.class);
                // Only the first offer is passed to the ticket screen, together with the shop's
                // colour resource, name and city.
                i.putExtra("titulo", arraylist.get(0).get(TITLE));
                i.putExtra("descuento", arraylist.get(0).get(DESC));
                i.putExtra("from", arraylist.get(0).get(FROM));
                i.putExtra("to", arraylist.get(0).get(TO));
                i.putExtra("imagen", arraylist.get(0).get(IMG));
                i.putExtra("color", color);
                i.putExtra("comercio", name);
                i.putExtra("ciudad", city);
                startActivity(i);
            }
        });
    }

	// Mapa de la localizacion del local
	private void LanzarMapa() {
		// The map button always gets a listener; it sends the parsed coordinates, the name and the
		// type-based colour.
		ImageView button_mapa = (ImageView) findViewById(R.id.botonMapa);

		button_mapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), MapaIndividual.class);
				i.putExtra("latitud", latit);
				i.putExtra("longitud", longi);
				i.putExtra("nombre", name);
				i.putExtra("color", color);
				i.putExtra("type", type);
				startActivity(i);
			}
		});
	}

	// Lanza la dirección del Facebook del local
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void LanzarFb() {
		ImageView faceb = (ImageView) findViewById(R.id.botonFB);
		// Same rule as the other buttons: an empty handle dims the icon and leaves it inert;
		// otherwise the handle is appended to the profile base URL.
		if (fb.equals("")) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				faceb.setAlpha(20 * 255 / 100);
			} else
				faceb.setAlpha(alpha);
		} else {
			faceb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The value is appended as is, so it must be the page path only, not a full
					// URL.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + fb)));
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
		}
	}

	// Lanza la dirección del Twitter del local
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void LanzarTwitter() {
		ImageView tw = (ImageView) findViewById(R.id.botonTwitter);

		// An empty handle means no listener, so the dimmed icon does nothing when tapped.
		if (twitter.equals("")) { // Si el twitter es "" se resta opacidad al botón de Twitter
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				tw.setAlpha(20 * 255 / 100);
			} else
				tw.setAlpha(alpha);
		} else {

			tw.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Si el primer caracter del twitter es @ se le quita, ya que luego se mete en una url y hay que
					// quitarselo
					String arroba = twitter.substring(0, 1);
					// A leading "@" is dropped. Example: "@tienda" becomes "tienda", while
					// "tienda" stays unchanged.
					String user_name = twitter;
					if (arroba.equals("@")) {

						int tamCadena = twitter.length(); // se obtiene el tamaño de la cadena
						user_name = twitter.substring(1, tamCadena);

					}
					// The app URI is tried first. If startActivity throws, for example because no
					// installed app handles that scheme, the same user is opened as a web page
					// instead.
					try {
						// Se abre la app de Twitter con el nombre de usuario
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="
								+ user_name));
						startActivity(intent);
					} catch (Exception e) {
						// El parámetro es el usuario de la cuenta
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + user_name)));
					}
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void Llamar() {

		ImageView llamar = (ImageView) findViewById(R.id.botonLlamar);

		// Here the missing-value marker is the string "0" rather than an empty string, unlike the
		// other contact fields.
		if (phone.equals("0")) { // Si el teléfono es 0 se resta opacidad al icono
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				llamar.setAlpha(20 * 255 / 100);
			} else
				llamar.setAlpha(alpha);
		} else

			llamar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
	}

	// Para mandar correo
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void Mandarcorreo() {
		ImageView correo = (ImageView) findViewById(R.id.botonMail);
		// An empty address dims the mail icon; otherwise a mailto URI opens whatever mail app
		// handles ACTION_VIEW.
		if (email.equals("")) {
			// Funcion de transparencia general
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				correo.setAlpha(20 * 255 / 100); // 20% de opacidad
			} else
				correo.setAlpha(alpha);
		} else {
			correo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mailto:" + email));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
		}
	}

	// Para añadir opcion de favoritos
	private void Favoritos() {

		// Declared final so the listener can read its current checked state.
		final CheckBox fav = (CheckBox) findViewById(R.id.favoritos);

		// Stored value for this shop. Example: id "42" gives {"id":42}, so the id is written as a
		// bare, unquoted value.
		final String nuevaid = "{\"id\":" + id + "}";

		// The checkbox is set before the listener is attached, so restoring the saved state raises
		// no toast and does not set cambioFav.
		if (preferences.contains(id)) {
			fav.setChecked(true);
		}

		fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Marks any toggle, so leaving the screen rebuilds the favourites list even if the
                // box ends where it started.
                cambioFav = true;

                // Checking stores the shop's entry and unchecking removes it. apply() writes
                // asynchronously, but later reads of the same preferences object already see the
                // change.
                if (fav.isChecked()) {
					preferences.edit().putString(id, nuevaid).apply();
					showToast(Pantalla_detalle.this, getString(R.string.msg_add_fav));
				} else {
					preferences.edit().remove(id).apply();
					showToast(Pantalla_detalle.this, getString(R.string.msg_del_fav));
				}

			}
		});
	}

	// Relaciona cada tipo de comercio con el fondo del toolbar
	private void llenarColores() {
		// The keys are the type codes from the "type" extra; a type outside these twelve is not
		// found by the lookup in onCreate.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Same rule as onBackPressed: only a favourites-list caller whose favourites
                    // changed is sent through modListaFav.
                    if (esFav && cambioFav) {
                        modListaFav();
                    } else {
                        finish();
                    }

                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the switch in every case, including after finish().
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If the favourites changed and the caller was the favourites list, that list is rebuilt
        // instead of simply returning to it.
        if (esFav && cambioFav) {
            modListaFav();
        } else {
            super.onBackPressed();
        }

        // Runs after either branch, so the slide-right animation also applies to the activity
        // started by modListaFav.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
	public void onRestart() {
		super.onRestart();
		// Plays the return animation when the user comes back to this screen from one it launched.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

    public void modListaFav(){
        // The collection's toString of all stored values. Example: none gives "[]", and two
        // favourites give "[{"id":5}, {"id":9}]" in map order. That string is then sent to the
        // list screen as its id parameter.
        String actualizarListado = preferences.getAll().values().toString();

        // Matches only when no favourite is left: an empty collection prints "[]", and non-empty
        // values such as {"id":5} contain no "[]".
        if (actualizarListado.contains("[]")) {
            showToast(this, getString(R.string.msg_no_fav));

            Intent i = new Intent(this, Main.class);
            // CLEAR_TOP takes the user back to an existing main screen rather than stacking a new
            // one over the detail and list screens.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(i);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        } else {
            // Reopens the listing in favourites mode, with the serialised favourites in place of a
            // category id.
            Intent intent = new Intent(this, Listado.class);
            intent.putExtra(Main.ID_CATEGORIA, actualizarListado);
            intent.putExtra(Main.URL, "http://deals-backend.example/app/Categoria/fav/");
            intent.putExtra(Main.NOMBRE_CATEGORIA, getString(R.string.favoritos));
            intent.putExtra(Main.FUNCION, Main.F_FAV);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    // Toast de texto
    public void showToast(Context c, String msg) {
        // Uses LENGTH_LONG for every message shown here.
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    // JSON de Ofertas
    private class DownloadJSON extends AsyncTask<Void, Void, String> {

        /**
         * Runs on a background thread, writing arraylist, objeto, jsonarray and jsonobject.
         * onPostExecute then reads arraylist on the main thread.
         */
        @Override
        protected String doInBackground(Void... arg0) {

            // A new list is created on each run, so a repeated run never mixes offers.
            arraylist = new ArrayList<HashMap<String, String>>();

            // JSON
            String resultado = "";

            try {
                // Posts postValores, which holds the ticket id, to the offer endpoint.
                JSONfunctions jFunctions = new JSONfunctions("http://deals-backend.example/app/Cupon/get/", postValores);
                // The result may be a JSONArray of offers or some other object; only the array
                // form is parsed.
                objeto = jFunctions.getJSONfromURL();

                // Si es un jsonarray, SIGUE ADELANTE
                if (objeto instanceof JSONArray) {

                    jsonarray = (JSONArray) objeto;

                    // Each element must have all seven fields. getString throws on a missing one,
                    // and the catch then ends parsing with the offers already added.
                    for (int i = 0; i < jsonarray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        jsonobject = jsonarray.getJSONObject(i);
                        // Retrive JSON Objects
                        map.put(TICKET_ID, jsonobject.getString(TICKET_ID));
                        map.put(USER_ID, jsonobject.getString(USER_ID));
                        map.put(TITLE, jsonobject.getString(TITLE));
                        map.put(DESC, jsonobject.getString(DESC));
                        map.put(FROM, jsonobject.getString(FROM));
                        map.put(TO, jsonobject.getString(TO));
                        map.put(IMG, jsonobject.getString(IMG));

                        // Set the JSON Objects into the array
                        arraylist.add(map);

                        // Set inside the loop, so an empty array leaves the result as "" and
                        // onPostExecute falls back to its isEmpty check.
                        resultado="OK";
                    }

                    // Si no es un jsonarray es un jsonobject. Da error y sale de aqui
                } else {
                    // A non-array response, such as an error object, yields "ERROR" and an empty
                    // list.
                    resultado = "ERROR";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is "OK", "ERROR", or "" when nothing was parsed.
            return resultado;
        }

        @Override
        protected void onPostExecute(String resul) {
            // Either condition shows the no-offer message and leaves the ticket button without a
            // listener.
            if(resul.equals("ERROR") || arraylist.isEmpty()){
                TextView titulo = (TextView) findViewById(R.id.texto_oferta);
                titulo.setText(getString(R.string.msg_no_oferta));
            }
            else {
                // The ticket listener is attached only now, once arraylist holds at least one
                // offer, and the first offer's title replaces the loading text.
                LanzarOferta();
                TextView titulo = (TextView) findViewById(R.id.texto_oferta);
                titulo.setText(arraylist.get(0).get(TITLE));
            }
        }
    }
}

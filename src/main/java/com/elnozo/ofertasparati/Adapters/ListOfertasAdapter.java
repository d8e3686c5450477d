/*
 * Shows a list of offers as rows, each with the place name and city, the offer title, an optional
 * distance and a thumbnail loaded through Universal Image Loader. getView fills each row from a
 * list of string maps and attaches a click handler. With no connection the handler shows an error
 * dialog; otherwise it posts the row id to the backend through a CargaOferta task. That task runs
 * in a fixed order: onPreExecute shows a progress dialog, doInBackground fetches the data and
 * copies the first returned record into the task's own map, and onPostExecute dismisses the dialog
 * and then either shows an error toast or opens the detail screen with those fields as extras.
 */
package com.elnozo.ofertasparati.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnozo.ofertasparati.Listado;
import com.elnozo.ofertasparati.Main;
import com.elnozo.ofertasparati.Pantalla_detalle;
import com.elnozo.ofertasparati.R;
import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.CustomDialog;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list the caller owns, whose elements are row maps keyed by constants from Main
 * and Listado; every row must carry an id that parses as an int.
 */
public class ListOfertasAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<HashMap<String, String>> data;
    private HashMap<String, String> resultp;
    Context context;
    /**
     * When false, every row hides its distance text and no distance value is ever parsed.
     */
    boolean gps;
    ConnectionDetector cd;
    DisplayImageOptions options;
    ImageLoader imageLoader;

    public ListOfertasAdapter(Context c, ArrayList<HashMap<String, String>> d,
                              Boolean gps) {
        data = d;
        this.gps = gps;
        context = c;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cd = new ConnectionDetector(c);


        // One set of options is shared by all rows: RGB_565 uses half the memory per pixel of
        // ARGB_8888, images are cached both in memory and on disk, and the thumb drawable is shown
        // while an image loads, when it fails or when the URL is empty.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.thumb)
                .showImageOnFail(R.drawable.thumb)
                .showImageOnLoading(R.drawable.thumb)
                .build();

        // ImageLoader is a process-wide singleton that must be initialized before it can display
        // anything, so the adapter initializes it through Main if no screen has done so yet.
        if (!ImageLoader.getInstance().isInited()) {
            Main.initImageLoader(context);
        }
        imageLoader = ImageLoader.getInstance();
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * A null or non-numeric id throws NumberFormatException here rather than returning a default.
     */
    public long getItemId(int position) {
        return Integer.parseInt(data.get(position)
                .get("id"));
    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView nombre, oferta, distancia;
        ImageView imagen;
        LinearLayout item;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // attachToRoot is false because the ListView adds the row itself; child lookups happen
        // only for newly inflated rows.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.popup_item, parent,
                    false);
            holder = new ViewHolder();
            holder.nombre = (TextView) convertView.findViewById(R.id.name);
            holder.oferta = (TextView) convertView.findViewById(R.id.imOfer
            );
            holder.distancia = (TextView) convertView
                    .findViewById(R.id.distancia);
            holder.imagen = (ImageView) convertView
                    .findViewById(R.id.logo_sitio);
            holder.item = (LinearLayout) convertView.findViewById(R.id.item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // resultp is shared adapter state, so the click handler re-reads its row by position
        // instead of trusting it.
        resultp = data.get(position);

        String nombreCompleto = resultp.get(Main.NAME) + ", "
                + resultp.get(Main.CITY);
        holder.nombre.setText(nombreCompleto);
        holder.oferta.setText(resultp.get(Main.TITLE));

        // The distance is a string in meters, parsed only in gps mode, so a missing or non-numeric
        // value fails only when gps is true.
        if (gps == true) {
            double distancia;
            distancia = Double.parseDouble(resultp.get(Main.DISTANCIA));
            // Values above 999 are shown in kilometers with at most two decimals, so 1234.5
            // becomes 1.2345 and is shown as 1.23. Values of 999 and below stay in meters with no
            // decimals, so 640.7 is shown as 641.
            if (distancia > 999) {

                distancia = distancia / 1000;
                holder.distancia
                        .setText(String.format(context.getResources()
                                .getString(R.string.kilom), new DecimalFormat(
                                "####.##").format(distancia)));
            } else {
                // This branch parses the value again, read under the Listado.distancia key, and
                // fills it into the metros string resource.
                holder.distancia
                        .setText(String.format(context.getResources()
                                .getString(R.string.metros), new DecimalFormat(
                                "###").format(Double
                                .parseDouble(resultp.get(Listado.distancia)))));
            }

        } else {
            // GONE collapses the view so the row takes no space for it.
            holder.distancia.setVisibility(View.GONE);
        }
        String url = resultp.get(Main.PATH);
        // The image loads off the UI thread, and the view shows the thumb drawable from options
        // until it arrives.
        imageLoader.displayImage(url, holder.imagen, options);

        // A new listener is set on every bind, replacing the one left from the row's earlier
        // position, and it keeps the position captured here.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked when the row is tapped, not when it is bound, because
                // the network state can change after the list appears.
                boolean conec = cd.isConnectingToInternet();
                if (conec == false) {
                    AlertDialog.Builder dialog= new CustomDialog().createCustom(context);
                    dialog.setTitle(context.getString(R.string.msg_error_title));
                    dialog.setMessage(context
                            .getString(R.string.msg_no_internet));
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setCancelable(true);
                    // The only button just closes the dialog; nothing is retried.
                    dialog.setNegativeButton(
                            context.getString(R.string.accept),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();

                                }
                            });
                    dialog.show();
                } else {
                    resultp = data.get(position);
                    /**** RECIBIR DATOS DE LA ID SITIO ****/
                    Map<String, String> postValores = new HashMap<String, String>();
                    // The server expects the id wrapped in a one-element JSON array string, so id
                    // 42 is posted as [{"id":42}] under the key id.
                    postValores.put("id", "[{\"id\":" + resultp.get(Listado.ID)
                            + "}]");
                    // Each tap needs a new task because an AsyncTask instance can run only once;
                    // repeated taps each start their own request and dialog.
                    new CargaOferta().execute(postValores);
                }
            }
        });

        return convertView;
    }

    // Cargamos la Oferta
    private class CargaOferta extends
            AsyncTask<Map<String, String>, Void, String> {
        /**
         * Each task owns its own dialog and result map. The map is filled on the background thread
         * and read in onPostExecute, which AsyncTask runs only after doInBackground returns.
         */
        ProgressDialog mProgressDialog;
        JSONArray jsonarray;
        Object objeto;
        JSONObject jsonobject;

        HashMap<String, String> map = new HashMap<String, String>();

        /**
         * Runs on the UI thread before the background work. The back key can dismiss the dialog
         * but a touch outside cannot; dismissing it does not stop the request, and onPostExecute
         * still runs.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(context);
            // Set the title and message
            mProgressDialog.setTitle(R.string.app_name);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            // Show the dialog and prevent from touching outside
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @SafeVarargs
        protected final String doInBackground(Map<String, String>... params) {
            // Only the first argument is used, and execute is given exactly one map.
            Map<String, String> postValues = params[0];
            String resultado = "";
            try {

                String url_getOferta = "http://backend.example/app/Categoria/fav/";
                JSONfunctions jFunctions = new JSONfunctions(url_getOferta,postValues);
                // Only a JSONArray result counts as success; any other returned object gives
                // ERROR.
                objeto = jFunctions.getJSONfromURL();

                if (objeto instanceof JSONArray) {
                    jsonarray = (JSONArray) objeto;

                    String url1 = "http://backend.example/app/resources/img/files/", thumbs = "/thumbs/";

                    // Obtenemos el 1º registro devuelto
                    jsonobject = jsonarray.getJSONObject(0);

                    // If the array is empty, getJSONObject(0) above throws JSONException, and so
                    // does getString on any missing key; both end up as ERROR through the catch
                    // below.
                    String id_url = jsonobject.getString(Listado.ID);
                    map.put("id", id_url);
                    map.put("name",
                            jsonobject.getString(Listado.NAME));
                    map.put("type",
                            jsonobject.getString(Listado.TYPE));
                    map.put("tel", jsonobject.getString(Listado.TEL));
                    map.put("mail",
                            jsonobject.getString(Listado.MAIL));
                    map.put("web", jsonobject.getString(Listado.WEB));
                    map.put("fb", jsonobject.getString(Listado.FB));
                    map.put("twitter",
                            jsonobject.getString(Listado.TWITTER));
                    map.put("address",
                            jsonobject.getString(Listado.ADDRESS));
                    map.put("city",
                            jsonobject.getString(Listado.CITY));
                    map.put("coordx",
                            jsonobject.getString(Listado.COORDX));
                    map.put("coordy",
                            jsonobject.getString(Listado.COORDY));
                    map.put("text1",
                            jsonobject.getString(Listado.TEXT1));
                    map.put("text2",
                            jsonobject.getString(Listado.TEXT2));
                    map.put("ticket",
                            jsonobject.getString(Listado.TICKET));
                    map.put("img", jsonobject.getString(Listado.IMG));
                    // guardamos el dato del logo para montar la URL del thumb
                    String logo_url = jsonobject.getString(Listado.LOGO);
                    map.put("logo",
                            logo_url);

                    // The thumb URL is built from the image base, the record id, the thumbs folder
                    // and the logo file name, so id 7 with logo a.png gives the base followed by
                    // 7/thumbs/a.png.
                    String url_logo = url1 + id_url + thumbs + logo_url;
                    map.put("thumb", url_logo);
                    // These result strings are what onPostExecute acts on, and only the exact
                    // string ERROR counts as failure.
                    resultado = "OK";
                } else {
                    resultado = "ERROR";
                }

            } catch (JSONException e) {
                e.printStackTrace();
                resultado = "ERROR";
            }

            return resultado;
        }

        protected void onPostExecute(String resul) {
            mProgressDialog.dismiss();
            // Every other result, which here can only be OK, opens the detail screen.
            if (resul.equals("ERROR")) {
                Toast.makeText(context,
                        context.getString(R.string.msg_error_oferta),
                        Toast.LENGTH_LONG).show();
            } else {
                // The map was filled under literal keys, so these lookups find values only if the
                // matching Listado constants hold those same strings.
                Intent intent = new Intent(context, Pantalla_detalle.class);
                intent.putExtra("id", map.get(Listado.ID));
                intent.putExtra(
                        "name", map.get(Listado.NAME));
                intent.putExtra(
                        "tel", map.get(Listado.TEL));
                intent.putExtra(
                        "city", map.get(Listado.CITY));
                intent.putExtra(
                        "fb", map.get(Listado.FB));
                intent.putExtra(
                        "twitter", map.get(Listado.TWITTER));
                intent.putExtra(
                        "mail", map.get(Listado.MAIL));
                intent.putExtra(
                        "web", map.get(Listado.WEB));
                intent.putExtra(
                        "text1", map.get(Listado.TEXT1));
                intent.putExtra(
                        "text2", map.get(Listado.TEXT2));
                intent.putExtra(
                        "ticket", map.get(Listado.TICKET));
                intent.putExtra(
                        "address", map.get(Listado.ADDRESS));
                intent.putExtra(
                        "coordx", map.get(Listado.COORDX));
                intent.putExtra(
                        "coordy", map.get(Listado.COORDY));
                intent.putExtra("img", map.get(Listado.IMG));
                intent.putExtra("logo", map.get(Listado.LOGO));
                intent.putExtra(
                        "type", map.get(Listado.TYPE));
                // Starting an activity from this context requires it to be an Activity, or else
                // the intent would need FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(intent);
            }
        }
    }
}

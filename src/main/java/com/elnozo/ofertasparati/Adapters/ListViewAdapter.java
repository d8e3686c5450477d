/*
 * Fills place rows for the listing, search and favourites screens from a list of string maps. Each
 * row picks one of three layout variants from its cv and cod_cv values, and its background
 * selector comes from the screen function and the category. A row shows the name with the city,
 * the offer text, an optional code, an optional distance and a thumbnail. Tapping a row checks
 * connectivity and then either shows an error dialog or opens the detail screen directly with the
 * row's fields and whether the list is favourites. swapItems replaces the backing list and makes
 * the list redraw.
 */
package com.elnozo.ofertasparati.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnozo.ofertasparati.Listado;
import com.elnozo.ofertasparati.Main;
import com.elnozo.ofertasparati.Pantalla_detalle;
import com.elnozo.ofertasparati.R;
import com.elnozo.ofertasparati.Utils.ConnectionDetector;
import com.elnozo.ofertasparati.Utils.CustomDialog;
import com.elnozo.ofertasparati.Utils.MyTextBold;
import com.elnozo.ofertasparati.Utils.MyTextItalic;
import com.elnozo.ofertasparati.Utils.MyTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;
    HashMap<String, String> resultp;
    private ImageLoader imageLoader;
    boolean gps;
    DisplayImageOptions options;
    ConnectionDetector cd;
    /**
     * cat is a category code used as a key into arrayColores, and funcion picks the screen mode
     * that decides the row background.
     */
    String cat, funcion;
    /**
     * Set once in the constructor when funcion is Main.F_FAV, and passed to the detail screen as
     * the esFav extra.
     */
    boolean esFav = false;
    HashMap<String, Integer> arrayColores;

    public ListViewAdapter(Context c, ArrayList<HashMap<String, String>> d,
                           String myCat, String f, boolean gps) {
        context = c;
        data = d;
        cat = myCat;
        funcion = f;
        this.gps = gps;
        cd = new ConnectionDetector(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .cacheInMemory(true).showImageForEmptyUri(R.drawable.thumb)
                .showImageOnFail(R.drawable.thumb)
                .showImageOnLoading(R.drawable.thumb).build();

        if (!ImageLoader.getInstance().isInited()) {
            Main.initImageLoader(context);
        }
        imageLoader = ImageLoader.getInstance();
        // This must run before any getView, because row backgrounds look up arrayColores.
        llenarColores();

        // f must not be null, since calling equals on null throws.
        if (f.equals(Main.F_FAV)) {
            esFav = true;
        }
    }

    /**
     * Stores the given list itself without copying it, then notifyDataSetChanged makes the
     * ListView rebind the visible rows.
     */
    public void swapItems(ArrayList<HashMap<String, String>> items) {
        this.data = items;
        notifyDataSetChanged();
    }

    /**
     * The type is cv parsed as an int, replaced by 2 when cod_cv is positive, so cv 1 with cod_cv
     * 0 gives 1 and cv 1 with cod_cv 5 gives 2. Results must stay within 0 to 2 to match
     * getViewTypeCount, and both values must be numeric strings or valueOf throws.
     */
    public int getItemViewType(int position) {

        HashMap<String, String> prueba = data.get(position);
        int result = Integer.valueOf(prueba.get("cv"));
        if (Integer.valueOf(prueba.get("cod_cv")) > 0) {
            result = 2;
        }
        return result;
    }

    /**
     * Three variants: type 0 hides the cv image, type 2 shows the code text, and type 1 keeps the
     * layout defaults.
     */
    public int getViewTypeCount() {
        return 3;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * A null or non-numeric id throws NumberFormatException.
     */
    public long getItemId(int position) {
        return Integer.parseInt(data.get(position).get(
                "id"));
    }

    static class ViewHolder {
        TextView direccion, dist;
        ImageView cv;
        TextView code;
        TextView nombre;
        ImageView logo_sitio;
        LinearLayout item;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The type is read before inflating because per-type visibility is set only on a fresh
        // row; the ListView recycles a view only into a row of the same type, so reused rows keep
        // the right variant.
        int type = getItemViewType(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listado_item, parent, false);
            holder = new ViewHolder();
            // These casts require the layout's views to be the matching custom TextView
            // subclasses.
            holder.nombre = (MyTextBold) convertView.findViewById(R.id.name);
            holder.direccion = (MyTextItalic) convertView
                    .findViewById(R.id.imOfer);
            holder.dist = (MyTextItalic) convertView
                    .findViewById(R.id.distancia);
            holder.logo_sitio = (ImageView) convertView
                    .findViewById(R.id.logo_sitio);
            holder.item = (LinearLayout) convertView.findViewById(R.id.item);
            holder.code = (MyTextView) convertView.findViewById(R.id.code);
            holder.cv = (ImageView) convertView.findViewById(R.id.cv);

            if (type == 0) {
                holder.cv.setVisibility(View.GONE);
            } else if (type == 2) {
                holder.code.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        resultp = data.get(position);

        String completeName = resultp.get(Listado.NAME) + ", " + resultp.get(Listado.CITY);
        holder.nombre.setText(completeName);

        //direccion si esta vacio

        if (resultp.get(Listado.OFERTA).equals("null")) {
            // An offer equal to the text null hides the text; INVISIBLE rather than GONE keeps its
            // space so the row height does not change.
            holder.direccion.setVisibility(View.INVISIBLE);
        } else {
            // Visibility is set back here because a recycled row may have been hidden by an
            // earlier null offer.
            holder.direccion.setVisibility(View.VISIBLE);
            holder.direccion.setText(resultp.get(Listado.OFERTA));
        }

        // The code text is set on every row, but it is seen only where type 2 made it visible.
        holder.code.setText(resultp.get("cod_cv"));

        if (gps == true) {
            double distancia;
            distancia = Double.parseDouble(resultp.get(Listado.distancia));
            // Above 999 the distance is shown in kilometers with at most two decimals, so 2500
            // becomes 2.5. Otherwise it is shown in whole meters, so 87.4 becomes 87.
            if (distancia > 999) {

                distancia = distancia / 1000;
                holder.dist.setText(String.format(context.getResources().getString(R.string.kilom), new DecimalFormat("####.##").format(distancia)));
            } else {
                holder.dist.setText(String.format(context.getResources().getString(R.string.metros), new DecimalFormat("###").format(Double.parseDouble(resultp.get(Listado.distancia)))));
            }

        } else {
            holder.dist.setVisibility(View.GONE);
        }

        // The thumb drawable from options fills the image until the download finishes or fails.
        imageLoader.displayImage(resultp.get(Listado.THUMB),
                holder.logo_sitio, options);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                boolean conec = cd.isConnectingToInternet();
                if (conec == false) {
                    AlertDialog.Builder dialog = new CustomDialog().createCustom(ListViewAdapter.this.context);

                    dialog.setTitle(context.getString(R.string.msg_error_title));
                    dialog.setMessage(context
                            .getString(R.string.msg_no_internet));
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setCancelable(true);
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
                    // The row is read again by position when tapped, because resultp holds
                    // whichever row was bound last.
                    resultp = data.get(position);

                    Intent intent = new Intent(context, Pantalla_detalle.class);
                    intent.putExtra("id", resultp.get(Listado.ID));
                    intent.putExtra(
                            "name", resultp.get(Listado.NAME));
                    intent.putExtra(
                            "tel", resultp.get(Listado.TEL));
                    intent.putExtra(
                            "city", resultp.get(Listado.CITY));
                    intent.putExtra(
                            "fb", resultp.get(Listado.FB));
                    intent.putExtra(
                            "twitter", resultp.get(Listado.TWITTER));
                    intent.putExtra(
                            "mail", resultp.get(Listado.MAIL));
                    intent.putExtra(
                            "web", resultp.get(Listado.WEB));
                    intent.putExtra(
                            "text1", resultp.get(Listado.TEXT1));
                    intent.putExtra(
                            "text2", resultp.get(Listado.TEXT2));
                    intent.putExtra(
                            "ticket", resultp.get(Listado.TICKET));
                    intent.putExtra(
                            "address", resultp.get(Listado.ADDRESS));
                    intent.putExtra(
                            "coordx", resultp.get(Listado.COORDX));
                    intent.putExtra(
                            "coordy", resultp.get(Listado.COORDY));
                    intent.putExtra("img", resultp.get(Listado.IMG));
                    intent.putExtra(
                            "logo", resultp.get(Listado.LOGO));
                    intent.putExtra("type",resultp.get(Listado.TYPE));
                    // Tells the detail screen whether this list is favourites, which depends only
                    // on the adapter's function.
                    intent.putExtra("esFav", esFav);
                    context.startActivity(intent);
                }
            }
        });
/* Efecto para dejar presionada la fila*/
        if (funcion.equals(Main.F_FAV)) {
            // The background follows the screen: favourites use one selector, the listing uses the
            // category's selector, search uses it only when cat is not 0, and every other case
            // uses the default.
            convertView.setBackgroundResource(R.drawable.selector_fav);
        } else if (funcion.equals(Main.F_LISTADO)) {
            // cat must be a key filled by llenarColores; for any other code get returns null, and
            // unboxing that to an int throws NullPointerException.
            convertView.setBackgroundResource(arrayColores.get(cat));
        } else if (funcion.equals(Main.F_BUSCAR) && !cat.equals("0")) {
            convertView.setBackgroundResource(arrayColores.get(cat));
        } else {
            convertView.setBackgroundResource(R.drawable.selector_default);
        }
        return convertView;
    }


    /**
     * Maps the twelve category codes, 100 to 1200 in steps of 100, to their pressed-state selector
     * drawables.
     */
    private void llenarColores() {
        arrayColores = new HashMap<>();
        arrayColores.put("100", R.drawable.selector_100);
        arrayColores.put("200", R.drawable.selector_200);
        arrayColores.put("300", R.drawable.selector_300);
        arrayColores.put("400", R.drawable.selector_400);
        arrayColores.put("500", R.drawable.selector_500);
        arrayColores.put("600", R.drawable.selector_600);
        arrayColores.put("700", R.drawable.selector_700);
        arrayColores.put("800", R.drawable.selector_800);
        arrayColores.put("900", R.drawable.selector_900);
        arrayColores.put("1000", R.drawable.selector_1000);
        arrayColores.put("1100", R.drawable.selector_1100);
        arrayColores.put("1200", R.drawable.selector_1200);
    }
}

/*
 * Checks Main's options menu and the screens it leads to. Each item must start the expected
 * activity or intent. The rate item falls back from the market link to the web page, and then to
 * an error toast, depending on which of them some activity can resolve. The About, web and invoice
 * screens must show their content; the invoice screen is followed through picking an image and
 * handing it to a mail chooser.
 */
package com.elnozo.ofertasparati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The two addresses the rate item tries, market first; ver() builds the matching view intents
     * for the package manager.
     */
    private static final String MARKET = "market://details?id=com.elnozo.ofertasparati";
    private static final String PLAY = "https://play.google.com/store/apps/details?id=com.elnozo.ofertasparati&hl=es";

    @Test
    public void cadaOpcionDelMenuAbreSuPantallaOSuIntent() {
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity sMain = shadowOf(main);

        // Parallel arrays: each menu id must start the activity class at the same index.
        // getNextStartedActivity also consumes the intent, so each check sees only its own.
        int[] ids = {R.id.configuracion, R.id.acercaDe, R.id.comercios, R.id.ayuda, R.id.factura};
        Class<?>[] pantallas = {Configuracion.class, AcercaDe.class, Web.class, Ayuda.class, EnviarFactura.class};
        for (int i = 0; i < ids.length; i++) {
            sMain.clickMenuItem(ids[i]);
            assertEquals(pantallas[i].getName(), sMain.getNextStartedActivity().getComponent().getClassName());
        }

        sMain.clickMenuItem(R.id.compartir);
        Intent chooser = sMain.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.msg_share), share.getStringExtra(Intent.EXTRA_TEXT));

        sMain.clickMenuItem(R.id.registrar);
        Intent registro = sMain.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, registro.getAction());
        assertEquals("http://www.registro.example/registro.htm", registro.getDataString());

        // votar: el market si hay quien lo abra, si no la web, y si tampoco el aviso
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Only the market link resolves, so it is the one started.
        pm.addResolveInfoForIntent(ver(MARKET), app("market"));
        sMain.clickMenuItem(R.id.votar);
        assertEquals(MARKET, sMain.getNextStartedActivity().getDataString());
        // Removal matches by package name, so it must use the name given to app().
        pm.removeResolveInfosForIntent(ver(MARKET), "market");
        pm.addResolveInfoForIntent(ver(PLAY), app("navegador"));
        sMain.clickMenuItem(R.id.votar);
        assertEquals(PLAY, sMain.getNextStartedActivity().getDataString());
        pm.removeResolveInfosForIntent(ver(PLAY), "navegador");
        // Neither link resolves now: nothing starts and the error toast appears.
        sMain.clickMenuItem(R.id.votar);
        assertNull(sMain.getNextStartedActivity());
        assertEquals(main.getString(R.string.msg_error_play_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lasPantallasDelMenuMuestranSuContenido() {
        AcercaDe acerca = Robolectric.buildActivity(AcercaDe.class).setup().get();
        assertEquals("Versión 1.0", ((TextView) acerca.findViewById(R.id.version)).getText().toString());

        WebView web = Robolectric.buildActivity(Web.class).setup().get().findViewById(R.id.webview);
        // On creation the web screen loads the businesses page into its WebView.
        assertEquals("http://api.example/app/comercios/", shadowOf(web).getLastLoadedUrl());

        // la foto elegida pasa al correo
        EnviarFactura factura = Robolectric.buildActivity(EnviarFactura.class).setup().get();
        factura.findViewById(R.id.elegir).performClick();
        // The image picker is started for a result; its request intent is the one receiveResult
        // must answer.
        Intent pedir = shadowOf(factura).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pedir.getAction());
        assertEquals("image/*", pedir.getType());
        Uri foto = Uri.parse("content://media/external/images/media/7");
        // Delivering RESULT_OK with the picked Uri makes the screen start the mail chooser
        // straight away.
        shadowOf(factura).receiveResult(pedir, Activity.RESULT_OK, new Intent().setData(foto));
        Intent chooser = shadowOf(factura).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent correo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertEquals(foto, correo.getParcelableExtra(Intent.EXTRA_STREAM));
        // The invoice address goes in as a one-element array.
        assertArrayEquals(new String[]{"facturas@ofertasparati.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static Intent ver(String url) {
        // Same action and data as the rate intents, so resolve infos registered for this intent
        // match them.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static ResolveInfo app(String paquete) {
        // Only packageName is filled in; removeResolveInfosForIntent matches on it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = paquete;
        return info;
    }
}

package com.elnozo.ofertasparati;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The app's start (not a test: the default test run leaves it out; README: mvn -B -q test -Pstart).
 * Robolectric plays the device: connected, network location on with the permission and a last fix at
 * start.lat / start.lng; the stub backend answers every download through the proxy settings. It launches
 * the launcher activity Main, prints what the screen shows and, with native graphics, writes target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(true, Double.parseDouble(System.getProperty("start.lat", "40.4168")),
                Double.parseDouble(System.getProperty("start.lng", "-3.7038")));
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        try {
            TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        } catch (AssertionError noPopup) {
            System.out.println("(the offers popup did not open)");
        }

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        System.out.println("== " + toolbar.getTitle() + " ==");
        int[] ids = {R.id.boton1, R.id.boton2, R.id.boton3, R.id.boton4, R.id.boton5, R.id.boton6, R.id.boton7,
                R.id.boton8, R.id.boton9, R.id.boton10, R.id.boton11, R.id.boton12, R.id.favoritos, R.id.buscar,
                R.id.ofertas};
        for (int id : ids) {
            System.out.println("[" + words((View) main.findViewById(id).getParent()).trim() + "]");
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            ListView list = (ListView) popup.getContentView().findViewById(R.id.listofertas);
            System.out.println("-- " + main.getString(R.string.ofertas) + " --");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(words(list.getAdapter().getView(i, null, list)).trim());
            }
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/main.png");
        } else {
            System.out.println("No picture made: native graphics are not available on this machine.");
        }
    }

    /** The visible words of a view and its children, in order. */
    private static String words(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(words(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

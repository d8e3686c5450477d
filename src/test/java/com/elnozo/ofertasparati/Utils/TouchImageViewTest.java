/*
 * Drives a TouchImageView under Robolectric with synthetic touch events and reads back its image
 * matrix. A 500x250 bitmap in a 1000x1000 view fits at scale 2. A pinch that spreads the fingers
 * tenfold must be clamped at max zoom 4, which is matrix scale 8. Drags must stop at the image
 * edges, and a pinch back below 1x must return to the fitted, centred scale.
 */
package com.elnozo.ofertasparati.Utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    @Test
    public void elPellizcoQuedaEntre1xYElMaximoYElArrastreEnLosBordes() {
        TouchImageView img = new TouchImageView(RuntimeEnvironment.getApplication());
        img.setImageBitmap(Bitmap.createBitmap(500, 250, Bitmap.Config.ARGB_8888));
        img.setMaxZoom(4f);
        img.layout(0, 0, 1000, 1000); // 1x: la imagen ajustada a 1000x500, escala 2
        assertEquals(2f, valor(img, Matrix.MSCALE_X), 0.001f);

        pellizco(img, 200, 2000); // separa los dedos 10 veces
        assertEquals(8f, valor(img, Matrix.MSCALE_X), 0.001f);
        arrastre(img, 5000);
        // Dragging right past the left edge leaves the translation at 0.
        assertEquals(0f, valor(img, Matrix.MTRANS_X), 0.001f);
        arrastre(img, -9000);
        // At scale 8 the 500-wide bitmap is 4000 wide, so the furthest left it can go while its
        // right edge stays in view is 1000 - 4000.
        assertEquals(1000f - 4000f, valor(img, Matrix.MTRANS_X), 0.001f);

        pellizco(img, 2000, 200); // los junta: vuelve a 1x, centrada
        assertEquals(2f, valor(img, Matrix.MSCALE_X), 0.001f);
        // The fitted image is 500 high inside the 1000-high view, so it is centred at (1000 - 500)
        // / 2 = 250.
        assertEquals(250f, valor(img, Matrix.MTRANS_Y), 0.001f);
    }

    private static float valor(TouchImageView img, int i) {
        float[] v = new float[9];
        img.getImageMatrix().getValues(v);
        return v[i];
    }

    private static void pellizco(View v, float desde, float hasta) {
        // Puts pointer index 1 in the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int segundo = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        toque(v, MotionEvent.ACTION_DOWN, 500 - desde / 2);
        toque(v, MotionEvent.ACTION_POINTER_DOWN | segundo, 500 - desde / 2, 500 + desde / 2);
        for (int i = 1; i <= 10; i++) {
            // Ten MOVE steps spread the fingers linearly from desde to hasta apart, symmetric
            // about x = 500; for example, 200 to 2000 gives 380, 560, ..., 2000.
            float d = desde + (hasta - desde) * i / 10;
            toque(v, MotionEvent.ACTION_MOVE, 500 - d / 2, 500 + d / 2);
        }
        toque(v, MotionEvent.ACTION_POINTER_UP | segundo, 500 - hasta / 2, 500 + hasta / 2);
        toque(v, MotionEvent.ACTION_UP, 500 - hasta / 2);
    }

    private static void arrastre(View v, float dx) {
        toque(v, MotionEvent.ACTION_DOWN, 500);
        toque(v, MotionEvent.ACTION_MOVE, 500 + dx);
        toque(v, MotionEvent.ACTION_UP, 500 + dx);
    }

    /** Un evento con un dedo en cada x dada, todos a la altura y = 500. */
    private static void toque(View v, int accion, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}

package com.elnozo.ofertasparati.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    Matrix matrix = new Matrix();
    float maxZoom = 3f;
    float zoom = 1f;     // 1 = imagen ajustada a la vista
    float base = 1f;     // escala que ajusta la imagen a la vista
    float x, y;          // posición de la esquina superior izquierda de la imagen
    float ultimoX, ultimoY;
    ScaleGestureDetector escala;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        escala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // El zoom queda entre 1x y maxZoom, centrado en el punto entre los dedos.
                float nuevo = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                x = detector.getFocusX() + (x - detector.getFocusX()) * nuevo / zoom;
                y = detector.getFocusY() + (y - detector.getFocusY()) * nuevo / zoom;
                zoom = nuevo;
                aplicar();
                return true;
            }
        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        ajustar();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ajustar();
    }

    /** Vuelve a 1x: la imagen entera, centrada en la vista. */
    private void ajustar() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0)
            return;
        base = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        zoom = 1f;
        aplicar();
    }

    /** Centra la imagen en el eje en que cabe; en el otro no deja que se vea más allá de sus bordes. */
    private void aplicar() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        float s = base * zoom;
        x = limitar(x, d.getIntrinsicWidth() * s, getWidth());
        y = limitar(y, d.getIntrinsicHeight() * s, getHeight());
        matrix.setScale(s, s);
        matrix.postTranslate(x, y);
        setImageMatrix(matrix);
    }

    private static float limitar(float pos, float imagen, float vista) {
        if (imagen <= vista)
            return (vista - imagen) / 2;
        return Math.min(0, Math.max(vista - imagen, pos));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        escala.onTouchEvent(event);
        // Al levantar un dedo se sigue al que queda.
        int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float px = event.getX(i), py = event.getY(i);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !escala.isInProgress()) {
            x += px - ultimoX;
            y += py - ultimoY;
            aplicar();
        }
        ultimoX = px;
        ultimoY = py;
        return true;
    }
}

package com.peltario.appAstun.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView que muestra la imagen entera y permite ampliarla con dos dedos (hasta ZOOM_MAXIMO),
 * moverla una vez ampliada y alternar con doble toque entre ZOOM_DOBLE_TOQUE y la vista entera.
 * Cada imagen nueva vuelve a la vista entera.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float ZOOM_MAXIMO = 5f;
    private static final float ZOOM_DOBLE_TOQUE = 2.5f;

    private final Matrix matriz = new Matrix();
    private final RectF rectImagen = new RectF();

    /**
     * Ampliación sobre la vista entera (1 = imagen entera).
     */
    private float zoom = 1f;

    private ScaleGestureDetector detectorEscala;
    private GestureDetector detectorGestos;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);

        detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float nuevoZoom = Math.max(1f, Math.min(ZOOM_MAXIMO, zoom * detector.getScaleFactor()));
                escalar(nuevoZoom / zoom, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        detectorGestos = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= 1f) {
                    return false;
                }
                matriz.postTranslate(-distanceX, -distanceY);
                aplicarMatriz();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    ajustar();
                } else {
                    escalar(ZOOM_DOBLE_TOQUE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before the fields of this class exist.
        if (matriz != null) {
            ajustar();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ajustar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detectorEscala.onTouchEvent(event);
        detectorGestos.onTouchEvent(event);
        return true;
    }

    /**
     * While zoomed in, the image scrolls until its edge, so a parent pager only takes the swipe
     * at the edges.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1f || !calcularRectImagen()) {
            return false;
        }
        if (direction > 0) {
            return rectImagen.right > getWidth() + 1;
        }
        return rectImagen.left < -1;
    }

    /**
     * Shows the whole image centred in the view.
     */
    private void ajustar() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float escala = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matriz.setScale(escala, escala);
        matriz.postTranslate((getWidth() - drawable.getIntrinsicWidth() * escala) / 2, (getHeight() - drawable.getIntrinsicHeight() * escala) / 2);
        setImageMatrix(matriz);
    }

    private void escalar(float factor, float x, float y) {
        zoom *= factor;
        matriz.postScale(factor, factor, x, y);
        aplicarMatriz();
    }

    /**
     * Keeps the image inside the view: centred on an axis where it is smaller than the view, and
     * with no empty border on an axis where it is larger.
     */
    private void aplicarMatriz() {
        if (!calcularRectImagen()) {
            return;
        }
        matriz.postTranslate(desplazamiento(rectImagen.left, rectImagen.right, getWidth()),
                desplazamiento(rectImagen.top, rectImagen.bottom, getHeight()));
        setImageMatrix(matriz);
    }

    private static float desplazamiento(float inicio, float fin, int tamanoVista) {
        if (fin - inicio <= tamanoVista) {
            return (tamanoVista - (fin - inicio)) / 2 - inicio;
        }
        if (inicio > 0) {
            return -inicio;
        }
        if (fin < tamanoVista) {
            return tamanoVista - fin;
        }
        return 0;
    }

    private boolean calcularRectImagen() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        rectImagen.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matriz.mapRect(rectImagen);
        return true;
    }
}

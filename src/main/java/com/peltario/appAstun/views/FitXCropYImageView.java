package com.peltario.appAstun.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView que ajusta la imagen para encajar en el ancho de la imagen y en caso de que la imagen
 * sea mas alta que el contenedor recorta la imagen para que entre, recortando en las partes superior
 * e inferior a partes iguales.
 */
public class FitXCropYImageView extends AppCompatImageView {

    /**
     * Set once the image matrix has first been computed, so only that first measure requests
     * another layout; every measure recomputes the matrix for the current drawable and size.
     */
    boolean done = false;
    private final RectF drawableRect = new RectF(0f,0f,0f, 0f);
    private final RectF viewRect = new RectF(0f,0f,0f, 0f);
    private final Matrix matrix = new Matrix();


    public FitXCropYImageView(Context context) {
        super(context);
        // The matrix set in onMeasure only takes effect while the scale type is MATRIX, so each
        // constructor sets it.
        setScaleType(ScaleType.MATRIX);
    }
    public FitXCropYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }
    public FitXCropYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable drawable = getDrawable();
        if (drawable  == null){
            return;
        }

        int viewHeight = getMeasuredHeight();
        int viewWidth = getMeasuredWidth();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        drawableRect.set(0f, 0f, drawableWidth, drawableHeight);
        // Example: a view of 1080x600 and a drawable of 540x800 give a scale of 2, a scaled height
        // of 1600 and viewRect from -500 to 1100, so 500 px are cut at the top and 500 at the
        // bottom.
        final float scaleRatio = (float) viewWidth / drawableWidth;
        final float scaledTextureHeight = drawableHeight * scaleRatio;
        // viewHeight / 2 is integer division, so an odd height loses half a pixel.
        float mitad = viewHeight / 2;
        float mitadAltura = scaledTextureHeight / 2;
        viewRect.set(0, mitad - mitadAltura, viewWidth, mitad + mitadAltura);
        // viewRect keeps the drawable's aspect ratio, so CENTER maps it exactly, with no extra
        // letterboxing.
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);

        if (done){
            return;
        }

        done = true;
        // Triggers one more measure pass; the flag above keeps that pass and later ones from
        // requesting yet another.
        requestLayout();
    }
}

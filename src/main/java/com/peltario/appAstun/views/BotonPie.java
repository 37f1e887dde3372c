package com.peltario.appAstun.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peltario.appAstun.R;

/**
 * Footer button: the label comes from android:text in the layout, and a badge shows the count of
 * new items. An inactive button is drawn faded.
 */
public class BotonPie extends FrameLayout {

    private boolean activo = true;

    private TextView txtNuevos;

    public BotonPie(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_boton_pie, this);
        txtNuevos = findViewById(R.id.txt_boton_pie_nuevos);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        try {
            ((TextView) findViewById(R.id.txt_boton_pie)).setText(a.getText(0));
        } finally {
            a.recycle();
        }
    }

    /**
     * A null flag counts as inactive.
     */
    public void setActive(Boolean activo) {
        this.activo = activo != null && activo;
        setAlpha(this.activo ? 1f : 0.4f);
    }

    public boolean getActive() {
        return activo;
    }

    /**
     * Null hides the badge; any other text is shown in it.
     */
    public void setNuevos(String nuevos) {
        txtNuevos.setText(nuevos);
        txtNuevos.setVisibility(nuevos == null ? View.GONE : View.VISIBLE);
    }
}

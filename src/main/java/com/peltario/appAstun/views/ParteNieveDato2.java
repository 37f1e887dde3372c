/*
 * Builds a ConstraintLayout row from XML attributes: two strings go into TextViews, and an
 * optional resource id sets an ImageView's picture. setDatos replaces only the two texts after
 * construction.
 */
package com.peltario.appAstun.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.peltario.appAstun.R;

public class ParteNieveDato2 extends ConstraintLayout {

    private Context context;
    private String texto1;
    private String texto2;
    private Integer color;

    public ParteNieveDato2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        //los datos del custom view vienen en el attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParteNieveDato2, 0, 0);
        // Index 0 is the resource attribute and indices 1 and 2 are the strings, following the
        // styleable's entry order.
        try {
            texto1 = a.getString(1);
            texto2 = a.getString(2);
            // getResourceId returns the default 0 when the attribute is absent or is not a
            // resource reference.
            color = a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }

        init();
    }

    private void init() {

        inflate(getContext(), R.layout.view_parte_nieve_datos2, this);

        TextView txt_d1 = findViewById(R.id.txt_d1);
        TextView txt_d2 = findViewById(R.id.txt_d2);
        ImageView img_color = findViewById(R.id.img_color);

        txt_d1.setText(texto1);
        txt_d2.setText(texto2);

        // Because a missing attribute yields 0, this check leaves the layout's own image in place
        // instead of setting resource 0.
        if (color > 0) {
            img_color.setImageResource(color);
        }
    }

    public void setDatos(String textoFromDb1, String textoFromDb2) {
        texto1 = textoFromDb1;
        texto2 = textoFromDb2;

        TextView txt_d1 = findViewById(R.id.txt_d1);
        TextView txt_d2 = findViewById(R.id.txt_d2);

        txt_d1.setText(texto1);
        txt_d2.setText(texto2);
    }

}

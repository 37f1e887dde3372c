/*
 * Reads four strings from the view's XML attributes, inflates a fixed layout into itself and
 * copies those strings into four TextViews. setDatos later overwrites just the first two texts.
 * The constructor runs init first, which is why setDatos can find its views.
 */
package com.peltario.appAstun.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.peltario.appAstun.R;

public class ParteNieveDato1 extends ConstraintLayout {

    private Context context;
    private String texto1;
    private String texto2;
    private String separador;
    private String nota;

    public ParteNieveDato1(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        //los datos del custom view vienen en el attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParteNieveDato1, 0, 0);
        // Indices follow the order of entries in the ParteNieveDato1 styleable. getString gives
        // null for an attribute left out of the XML.
        try {
            texto1 = a.getString(2);
            texto2 = a.getString(3);
            separador = a.getString(1);
            nota = a.getString(0);
        } finally {
            // Recycling in finally returns the TypedArray even if one of the reads throws.
            a.recycle();
        }

        init();
    }

    private void init() {

        inflate(getContext(), R.layout.view_parte_nieve_datos1, this);

        TextView txt_d1 = findViewById(R.id.txt_d1);
        TextView txt_d2 = findViewById(R.id.txt_d2);
        TextView txt_separador = findViewById(R.id.txt_separador);
        TextView txt_nota = findViewById(R.id.txt_nota);

        txt_d1.setText(texto1);
        txt_d2.setText(texto2);
        txt_separador.setText(separador);
        txt_nota.setText(nota);

    }

    public void setDatos(String texto1FromDatabase, String texto2FromDatabase) {
        texto1 = texto1FromDatabase;
        texto2 = texto2FromDatabase;

        // The views are looked up again on each call. They exist because the constructor already
        // inflated the layout into this view.
        TextView txt_d1 = findViewById(R.id.txt_d1);
        TextView txt_d2 = findViewById(R.id.txt_d2);

        txt_d1.setText(texto1);
        txt_d2.setText(texto2);
    }


}

/*
 * Follows the same flow as the color row but with its own layout. Attribute strings fill two
 * TextViews, an optional resource id sets the icon, and setDatos later swaps the two texts.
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

public class ParteNieveDato3 extends ConstraintLayout {

    private Context context;
    private String texto1;
    private String texto2;
    private Integer icono;

    public ParteNieveDato3(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        //los datos del custom view vienen en el attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParteNieveDato3, 0, 0);
        try {
            texto1 = a.getString(1);
            texto2 = a.getString(2);
            // Defaults to 0 when the attribute is absent, which init treats as no icon.
            icono = a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }

        init();
    }

    private void init() {

        inflate(getContext(), R.layout.view_parte_nieve_datos3, this);

        TextView txt_d1 = findViewById(R.id.txt_d1);
        TextView txt_d2 = findViewById(R.id.txt_d2);
        // In this layout the icon also lives in the view with id img_color.
        ImageView img_icono = findViewById(R.id.img_color);

        txt_d1.setText(texto1);
        txt_d2.setText(texto2);

        // Only a positive id is applied, so without the attribute the inflated layout's default
        // image stays.
        if (icono > 0) {
            img_icono.setImageResource(icono);
        }
    }

    public void setDatos(String textoFromDb1, String textoFromDb2) {
        texto1 = textoFromDb1;
        texto2 = textoFromDb2;

        // This lookup works only after init has inflated the layout, which the constructor
        // guarantees.
        TextView txt_d1 = findViewById(R.id.txt_d1);
        TextView txt_d2 = findViewById(R.id.txt_d2);

        txt_d1.setText(texto1);
        txt_d2.setText(texto2);
    }
}

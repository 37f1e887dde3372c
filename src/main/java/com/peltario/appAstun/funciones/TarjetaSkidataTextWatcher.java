package com.peltario.appAstun.funciones;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reformats the typed card number with TarjetaSkidata.tarjetaFormateada.
 */
public class TarjetaSkidataTextWatcher implements TextWatcher
{
    private boolean controlar = true;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        if(controlar)
        {
            String tarjeta = TarjetaSkidata.tarjetaFormateada(editable.toString());
            if(!tarjeta.equals(editable.toString()))
            {
                // clear() and append() fire afterTextChanged again; the flag stops that nested call.
                controlar = false;
                editable.clear();
                editable.append(tarjeta);
                controlar = true;
            }
        }
    }
}

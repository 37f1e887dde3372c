/*
 * Reformats a date field as the user types. After each edit it keeps only digits and slashes that
 * sit at index 2 or 5, then inserts slashes at those indexes, and writes the result back into the
 * Editable. Total length is not limited.
 */
package com.peltario.appAstun.funciones;

import android.text.Editable;
import android.text.TextWatcher;

public class FechaTextWatcher implements TextWatcher
{
    /**
     * clear() and append() fire afterTextChanged again. While this is false those nested calls do
     * nothing, which stops endless rewriting.
     */
    private boolean controlar = true;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        if(controlar
        && !Funciones.stringNullOrEmpty(editable.toString()))
        {
            controlar = false;
            String fecha = FechaTextWatcher.fechaFormateada(editable.toString());
            editable.clear();
            editable.append(fecha);

            controlar = true;
        }
    }

    /**
     * Example: "1203" keeps its digits, gets '/' at index 2 and becomes "12/03". A slash typed at
     * index 1 is dropped, so "1/2" becomes "12".
     */
    private static String fechaFormateada(String fechaSinFormato)
    {
        if(fechaSinFormato == null)
            return null;

        String resultado = "";
        int longitud = fechaSinFormato.length();
        for(int i = 0; i < longitud; i++)
        {
            char c = fechaSinFormato.charAt(i);
            if(Character.isDigit(c))
                resultado += c;
            else if(c == '/'
                    && (i == 2 || i == 5))
                resultado += c;
        }

        // The slash is added only once a character would follow it, so "12" stays without a
        // trailing slash.
        if(resultado.length() > 2
        && resultado.charAt(2) != '/')
        {
            resultado = FechaTextWatcher.insertAt(resultado, 2, '/');
        }

        if(resultado.length() > 5
                && resultado.charAt(5) != '/')
        {
            resultado = FechaTextWatcher.insertAt(resultado, 5, '/');
        }

        return resultado;
    }
    /**
     * Returns the input unchanged when insertAt is not below its length. That means nothing is
     * ever appended at the end of the string.
     */
    private static String insertAt(String original, int insertAt, char insertBefore)
    {
        if(original == null
        || original.length() - 1 < insertAt)
            return original;
        String izquierda = original.substring(0, insertAt);
        String derecha = original.length() > insertAt ? original.substring(insertAt, original.length()) : "";
        return izquierda + insertBefore + derecha;
    }
}

/*
 * Formats and checks RUT strings made of digits followed by a check character, which is a digit or
 * 'k'. Cleaning keeps only digits and k. Formatting groups the body in threes with dots and adds
 * "-" before the check character. Validation requires the exact formatted form and a check
 * character equal to the mod-11 result of getDigitoControl.
 */
package com.peltario.appAstun.funciones;

public class Rut
{
    public static String formatear(String sinPuntosGuiones)
    {
        return formatear(sinPuntosGuiones, true);
    }
    /**
     * Example: "123456785" splits off '5' and groups "12345678" from the right, giving
     * "12.345.678-5". Cleaned input shorter than 3 characters is returned unformatted.
     */
    public static String formatear(String sinPuntosGuiones, boolean incluirDigitoVerificador)
    {
        String resultado = "";
        String limpio = limpiarDigitosNoValidos(sinPuntosGuiones);
        if(limpio.length() < 3)
            return limpio;

        char digVer = ' ';
        if(incluirDigitoVerificador)
        {
            digVer = limpio.charAt(limpio.length() - 1);
            limpio = limpio.substring(0, limpio.length() - 1);
        }

        while(limpio.length() > 3)
        {
            resultado = "." + limpio.substring(limpio.length() - 3) + resultado;
            limpio = limpio.substring(0, limpio.length() - 3);
        }

        resultado = limpio + resultado;

        if(resultado.length() > 0
        && incluirDigitoVerificador)
            resultado += "-" + digVer;
        else if(incluirDigitoVerificador)
            resultado += digVer;

        return resultado;
    }

    public static String limpiarDigitosNoValidos(String rut)
    {
        if(rut == null)
            return null;

        String resultado = "";
        int longitud = rut.length();
        for(int i = 0; i < longitud; i++)
        {
            char caracter = rut.charAt(i);
            if(digitoValido(caracter))
                resultado += caracter;
        }

        return resultado;
    }
    /**
     * 'k' and 'K' are both accepted, in any position.
     */
    public static Boolean digitoValido(char caracter)
    {
        return Character.isDigit(caracter) || Character.toLowerCase(caracter) == 'k';
    }
    //Retorna el dígito verificador de un rut sin formato, ej: "12345678", el rut no debe incluir guion ni dígito verificador
    public static char getDigitoControl(String rut)
    {
        // From the rightmost digit, weights cycle 2 to 7. For "12345678" the sum is 138, and 138 %
        // 11 = 6, so the result is 11 - 6 = 5. A remainder of 1 gives 'k', 0 gives '0', and any
        // non-digit gives ' '.
        int resultado = 0;
        int acum = 2;
        for(int i = rut.length() - 1; i >= 0; i--)
        {
            if(!Character.isDigit(rut.charAt(i)))
                return ' ';
            resultado += Integer.parseInt(String.valueOf(rut.charAt(i))) * acum;
            if(acum == 7)
                acum = 2;
            else
                acum++;
        }
        resultado = resultado % 11;
        if(resultado == 1)
            return 'k';
        else if(resultado == 0)
            return '0';
        else
        {
            resultado = 11 - resultado;
            return String.valueOf(resultado).charAt(0);
        }
    }

    /**
     * The comparison ignores case but requires the exact formatted form, so an unformatted
     * "123456785" fails even though "12.345.678-5" passes.
     */
    public static Boolean validar(String rut)
    {
        String rutBase = quitarFormato(rut);
        int longitud = rutBase.length();
        if(longitud < 2)
            return false;

        for(int i = 0; i < longitud; i++)
            if(!digitoValido(rutBase.charAt(i)))
                return false;

        //Comprobando formato
        String formateado = formatear(rutBase);
        if(!formateado.toUpperCase().equals(rut.toUpperCase()))
            return false;
        return digitoCorrecto(rutBase);
    }

    public static Boolean digitoCorrecto(String rut)
    {
        if(rut == null)
            return false;
        int longitud = rut.length();
        if(longitud < 2)
            return false;

        //Se obtiene el digito verificador
        String rutBase;
        if(longitud > 2)
            rutBase = rut.substring(0, longitud - 1);
        else
            rutBase = String.valueOf(rut.charAt(0));
        // The check character is lower-cased before comparing, so 'K' matches a computed 'k'.
        char verificador = rut.charAt(longitud - 1);
        if(!digitoValido(verificador))
            return false;

        //Se comprueba si el digito verificador es correcto
        if(getDigitoControl(rutBase) != Character.toLowerCase(verificador))
            return false;

        return true;
    }

    public static String quitarFormato(String rut)
    {
        String sinPuntos = rut.replace(".", "");
        return sinPuntos.replace("-", "");
    }
}

/*
 * Handles card numbers as plain strings. They can be reduced to digits, laid out with separators,
 * or checked for exactly 23 digits. It also turns bytes into uppercase hex and reverses the byte
 * order of a hex string.
 */
package com.peltario.appAstun.funciones;

public class TarjetaSkidata {

    public static String tarjetaPlana(String tarjeta)
    {
        if(tarjeta == null)
            return null;

        String resultado = "";
        int longitud = tarjeta.length();
        for(int i = 0; i < longitud; i++)
        {
            char c = tarjeta.charAt(i);
            if(Character.isDigit(c))
                resultado += c;
        }

        return resultado;
    }

    /**
     * Separators are inserted one after another, each index counting the separators already added.
     * 23 digits "12345678901234567890123" become "12-3456 7890 1234 5678 9012-3". Shorter input
     * gets only the separators that have a character after them.
     */
    public static String tarjetaFormateada(String tarjeta)
    {
        String resultado = tarjetaPlana(tarjeta);
        if(resultado == null)
            return null;
        resultado = insertAt(resultado, 2, '-');
        resultado = insertAt(resultado, 7, ' ');
        resultado = insertAt(resultado, 12, ' ');
        resultado = insertAt(resultado, 17, ' ');
        resultado = insertAt(resultado, 22, ' ');
        resultado = insertAt(resultado, 27, '-');

        return resultado;
    }
    private static String insertAt(String original, int insertAt, char insertBefore)
    {
        if(original == null
        || original.length() - 1 < insertAt)
            return original;
        String izquierda = original.substring(0, insertAt);
        String derecha = original.length() > insertAt ? original.substring(insertAt, original.length()) : "";
        return izquierda + insertBefore + derecha;
    }

    /**
     * Only digits are counted, so separators or spaces in the input do not matter.
     */
    public static boolean valida(String tarjeta)
    {
        if(tarjeta == null)
            return false;
        return tarjetaPlana(tarjeta).length() == 23;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * The & 0xFF keeps bytes from 0x80 upward from indexing the table with a negative value. The
     * high nibble is written first, so 0xAF gives "AF".
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    //Esta función recibe bytes en hexadecimal, recorre desde el final y lo convierte.
    //Ej: 3155415030353811 lo convierte a 1138353050415531
    //Ej: 31 31 55 41 50 30 35 38 lo convierte a 38 35 30 50 41 55 31 31
    //@param hex: Bytes hexadecimal sin espacios ni carácteres extraños.
    //@return un string con el resultado de la función,
    // si se pasó un hexadecimal con una longitud inválida retorna null.
    public static String trasponer(String hex)
    {
        if(hex == null)
            return null;

        int longitud = hex.length();
        // Each byte takes two hex characters, so an empty or odd-length string cannot be split
        // into bytes and gives null.
        if(longitud == 0 || longitud % 2 != 0)
        {
            return null;
        }

        String resultado = "";

        int limite = longitud/2;
        for(int i = 0; i < limite; i++)
        {
            // Pairs are taken from the end: i = 0 reads index longitud - 2, i = 1 reads longitud -
            // 4, so "A1B2C3" becomes "C3B2A1".
            int indice = longitud - ((i+1) * 2);
            resultado += hex.substring(indice, indice+2);
        }

        return resultado;
    }

}

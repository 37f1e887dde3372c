/*
 * Carries the count of unread benefits; it is an int, so an unset count reads 0.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaBeneficiosSinLeer extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public int sinLeer;
    }

}

/*
 * Wraps a single Contacto alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaContacto extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public Contacto contacto;
    }

}

/*
 * Returns the authenticated Contacto in a Resultado of its own type.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaContactoAutentifica extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public Contacto contacto;
    }

}

/*
 * Returns the contactoId assigned to a newly created contact.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaNuevoContacto extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public Integer contactoId;
    }

}

/*
 * Returns the ventaId assigned to a newly created sale.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaNuevaVenta extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public Integer ventaId;
    }

}

/*
 * Wraps the final Pago record of a completed payment.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaPagoFinal extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public Pago pago;
    }

}

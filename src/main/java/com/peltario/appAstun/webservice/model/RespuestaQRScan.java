/*
 * Response model for a QR scan; primitive valido and puntos read false and 0 when absent.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaQRScan extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public boolean valido;
        public String texto;
        public String checkPoint;
        public int puntos;
    }

}

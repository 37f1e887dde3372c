/*
 * Returns the stored telephone and matricula for parking.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaDatosParking extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public String telefono;
        public String matricula;

    }

}

/*
 * Wraps the list of CuantoMeQueda usage entries alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaCuantoMeQueda extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<CuantoMeQueda> cuantoMeQueda;
    }

}

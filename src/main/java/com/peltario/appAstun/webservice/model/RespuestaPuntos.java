/*
 * Response model for points: fecha stays text, and primitive puntosTotales reads 0 when absent.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaPuntos extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public String fecha;
        public int puntosTotales;
        public List<Listado> listado;
    }

}

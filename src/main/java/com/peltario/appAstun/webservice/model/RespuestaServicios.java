/*
 * Response model whose resultado holds the servicios list of Servicio pages.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaServicios extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Servicio> servicios;
    }

}

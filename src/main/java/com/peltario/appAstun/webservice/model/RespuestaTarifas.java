/*
 * Response model whose resultado holds the tarifas list of Tarifa pages.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaTarifas extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Tarifa> tarifas;
    }

}

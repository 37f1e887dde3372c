/*
 * Response model whose resultado holds the restaurantes list of Restaurante entries.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaRestaurantes extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Restaurante> restaurantes;
    }

}

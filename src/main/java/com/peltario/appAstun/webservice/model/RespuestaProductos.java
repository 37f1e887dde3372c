/*
 * Response model whose resultado holds the productos list of Producto items.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaProductos extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Producto> productos;
    }

}

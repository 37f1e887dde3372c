/*
 * Response model whose resultado holds the productos list, typed as ProductoForfait items.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaProductosForfait extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<ProductoForfait> productos;
    }

}

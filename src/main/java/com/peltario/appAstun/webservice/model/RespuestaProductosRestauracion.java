/*
 * Response model whose resultado holds the products grouped in a categoriasProductos list of
 * CategoriasProductos.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaProductosRestauracion extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<CategoriasProductos> categoriasProductos;
    }

}

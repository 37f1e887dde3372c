/*
 * Wraps a list of Producto entries alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaListadaProductos extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Producto> productos;
    }

}

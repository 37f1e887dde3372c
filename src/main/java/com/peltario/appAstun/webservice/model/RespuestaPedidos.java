/*
 * Response whose resultado carries a list of Pedidos along with the totalRows and totalPages
 * counts, added to what RespuestaGenerica declares.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaPedidos extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public int totalRows;
        public int totalPages;
        public List<Pedidos> pedidos;
    }

}

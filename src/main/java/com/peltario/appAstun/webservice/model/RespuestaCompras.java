/*
 * Wraps one page of purchases; its paging counters are ints, whereas RespuestaAgenda holds them as
 * Integer.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaCompras extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public int pageSize;
        public int page;
        public int totalRows;
        public int totalPages;
        public List<Compras> compras;
    }

}

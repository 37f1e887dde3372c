/*
 * Wraps one page of agenda events with the page number, page size and the total counts of pages
 * and rows.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaAgenda extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public Integer page;
        public Integer pageSize;
        public Integer totalPages;
        public Integer totalRows;
        public List<Agenda> eventos;
    }

}

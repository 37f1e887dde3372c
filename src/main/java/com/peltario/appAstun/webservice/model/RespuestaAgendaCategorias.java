/*
 * Wraps the list of agenda categories alongside the error fields inherited from RespuestaGenerica.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaAgendaCategorias extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<AgendaCategoria> categorias;
    }

}

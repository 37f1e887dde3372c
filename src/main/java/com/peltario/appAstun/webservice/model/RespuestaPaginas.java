/*
 * Wraps the list of Pagina entries alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaPaginas extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Pagina> paginas;
    }

}

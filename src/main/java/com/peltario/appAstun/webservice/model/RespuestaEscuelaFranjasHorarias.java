/*
 * Wraps the list of FranjasHorarias entries alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaEscuelaFranjasHorarias extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<FranjasHorarias> franjasHorarias;
    }

}

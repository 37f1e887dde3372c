/*
 * Wraps the list of Experience entries alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaExperiences extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Experience> experiences;
    }

}

/*
 * Wraps the list of benefits alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaBeneficios extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Beneficio> beneficios;
    }

}

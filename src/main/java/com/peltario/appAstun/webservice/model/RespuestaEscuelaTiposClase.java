/*
 * Wraps class types as id and name pairs in a Tipos type of its own, which cannot be used in place
 * of the durations one.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaEscuelaTiposClase extends RespuestaGenerica {

    public Resultado resultado;

    public class Tipos {
        public int id;
        public String nombre;

    }

    public class Resultado {
        public List<Tipos> tipos;
    }

}

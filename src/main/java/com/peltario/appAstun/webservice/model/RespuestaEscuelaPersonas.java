/*
 * Wraps the persons options as id and name entries; Resultado and Personas are serializable, as is
 * the RespuestaGenerica base that encloses them.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.List;

public class RespuestaEscuelaPersonas extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado implements Serializable {
        public List<Personas> personas;

        public class Personas implements Serializable {
            public Integer id;
            public String nombre;
        }
    }

}

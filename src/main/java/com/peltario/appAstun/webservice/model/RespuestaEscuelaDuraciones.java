/*
 * Wraps the available durations as id and name pairs; its Tipos is a separate type from
 * RespuestaEscuelaTiposClase.Tipos.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaEscuelaDuraciones extends RespuestaGenerica {

    public Resultado resultado;

    public class Tipos {
        public int id;
        public String nombre;

    }

    public class Resultado {
        public List<Tipos> duraciones;
    }

}

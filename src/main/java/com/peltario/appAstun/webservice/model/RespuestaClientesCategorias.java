/*
 * Wraps the customer categories, each with an id, name and description, in the common response
 * shape.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.List;

public class RespuestaClientesCategorias extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<ClienteCategoria> categorias;

        public class ClienteCategoria implements Serializable {
            public Integer id;
            public String nombre;
            public String descripcion;
        }
    }
}

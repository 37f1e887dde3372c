/*
 * Wraps a contact's saved cards, each holding a number string and an alias.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.List;

public class RespuestaContactoTarjetas extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Tarjeta> tarjetas;

        public class Tarjeta implements Serializable {
            public String numero;
            public String alias;
        }
    }

}

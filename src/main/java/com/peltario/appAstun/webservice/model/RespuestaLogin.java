/*
 * Returns the logged-in user's id, the tpvId and a ticket string.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;

public class RespuestaLogin extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado implements Serializable {
        public Integer usuarioId;
        public Integer tpvId;
        public String ticket;

    }

}

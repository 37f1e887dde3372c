/*
 * Wraps the payment methods, plus a flag for whether one-click is registered.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaFormasPago extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {

        public List<FormasPago> formasPago;
        public Boolean registroOneClick;

    }

}

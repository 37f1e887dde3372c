/*
 * Wraps the list of Notificacion entries alongside the inherited error fields.
 */
package com.peltario.appAstun.webservice.model;

import java.util.List;

public class RespuestaNotificaciones extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Notificacion> notificaciones;
    }

}

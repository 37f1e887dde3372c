/*
 * Base of the Respuesta classes, holding the error code and its message.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;

public class RespuestaGenerica implements Serializable {

    public String error;
    public String mensajeError;

}

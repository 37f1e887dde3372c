/*
 * Declares no fields of its own; everything it carries comes from RespuestaGenerica.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaRecuperarPass extends RespuestaGenerica {

    // Respuesta vacía

}

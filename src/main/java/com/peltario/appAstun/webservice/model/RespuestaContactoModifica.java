/*
 * Has no fields of its own; only error and mensajeError carry data.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaContactoModifica extends RespuestaGenerica {

    // Respuesta vacía

}

package com.peltario.appAstun.webservice.model;

/**
 * Only the inherited error and mensajeError fields are read.
 */
public class RespuestaTarjetasOneClick extends RespuestaGenerica {

}

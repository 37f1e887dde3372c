/*
 * Carries only the inherited error and mensajeError fields, adding nothing of its own.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaCheckTicket extends RespuestaGenerica {

}

/*
 * Carries only the inherited error fields after a card is added.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaNuevoContactoTarjeta extends RespuestaGenerica {

}

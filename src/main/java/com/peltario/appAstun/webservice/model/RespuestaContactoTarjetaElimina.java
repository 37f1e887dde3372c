/*
 * Carries only the inherited error fields for a card removal.
 */
package com.peltario.appAstun.webservice.model;

public class RespuestaContactoTarjetaElimina extends RespuestaGenerica {

}

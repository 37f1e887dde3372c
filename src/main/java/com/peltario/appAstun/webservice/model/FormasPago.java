/*
 * Describes one payment method and whether it is allowed and one-click.
 */
package com.peltario.appAstun.webservice.model;

public class FormasPago  {

    public Integer formaPagoId;
    public String nombre;
    public String descripcion;
    public Boolean permitida;
    public Boolean oneClick;

}

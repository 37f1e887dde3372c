/*
 * Records a completed payment: amount, sale id, locator, date and operation number.
 */
package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;

public class Pago {

    public BigDecimal importe;
    public Integer ventaId;
    public String localizador;
    public String fecha;
    public String numeroOperacion;

}

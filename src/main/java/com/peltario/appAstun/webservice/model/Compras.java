/*
 * Holds one past purchase; passbook is a primitive boolean, so it reads false when never set.
 */
package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;

public class Compras {

    public Integer id;
    public String localizador;
    public String fecha;
    public BigDecimal total;
    public String boleta;
    public boolean passbook;

}

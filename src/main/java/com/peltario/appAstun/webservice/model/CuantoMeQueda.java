/*
 * Describes a purchased product's usage: days used and expired are integers, while days bought and
 * availability are kept as strings, alongside the purchase and validity dates.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.Date;

public class CuantoMeQueda implements Serializable {

    public String producto;
    public Integer diasCaducados;
    public Integer diasUsados;
    public Date fechaCompra;
    public Date validoDesde;
    public Date validoHasta;
    public String diasComprados;
    public String disponible;
    public Boolean seguroExtensionUso;
    public String info;

}

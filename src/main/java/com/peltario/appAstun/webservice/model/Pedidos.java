/*
 * Holds one order, with its status as both text and id, its total, and the products it contains as
 * Producto entries.
 */
package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;
import java.util.List;

public class Pedidos {
    public int id;
    public String fecha;
    public String estado;
    public int estadoId;
    public String qR;
    public String localizador;
    public BigDecimal total;
    public String restaurante;
    public List<Producto> productos ;

}

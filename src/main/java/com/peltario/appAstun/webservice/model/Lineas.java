/*
 * Groups the ProductosVenta lines of one tipo with a restaurant id, forfait number and reservation
 * date.
 */
package com.peltario.appAstun.webservice.model;

import java.util.ArrayList;

public class Lineas {

    public ArrayList<ProductosVenta> productos;
    public Integer tipo;
    public Integer RestauranteId;
    public Boolean nuevo;
    public String numeroForfait;
    public String FechaReserva;

}

/*
 * Groups one product category's quantity cap and advance minutes with the Producto entries it
 * lists.
 */
package com.peltario.appAstun.webservice.model;

import java.util.ArrayList;

public class CategoriasProductos {

    public Integer id;
    public String nombre;
    public Integer cantidadMax;
    public Integer minutosAnticipacion;
    public ArrayList<Producto> productos;

}

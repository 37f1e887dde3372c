/*
 * Holds a forfait product with the same core fields as Producto, but every count and id is a
 * primitive, so an unset value reads 0 or false rather than null.
 */
package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;

public class ProductoForfait {

    public int id;
    public String nombre;
    public String descripcion;
    public String nivel;
    public BigDecimal precio;
    public BigDecimal precioRac;
    public int imagenId;
    public int cantidadMax;
    public int productoCategoriaClienteId;
    public int duracionId;
    public int productoTipoId;
    public BigDecimal ahorro;
    public boolean datado;
    public String fechaUso;
    public boolean seguro;
    public int tipoFormaPago;
    public int idAux;
    public int personas ;
    public int idCupoFranjaHoraria;
    public int tipoProductoId;

}

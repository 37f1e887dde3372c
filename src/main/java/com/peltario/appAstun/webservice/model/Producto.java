/*
 * Holds a product both as listed and as chosen for purchase: catalogue data, BigDecimal prices,
 * and the picked quantity, date and options, which start from the defaults set below.
 */
package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;
import java.util.List;

public class Producto {

    public Integer id;
    public String nombre;
    public String descripcion;
    public String descripcionLarga;
    public String titulo;
    public String nivel;
    public BigDecimal precio;
    public BigDecimal precioRac;
    public Integer imagenId;
    public Integer productoCategoriaClienteId;
    public Integer duracionId;
    public Integer productoTipoId;
    public BigDecimal ahorro;
    public Integer tipo;
    public List<String> fechas;
    public Integer personas ;
    public Integer tipoClase;
    public String promoCodigo;
    public String matricula;
    public String telefono;
    public String fechaInicio;
    public String fechaFin;
    public String categoria;
    public Integer categoriaId;
    public String imagen;
    public Integer idCupoFranjaHoraria;
    public BigDecimal total;
    public Integer idAux;
    /**
     * These fields start with values instead of null, so a new Producto has quantity 0, no
     * insurance, a non-null fechaUso and tipoFormaPago 1, the same starting value GrillaPrecios
     * uses.
     */
    public Boolean datado = false ;
    public Integer cantidadMax = 0 ;
    public Integer cantidad = 0 ;
    public String fechaUso = "" ;
    public Boolean seguro = false ;
    public Integer tipoFormaPago = 1;

}

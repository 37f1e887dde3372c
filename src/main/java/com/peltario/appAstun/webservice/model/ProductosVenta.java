/*
 * Describes one product line sent in a sale and grouped by Lineas; it can be filled field by field
 * after the empty constructor or all at once through the full one, and toString renders it as
 * text.
 */
package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;

public class ProductosVenta {

    public String categoria;
    public Integer tipo;
    public Integer productoId;
    public Integer cantidad;
    public BigDecimal importe;
    public String fechaUso;
    public Boolean seguro;
    public String promoCodigo;
    public String matricula;
    public String telefono;
    public Integer idCupoFranjaHoraria;
    public Integer tipoProductoId;
    public String nivel;
    public Integer personas ;
    public Integer tipoClase;


    /**
     * Sets every field except categoria and tipoClase, which stay null until assigned directly;
     * the thirteen arguments are positional, so swapping two Integers such as tipo and productoId
     * still compiles.
     */
    public ProductosVenta(Integer tipo, Integer productoId, Integer cantidad, BigDecimal importe, String fechaUso,
                          Boolean seguro, String promoCodigo, String matricula, String telefono,
                          Integer idCupoFranjaHoraria, Integer tipoProductoId, String nivel, Integer personas) {
        this.tipo = tipo;
        this.productoId = productoId;
        this.cantidad = cantidad;
        this.importe = importe;
        this.fechaUso = fechaUso;
        this.seguro = seguro;
        this.promoCodigo = promoCodigo;
        this.matricula = matricula;
        this.telefono = telefono;
        this.idCupoFranjaHoraria = idCupoFranjaHoraria;
        this.tipoProductoId = tipoProductoId;
        this.nivel = nivel;
        this.personas = personas;
    }

    public ProductosVenta() {}

    /**
     * Prints every field but categoria; null values print as the word null, so an instance from
     * the empty constructor shows tipo=null and fechaUso='null', where the quotes come from the
     * format, not from the value.
     */
    @Override
    public String toString() {
        return "ProductosVenta{" +
                "tipo=" + tipo +
                ", productoId=" + productoId +
                ", cantidad=" + cantidad +
                ", importe=" + importe +
                ", fechaUso='" + fechaUso + '\'' +
                ", seguro=" + seguro +
                ", promoCodigo='" + promoCodigo + '\'' +
                ", matricula='" + matricula + '\'' +
                ", telefono='" + telefono + '\'' +
                ", idCupoFranjaHoraria=" + idCupoFranjaHoraria +
                ", tipoProductoId=" + tipoProductoId +
                ", nivel='" + nivel + '\'' +
                ", personas=" + personas +
                ", tipoClase=" + tipoClase +
                '}';
    }
}

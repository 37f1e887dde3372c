/*
 * Wraps a grid of customer-category entries by date: each GridCategoriaCliente has a name, colour,
 * date range, day counts and one GrillaPrecios with its tariff, availability, price and product.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class RespuestaGridCategoriaCliente extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado implements Serializable {
        public List<GridCategoriaCliente> grillaFechas;

        /**
         * GrillaPrecios and GridCategoriaCliente are inner classes, so serializing one also writes
         * the Resultado and response that enclose it.
         */
        public class GrillaPrecios implements Serializable {
            public String tarifa;
            public String tarifaPrep;
            public String disponibilidad;
            public Integer barra;
            public String color;
            public Boolean disponible;
            public BigDecimal precio;
            public Integer productoId;
            public String productoNombre;
            /**
             * Starts at 1, the same value Producto.tipoFormaPago starts with.
             */
            public Integer tipoFormaPago = 1;
        }

        public class GridCategoriaCliente implements Serializable {
            public String nombre;
            public String color;
            public Date fechaInicio;
            public Date fechaFin;
            public Integer diasQuedan;
            public Integer diasMaximo;
            public Integer dias;
            public GrillaPrecios grillaPrecios;
        }
    }
}

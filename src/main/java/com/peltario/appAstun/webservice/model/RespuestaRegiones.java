/*
 * Response model for the region list: resultado holds regiones, and each Region is a Listable, so
 * the list can fill a ClickToSelectEditText.
 */
package com.peltario.appAstun.webservice.model;

import com.peltario.appAstun.funciones.Listable;

import java.util.List;

public class RespuestaRegiones extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Region> regiones;

        /**
         * Listable item whose getLabel returns nombre.
         */
        public class Region implements Listable {
            /**
             * Boxed, so an id missing from the response reads null rather than 0.
             */
            public Integer id;
            public String nombre;

            @Override
            public String getLabel() {
                return nombre;
            }
        }
    }
}

/*
 * Response model for the country list: resultado holds paises, and each Pais is a Listable, so the
 * list can fill a ClickToSelectEditText.
 */
package com.peltario.appAstun.webservice.model;

import com.peltario.appAstun.funciones.Listable;

import java.util.List;

public class RespuestaPaises extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Pais> paises;

        /**
         * Listable item whose getLabel returns nombre.
         */
        public class Pais implements Listable {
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

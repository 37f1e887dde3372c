/*
 * Wraps the list of comunas; each Comuna returns its nombre as the label through Listable, so a
 * null nombre gives a null label.
 */
package com.peltario.appAstun.webservice.model;

import com.peltario.appAstun.funciones.Listable;

import java.util.List;

public class RespuestaComunas extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<Comuna> comunas;

        public class Comuna implements Listable {
            public Integer id;
            public String nombre;

            @Override
            public String getLabel() {
                return nombre;
            }
        }
    }
}

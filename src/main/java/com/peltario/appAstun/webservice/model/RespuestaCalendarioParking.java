/*
 * Wraps parking availability by date: each CuposFechas entry pairs a date string with its cupo and
 * total counts.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.List;

public class RespuestaCalendarioParking extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado {
        public List<CuposFechas> cuposFechas;

        /**
         * This class is nested two levels deep inside non-static inner classes, so creating one
         * needs a Resultado instance.
         */
        public class CuposFechas implements Serializable {
            public String fecha;
            public Integer cupo;
            public Integer total;
        }
    }

}

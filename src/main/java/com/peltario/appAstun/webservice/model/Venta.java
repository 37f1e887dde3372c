package com.peltario.appAstun.webservice.model;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Sale sent as JSON; the ids are boxed, so an unset one is left out by Gson.
 */
public class Venta {

    public Integer contactoId;
    public ArrayList<Lineas> lineas;
    public BigDecimal total;
    public Integer formaPagoId;

}

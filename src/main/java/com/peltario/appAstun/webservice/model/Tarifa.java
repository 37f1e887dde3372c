package com.peltario.appAstun.webservice.model;

import java.util.List;

/**
 * Rates page; texto is HTML.
 */
public class Tarifa {

    public String titulo;
    public String texto;
    public List<Imagen> imagenes;

}

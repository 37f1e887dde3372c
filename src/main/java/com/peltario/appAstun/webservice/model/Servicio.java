package com.peltario.appAstun.webservice.model;

import java.util.List;

/**
 * Service page; primitive id reads 0 when absent, texto is HTML.
 */
public class Servicio {

    public int id;
    public String titulo;
    public String texto;
    public List<Imagen> imagenes;

}

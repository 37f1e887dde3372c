package com.peltario.appAstun.webservice.model;

/**
 * Restaurant; permitido is primitive, so an absent flag reads false.
 */
public class Restaurante {

    public Integer restauranteId;
    public String nombre;
    public String horario;
    public String imagen;
    public boolean permitido;

}

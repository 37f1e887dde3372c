/*
 * Holds one named entry with its points and completion flag.
 */
package com.peltario.appAstun.webservice.model;

public class Listado {

    public String nombre;
    public int puntos;
    public Boolean completado;
}

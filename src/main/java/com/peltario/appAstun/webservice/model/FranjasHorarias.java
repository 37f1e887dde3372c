/*
 * Holds one franja horaria with its id, name and cupo count.
 */
package com.peltario.appAstun.webservice.model;

public class FranjasHorarias {

    public int id;
    public String nombre;
    public int cupo;
}

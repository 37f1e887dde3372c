/*
 * Holds one agenda category; Agenda's diff callback compares its color to decide whether a row's
 * contents changed.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;

public class AgendaCategoria implements Serializable {

    public Integer id;
    public String nombre;
    public String color;
    public String icono;
    public Integer orden;

}

/*
 * Holds one benefit entry with its text, code, colour and read flag, plus an optional link carried
 * in the nested Enlace.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.Date;

public class Beneficio implements Serializable {

    public String id;
    public String titulo;
    public String entradilla;
    public Date fecha;
    public String imagen;
    public Boolean leido;
    public String texto;
    public String codigo;
    public String color;
    public Integer tipoId;
    public String imagenPatrocinador;
    public Enlace enlace;

    /**
     * Enlace is a non-static inner class, so each instance keeps a reference to its Beneficio and
     * needs one to be created.
     */
    public class Enlace implements Serializable {
        public String nombre;
        public String enlace;
    }

}

/*
 * Holds one notification with its date, text and read flag; the optional link sits in an inner
 * Enlace that has the same fields as Beneficio's but is a separate type.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.Date;

public class Notificacion implements Serializable {

    public String id;
    public String titulo;
    public Date fecha;
    public String texto;
    public Boolean leida;
    public Enlace enlace;

    public class Enlace implements Serializable {
        public String nombre;
        public String enlace;
    }

}

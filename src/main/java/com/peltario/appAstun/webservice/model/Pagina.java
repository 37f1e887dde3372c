/*
 * Holds one content page: its id, title, text and link.
 */
package com.peltario.appAstun.webservice.model;

public class Pagina {

    public int id;
    public String titulo;
    public String texto;
    public String enlace;

}

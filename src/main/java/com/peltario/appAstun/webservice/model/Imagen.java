/*
 * Pairs an image path (ruta) with its caption text (pie).
 */
package com.peltario.appAstun.webservice.model;

public class Imagen {

    public String ruta;
    public String pie;
}

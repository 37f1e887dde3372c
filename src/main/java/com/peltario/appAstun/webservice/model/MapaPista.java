/*
 * Names one slope map and its path; RespuestaConfiguracion lists these in mapasPistas.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;

public class MapaPista implements Serializable {

    public String nombre;
    public String ruta;

}

package com.peltario.appAstun.webservice.model;

import java.io.Serializable;

/**
 * Serializable because the configuration holding it is deep-copied by serialisation.
 */
public class Webcam implements Serializable {

    public String nombre;
    public String ruta;
    public String fechaCaptura;

}

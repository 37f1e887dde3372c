/*
 * Holds a contact's personal data, pairing region and country ids with their names; it is
 * serializable so it can travel inside the contact responses.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.Date;

public class Contacto implements Serializable {

    public Integer id;
    public String nombre;
    public String apellidos;
    public String dni;
    public String email;
    public String telefono;
    public Date fechaNacimiento;
    public String codigoPostal;
    public Integer regionId;
    public String region;
    public Integer paisId;
    public String pais;

}

/*
 * Holds one experience entry; its int fields read 0 when never set, not null.
 */
package com.peltario.appAstun.webservice.model;

public class Experience {

   public String nombre;
   public int puntos;
   public String fechaInicio;
   public String fechaFin;
   public String patrocinador;
   public int patrocinadorId;
   public int experienceId;

}

/*
 * Holds the app configuration: season dates, an on/off flag for each feature, URLs and banners,
 * slope maps, webcams, splash images, and the Android version bounds in VersionApp.
 */
package com.peltario.appAstun.webservice.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RespuestaConfiguracion extends RespuestaGenerica {

    public Resultado resultado;

    public class Resultado implements Serializable {
        public Date fechaInicio;
        public Date fechaFin;
        /**
         * The flags are Boolean, so a flag left unset is null; unboxing a null one in a condition
         * throws NullPointerException, while Boolean.TRUE.equals treats it as off.
         */
        public Boolean parteNieveActivo;
        public Boolean beneficiosActivo;
        public Boolean skiPirineosActivo;
        public String parteNieveUrl;
        public String bannerPortada;
        public String bannerPortadaUrl;
        public Boolean webCamActiva;
        public String condicionesUsoUrl;
        public String parteNieveFinDeSemanaUrl;
        public String parteNieveAgrupadoUrl;
        public String parteNieveFinDeSemanaAgrupadoUrl;
        public Boolean parteNieveAgrupadoActivo;
        public String parteNieveBanner;
        public Boolean meteoActivo;
        public Boolean escuelaActiva;
        public String parteNieveBannerEnlace;
        public String circuitoConduccionUrl;
        public String rutaSplash;
        public Boolean recargasActiva;
        public Boolean cuantoMeQuedaActivo;
        public Boolean encuestaActivo;
        public Boolean snowTrackActivo;
        public Boolean horariosActivo;
        public Boolean almuerzoVisaActivo;
        public Boolean alojamientosActivo;
        public Boolean eventosActivo;
        public Boolean serviciosActivo;
        public Boolean socialMediaActivo;
        public Boolean circuitoConduccionActivo;
        public Boolean abonoTemporadaActivo;
        public Boolean tarifasActivo;
        public Boolean patrocinadoresActivo;
        public Boolean pistasActivo;
        public Boolean mapaPistasActivo;
        public Boolean mapaInteractivoActivo;
        public Boolean puntosVisaActivo;
        public Boolean grillaActiva;
        public String mapaQRUrl;
        public String politicaPrivacidadUrl;
        public VersionApp versionAndroid;
        public String urlMeteo;
        public String mapaInteractivoUrl;

        /**
         * These lists stay null rather than empty when no value is set.
         */
        public List<MapaPista> mapasPistas;
        public List<Webcam> webcams;
        public List<String> rutasSplashPriveraVez;
    }

    /**
     * VersionApp sits beside Resultado, not inside it, and holds both versions as strings, so
     * comparing them as text puts 1.10 before 1.9.
     */
    public class VersionApp implements Serializable {
        public String versionMinima;
        public String versionActual;
    }

}

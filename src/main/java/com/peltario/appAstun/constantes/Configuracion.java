package com.peltario.appAstun.constantes;

/**
 * Build-time settings of the app.
 */
public class Configuracion {

    public enum ModoCaputraSkipass {
        SOLO_MANUAL,
        NFC,
        CAMARA
    }

    /**
     * How SkipassNuevoActivity captures the card number besides manual entry.
     */
    public static final ModoCaputraSkipass SKIPASS_MODO_CAPTURA = ModoCaputraSkipass.NFC;

}

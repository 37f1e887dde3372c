/*
 * Splits a decimal angle into whole degrees, whole minutes and fractional seconds, and formats it
 * as D° M' S" with the seconds rounded to two decimals. A second formatter prints the parts
 * without their sign and puts a caller-chosen prefix in front instead.
 */
package com.peltario.appAstun.objects;

public class Degrees {
    public double decimal;
    public int degrees;
    public int minutes;
    public double seconds;

    public Degrees(double grados) {
        this.decimal = grados;
        this.degrees = (int) grados;
        this.minutes = (int) ((grados - degrees) * 60.0);
        // Each part is what remains after the larger units are removed. For 40.5: degrees 40,
        // minutes (0.5 × 60) = 30, seconds 0. For -1.25: degrees -1, minutes -15, seconds 0, so
        // every part carries the sign.
        this.seconds = (grados - degrees - (minutes / 60.0)) * 3600.0;
    }

    @Override
    public String toString() {
        return String.valueOf(degrees) + "° " +
                String.valueOf(minutes) + "' " +
                String.valueOf(Math.round(seconds * 100.0) / 100.0) + "\"";
    }

    /**
     * The parts are negative for negative angles, so they are printed with Math.abs and the sign
     * is shown only through the negativo or positivo prefix.
     */
    public String toString(String positivo, String negativo) {
        String signo = (decimal < 0) ? negativo : positivo;

        return signo +
                String.valueOf(Math.abs(degrees)) + "° " +
                String.valueOf(Math.abs(minutes)) + "' " +
                String.valueOf(Math.abs(Math.round(seconds * 100.0) / 100.0)) + "\"";
    }
}

/*
 * Implemented by items that provide a display label through getLabel.
 */
package com.peltario.appAstun.funciones;

public interface Listable
{
    String getLabel();
}

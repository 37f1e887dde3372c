package com.peltario.appAstun.objects;

import com.peltario.appAstun.webservice.model.RespuestaNotificaciones;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification groups keyed by tipoId, with at most one Resultado per type.
 */
public class Notificaciones {

    public List<NotificacionesTipos> notificacionesTipos;

    public Notificaciones() {
    }

    /**
     * Adds a new internal 'notificacion type' to list.
     *
     * @param tipoId        id del tipo de notificaciones
     * @param notificaciones array de notificaciones con un determinado tipo
     */
    public void addNotificaciones(int tipoId, RespuestaNotificaciones.Resultado notificaciones) {
        // The list is created lazily, so it stays null until the first add.
        if (notificacionesTipos == null) {
            notificacionesTipos = new ArrayList<>();
        }

        // An existing entry with the same tipoId is replaced. The new entry goes to the end, so
        // the order of types changes.
        for (int i = 0; i < notificacionesTipos.size(); i++) {
            if (notificacionesTipos.get(i).tipoId == tipoId) {
                notificacionesTipos.remove(i);
                break;
            }
        }

        NotificacionesTipos notificacionesTypes = new NotificacionesTipos();
        notificacionesTypes.tipoId = tipoId;
        notificacionesTypes.notificaciones = notificaciones;

        notificacionesTipos.add(notificacionesTypes);
    }

    /**
     * Gets notifications of the same type
     *
     * @param type id of notification type
     * @return notifications of the specified type
     */
    public RespuestaNotificaciones.Resultado getNotificaciones(int type) {
        // Returns null both when nothing has been added and when the type is absent.
        if (notificacionesTipos == null) {
            return null;
        }

        for (int i = 0; i < notificacionesTipos.size(); i++) {
            if (notificacionesTipos.get(i).tipoId == type) {
                return notificacionesTipos.get(i).notificaciones;
            }
        }

        return null;
    }

    /**
     * Obtiene el total de notificaciones no leídas
     *
     * @return total de notificaciones no leídas
     */
    public int getNoLeidos() {
        int noLeidas = 0;

        // Counts entries whose leida flag is false. Every stored Resultado and its notificaciones
        // list must be non-null here.
        if (notificacionesTipos != null) {
            for (int i = 0; i < notificacionesTipos.size(); i++) {
                for (int j = 0; j < notificacionesTipos.get(i).notificaciones.notificaciones.size(); j++) {
                    if (!notificacionesTipos.get(i).notificaciones.notificaciones.get(j).leida) {
                        noLeidas++;
                    }
                }
            }
        }

        return noLeidas;
    }

    /**
     * Class containing a notification type with an array of notifications of the same category.
     */
    public class NotificacionesTipos {
        public int tipoId;
        public RespuestaNotificaciones.Resultado notificaciones;
    }

}

package com.peltario.appAstun.webservice.model;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Event entry; DIFF_CALLBACK lets list adapters work out which rows changed between lists of
 * events.
 */
public class Agenda implements Serializable {

    public Integer id;
    public String titulo;
    public AgendaCategoria categoria;
    public Date fecha;
    public String imagen;
    public String texto;
    public String enlace;

    public static DiffUtil.ItemCallback<Agenda> DIFF_CALLBACK = new DiffUtil.ItemCallback<Agenda>() {
        @Override
        public boolean areItemsTheSame(@NonNull Agenda oldItem, @NonNull Agenda newItem) {
            // Identity is the id alone; Objects.equals allows null, so two events without an id
            // count as the same item.
            return Objects.equals(oldItem.id, newItem.id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Agenda oldItem, @NonNull Agenda newItem) {
            // Agenda has no equals of its own, so its fields are compared one by one; categoria by
            // the color the row shows, and it needs a value here as it does when the row is bound.
            return Objects.equals(oldItem.titulo, newItem.titulo) && Objects.equals(oldItem.fecha, newItem.fecha)
                    && Objects.equals(oldItem.imagen, newItem.imagen) && Objects.equals(oldItem.texto, newItem.texto)
                    && Objects.equals(oldItem.enlace, newItem.enlace) && Objects.equals(oldItem.categoria.color, newItem.categoria.color);
        }
    };

}

/*
 * Lists experiences as cards with name, sponsor, start and end text, and points; tapping a card
 * opens VisaQRActivity for that experience. onBindViewHolder passes each Experience to the
 * holder's bindTo, which fills the text and attaches the tap handler. The chosen experience is not
 * put in the Intent; instead it is written to the static MainApplication.idExperience just before
 * the activity starts.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.VisaQRActivity;
import com.peltario.appAstun.webservice.model.Experience;

import java.util.List;

/**
 * Adapter para el listado de experiencias
 * @see List
 */
public class ExperiencesAdapter extends RecyclerView.Adapter<ExperiencesAdapter.ExperiencesViewHolder> {

    public List<Experience> recyclerList;
    public MainApplication mainApplication;
    /**
     * Used both to read resources and to start VisaQRActivity from the tap handler.
     */
    public Context context;
    public Resources resources;
    public LayoutInflater inflater;


    public ExperiencesAdapter(MainApplication mainApplication, Context context, List<Experience> recyclerList) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        resources = context.getResources();
    }

    /**
     * Setea el layout del adapter
     * @param viewGroup ViewGroup
     * @param viewType int
     * @return ExperiencesViewHolder
     */
    @Override
    public ExperiencesAdapter.ExperiencesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_experiences, viewGroup, false);

        return new ExperiencesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ExperiencesAdapter.ExperiencesViewHolder holder, final int position) {
        Experience item = recyclerList.get(position);
        holder.bindTo(item, resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }


    /**
     * Inner rather than static so bindTo can use the adapter's mainApplication and context.
     */
    public class ExperiencesViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public TextView txtPuntos;
        public TextView txtFechaInicio;
        public TextView txtFechaFin;
        public TextView txtPatrocinador;
        public CardView cvwExperience;

        public ExperiencesViewHolder(View view) {
            super(view);
            txtNombre = (TextView) view.findViewById(R.id.txt_nombre);
            txtPuntos = (TextView) view.findViewById(R.id.txt_puntos);
            txtFechaInicio = (TextView) view.findViewById(R.id.txt_fecha_inicio);
            txtFechaFin = (TextView) view.findViewById(R.id.txt_fecha_fin);
            txtPatrocinador = (TextView) view.findViewById(R.id.txt_patrocinador);
            cvwExperience = (CardView) view.findViewById(R.id.cvwExperience);

        }

        public void bindTo(final Experience item, Resources resources, final int position) {
            txtNombre.setText(item.nombre);
            txtPatrocinador.setText(item.patrocinador);
            // Start and end are shown as the model's raw strings, with no date formatting.
            txtFechaInicio.setText(item.fechaInicio);
            txtFechaFin.setText(item.fechaFin);
            // Points followed by a localized suffix: puntos 150 shows "150 " followed by the
            // R.string.puntos text.
            txtPuntos.setText(String.valueOf(item.puntos) + " " + mainApplication.getString(R.string.puntos));

                    // The listener captures item, so each bind replaces it to match the row now
                    // shown.
                    cvwExperience.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Set before startActivity so the static id already names this
                            // experience by the time the new activity runs.
                            MainApplication.idExperience = item.experienceId;
                            Intent intent = new Intent(context, VisaQRActivity.class);
                            context.startActivity(intent);
                        }
                    });
        }

    }

}

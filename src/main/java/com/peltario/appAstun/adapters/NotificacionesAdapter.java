/*
 * Lists notifications as cards that show a title, a dd/MM/yyyy date and a read or unread
 * background colour, and opens one when its card is tapped. A tap goes through abrirNotificacion.
 * That method marks the item read locally, reports the read to the server on a background thread
 * and starts NotificacionDetalleActivity with the notification's fields as extras. The Firebase
 * instance token used in the server call is fetched asynchronously on every bind and kept in the
 * token field, which the background thread reads later. The login ticket and contact id come from
 * MainApplication's persisted values.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.NotificacionDetalleActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.Notificacion;
import com.peltario.appAstun.webservice.model.RespuestaLogin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class NotificacionesAdapter extends RecyclerView.Adapter<NotificacionesAdapter.ViewHolder> {

    private static final String DATETIME_PATTERN = "dd/MM/yyyy";
    /**
     * Shared by every instance of this adapter. It formats both the row date and the date extra
     * sent to the detail screen, so both show the same dd/MM/yyyy text.
     */
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);

    private Context context;
    private List<Notificacion> mDataset;
    private Resources resources;
    private MainApplication mainApplication;
    /**
     * Holds the latest Firebase instance token. It stays null until a fetch started in
     * onBindViewHolder succeeds, and abrirNotificacion sends whatever value it holds at that
     * moment.
     */
    private String token;

    // Provide a suitable constructor (depends on the kind of dataset)
    public NotificacionesAdapter(MainApplication mainApplication, Context context, List<Notificacion> mDataset) {
        this.context = context;
        this.mDataset = mDataset;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotificacionesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_notificaciones, parent, false);

        NotificacionesAdapter.ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A token request starts for every row bound. On failure it only logs and leaves token
        // unchanged; on success it overwrites token with the new value.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w( "FCMLog", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        token = task.getResult().getToken();


                    }
                });

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Notificacion item = mDataset.get(position);

        holder.mTxtTitulo.setText(item.titulo);
        holder.mTxtFecha.setText(DATETIME_FORMAT.format(item.fecha));
        // Both branches set a colour, so a recycled card does not keep the read state of the row
        // it showed before.
        if (item.leida)
            holder.mCardView.setCardBackgroundColor(resources.getColor(R.color.notificacion_leida));
        else
            holder.mCardView.setCardBackgroundColor(resources.getColor(R.color.notificacion_no_leida));

        // The listener captures the position this row was bound with, and abrirNotificacion
        // indexes mDataset with that value.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abrirNotificacion(position);
            }
        });
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public TextView mTxtFecha;
        public TextView mTxtTitulo;
        public ViewHolder(View v) {
            super(v);
            mCardView = (CardView)v.findViewById(R.id.card_view);
            mTxtFecha = (TextView) v.findViewById(R.id.txt_fecha_compra);
            mTxtTitulo = (TextView) v.findViewById(R.id.txt_producto);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }



    public Notificacion getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is past the end.
        // With 3 items, position 2 passes (2 <= 2) and position 3 returns null.
        if (mDataset != null && position <= mDataset.size() - 1) {
            return mDataset.get(position);
        }
        return null;
    }

    public void abrirNotificacion(int position) {
        final Notificacion item = mDataset.get(position);

        // Changes the read flag on the shared Notificacion object and redraws the whole list, so
        // the card switches to the read colour without waiting for the server.
        item.leida = true;
        notifyDataSetChanged();

        // Marks the notification as read on the server
        Thread thread = new Thread() {
            public void run() {
                RespuestaLogin.Resultado login = mainApplication.getLoginPersist();
                if (login != null && !Funciones.stringNullOrEmpty(login.ticket)) {
                    String ticket = login.ticket;
                    Integer perId = null;
                    Contacto contacto = mainApplication.getContactoPersist();
                    if (contacto != null)
                        perId = contacto.id;
                    WebService.notificacionLeida(ticket, token, perId, item.id);
                }
            }
        };
        thread.start();

        Intent intent = new Intent(context, NotificacionDetalleActivity.class);
        intent.putExtra("id", item.id);
        intent.putExtra("titulo", item.titulo);
        intent.putExtra("texto", item.texto);
        intent.putExtra("fecha", DATETIME_FORMAT.format(item.fecha));
        intent.putExtra("enlace", item.enlace);
        // When a link exists, the enlace extra set above is overwritten with the link's enlace
        // string, and its nombre goes into enlaceT.
        if (item.enlace != null) {
            intent.putExtra("enlace", item.enlace.enlace);
            intent.putExtra("enlaceT", item.enlace.nombre);
        }
        // Uses the Context given to the constructor to launch the detail screen.
        context.startActivity(intent);
    }

}

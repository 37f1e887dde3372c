package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.AgendaCategoria;

import java.util.List;

/**
 * One button per category in the list given to the constructor. The list is held by reference, so
 * outside changes show on the next bind.
 */
public class AgendaCategoriasAdapter extends RecyclerView.Adapter<AgendaCategoriasAdapter.ViewHolder>  {
    private List<AgendaCategoria> mDataset;
    private Context context;
    private Resources resources;
    private MainApplication mainApplication;
    private ListItemClickListener itemClickListener;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View vwItem;
        public Button mBtnBoton;

        public ViewHolder(View v) {
            super(v);

            vwItem = v.findViewById(R.id.vw_item_categoria);
            mBtnBoton = (Button)v.findViewById(R.id.btn_categoria_agenda);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AgendaCategoriasAdapter(MainApplication mainApplication, Context c, List<AgendaCategoria> myDataset, ListItemClickListener itemClickListener) {
        context = c;
        mDataset = myDataset;
        resources = c.getResources();
        this.mainApplication = mainApplication;
        this.itemClickListener = itemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AgendaCategoriasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_categoria_agenda_boton, parent, false);
        AgendaCategoriasAdapter.ViewHolder vh = new AgendaCategoriasAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        AgendaCategoria categoria = mDataset.get(position);

        holder.mBtnBoton.setText(categoria.nombre);

        // The tint is applied only when a color is given. Otherwise the button's tint is cleared.
        if(!Funciones.stringNullOrEmpty(categoria.color)) {
            int color = Color.parseColor(categoria.color);

            ViewCompat.setBackgroundTintList(holder.mBtnBoton, ColorStateList.valueOf(color));
        } else {
            ViewCompat.setBackgroundTintList(holder.mBtnBoton, null);
        }

        holder.mBtnBoton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Reports the position captured when the row was bound, through onRetryClick.
                    itemClickListener.onRetryClick(v, position);
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns null for a null list or a position past the end. With 3 categories, pos 3 gives
     * null.
     */
    public AgendaCategoria getItem(int pos) {
        if(mDataset != null) {
            if(pos <= mDataset.size()-1) {
                return mDataset.get(pos);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}

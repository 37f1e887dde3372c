/*
 * Lists course products with name, formatted price and a spinner of the given people. Each row's
 * choice is kept in personasElegidas by row position, and every selection is passed to the
 * ListItemComplexClickListener through onRetryClick. At each bind, bindTo gives the spinner a new
 * adapter over listaPersonas and sets it back to the row's stored index. The listener then records
 * new choices and forwards them. The array is sized once from the item list, so the list must not
 * grow after construction.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemComplexClickListener;
import com.peltario.appAstun.webservice.model.ProductoForfait;

import java.util.ArrayList;
import java.util.List;

public class ProductosEscuelaCursilloAdapter extends RecyclerView.Adapter<ProductosEscuelaCursilloAdapter.ProductosEscuelaCursilloViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public MainApplication mainApplication;
    public List<ProductoForfait> recyclerList;
    public ArrayList<String> listaPersonas;
    public Resources resources;
    /**
     * May be null; selections are then only stored in personasElegidas and not reported.
     */
    private ListItemComplexClickListener itemClickListener;
    /**
     * The listaPersonas index last chosen in each row, by row position.
     */
    private int[] personasElegidas;

    public ProductosEscuelaCursilloAdapter(MainApplication application, Context c, List<ProductoForfait> listaItems, ArrayList<String> lista, ListItemComplexClickListener itemClickListener) {
        context = c;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = application;
        this.recyclerList = listaItems;
        this.resources = c.getResources();
        this.itemClickListener = itemClickListener;
        this.listaPersonas = lista;
        // Java starts every entry at 0, so each row first shows the first entry of listaPersonas.
        this.personasElegidas = new int[listaItems.size()];
    }

    @Override
    public ProductosEscuelaCursilloViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_productos_escuela_cursillo, parent, false);
        return new ProductosEscuelaCursilloAdapter.ProductosEscuelaCursilloViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductosEscuelaCursilloViewHolder holder, int position) {
        // The bind position doubles as the index into personasElegidas.
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    public class ProductosEscuelaCursilloViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public TextView txtPrecio;

        public Spinner spPersonas;

        public CardView cardFranjaHoraria;

        public ProductosEscuelaCursilloViewHolder(View itemView) {
            super(itemView);

            cardFranjaHoraria = itemView.findViewById(R.id.card_producto);

            txtNombre = itemView.findViewById(R.id.txt_nombre);
            txtPrecio = itemView.findViewById(R.id.txt_precio);

            spPersonas = itemView.findViewById(R.id.spinner_personas);
        }

        public void bindTo(final ProductoForfait producto, Resources res, final int n) {
            txtNombre.setText(producto.nombre);
            txtPrecio.setText(Funciones.formatoMoneda(producto.precio));

            //SPINNER PERSONAS
            ArrayAdapter spinnerArrayAdapterPersonas = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listaPersonas);
            spPersonas.setAdapter(spinnerArrayAdapterPersonas);
            spinnerArrayAdapterPersonas.notifyDataSetChanged();
            // Sets the spinner on every bind to this row's last choice (0 at first), so a recycled
            // row neither keeps another row's choice nor loses its own. The spinner may then report
            // this selection again without a tap.
            spPersonas.setSelection(personasElegidas[n]);

            spPersonas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // n is the position at bind time. The callback instead gets
                    // getAdapterPosition(), which RecyclerView gives as NO_POSITION (-1) while the
                    // row has no adapter position.
                    personasElegidas[n] = position;
                    if (itemClickListener != null) {
                        // The arguments are the spinner item's view, the row position and the
                        // chosen index into listaPersonas. For example, choosing the third person
                        // in row 2 sends 2 and 2.
                        itemClickListener.onRetryClick(view, getAdapterPosition(), position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

}

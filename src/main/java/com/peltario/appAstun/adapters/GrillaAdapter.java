/*
 * Shows a price grid of GridCategoriaCliente items in a RecyclerView and keeps one row selected
 * through focusedItem, where -1 means none chosen and row 0 is then drawn selected. The selection
 * moves by tap, or by D-pad up and down through the key listener installed when the adapter is
 * attached, and each move calls notifyItemChanged on the old and new rows. Every rebind runs
 * bindTo, which reports the current selection to the ListItemClickListener, so key moves reach the
 * listener through that rebind rather than a direct call. Each row shows price, name, a date range
 * and a colored bar whose height scales with the item's barra value.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.RespuestaGridCategoriaCliente.Resultado.GridCategoriaCliente;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class GrillaAdapter extends RecyclerView.Adapter<GrillaAdapter.GrillaViewHolder> {
    /**
     * Day number and abbreviated month; the formatter fixes the default locale when the class
     * loads, and bindTo uppercases its output and strips dots before display.
     */
    private static final String DATETIME_PATTERN = "d MMM";

    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);
    private Context context;
    /**
     * The constructor always overwrites this with selectedPosition, so callers pass -1 to start
     * with no explicit selection.
     */
    private int focusedItem = -1;
    private LayoutInflater inflater;
    private MainApplication mainApplication;
    private List<GridCategoriaCliente> lista;
    private Resources resources;
    private ListItemClickListener itemClickListener;
    private boolean seleccionado = false;

    public GrillaAdapter(MainApplication mainApplication, Context context, List<GridCategoriaCliente> lista, ListItemClickListener listener, int selectedPosition) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;
        this.itemClickListener = listener;
        this.lista = lista;
        this.focusedItem = selectedPosition;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Handles only the key-down of D-pad down and up; any other key or action returns false,
        // so the event goes on to default handling.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return GrillaAdapter.this.tryMoveSelection(layoutManager, 1);
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return GrillaAdapter.this.tryMoveSelection(layoutManager, -1);
                    }
                }
                return false;
            }
        });
    }

    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        // With nothing chosen (-1) row 0 is drawn selected, so the move starts from row 0.
        int desde = this.focusedItem == -1 ? 0 : this.focusedItem;
        // Example: with focusedItem -1 and D-pad down, desde is 0 and the target is 1, so rows 0
        // and 1 are redrawn and row 1 becomes selected. Up from row 0 gives -1 and down from the
        // last row gives getItemCount(); both return false and leave the key unconsumed.
        int tryFocusItem = desde + direction;
        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            notifyItemChanged(desde);
            this.focusedItem = tryFocusItem;
            notifyItemChanged(this.focusedItem);
            lm.scrollToPosition(this.focusedItem);
            return true;
        }
        return false;
    }

    public GrillaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new GrillaViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_grilla, viewGroup, false));
    }

    public void onBindViewHolder(GrillaViewHolder holder, int position) {
        holder.bindTo(lista.get(position), resources, position, itemClickListener);
        // All three branches reduce to one rule: a row is selected when focusedItem is -1 and it
        // is row 0, or when its position equals focusedItem. Example: focusedItem -1 selects row 0
        // only; focusedItem 3 selects row 3 and leaves row 0 unselected.
        if (position == 0 && focusedItem == -1) {
            holder.itemView.setSelected(focusedItem + 1 == position);
            // On API 21 and lower the selection is also painted as a rounded background:
            // item_grilla_selected when selected and transparent otherwise. On newer versions only
            // the selected state is set and the inflated background is left as is.
            if (Build.VERSION.SDK_INT <= 21) {
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(5);
                if (holder.itemView.isSelected()) {
                    shape.setColor(resources.getColor(R.color.item_grilla_selected));
                } else {
                    shape.setColor(Color.TRANSPARENT);
                }
                holder.itemView.setBackground(shape);
            }
        } else if (position == 0 && focusedItem != -1) {
            holder.itemView.setSelected(focusedItem == position);
            if (Build.VERSION.SDK_INT <= 21) {
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(5);
                if (holder.itemView.isSelected()) {
                    shape.setColor(resources.getColor(R.color.item_grilla_selected));
                } else {
                    shape.setColor(Color.TRANSPARENT);
                }
                holder.itemView.setBackground(shape);
            }
        } else {
            holder.itemView.setSelected(focusedItem == position);
            if (Build.VERSION.SDK_INT <= 21) {
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(5);
                if (holder.itemView.isSelected()) {
                    shape.setColor(resources.getColor(R.color.item_grilla_selected));
                } else {
                    shape.setColor(Color.TRANSPARENT);
                }
                holder.itemView.setBackground(shape);
            }
        }
    }

    public int getItemCount() {
        return this.lista.size();
    }

    public class GrillaViewHolder extends RecyclerView.ViewHolder {
        public View mVwItem;
        public TextView mTxtPrecio;
        public TextView mTxtNombre;
        public TextView mTxtFechaInicio;
        public TextView mTxtFechaFin;
        public View mVwBarra;

        public GrillaViewHolder(View view) {
            super(view);
            this.mVwItem = view.findViewById(R.id.grilla_item);
            this.mTxtPrecio = view.findViewById(R.id.grilla_txt_precio);
            this.mTxtNombre = view.findViewById(R.id.grilla_item_nombre);
            this.mTxtFechaInicio = view.findViewById(R.id.grilla_item_fecha_inicio);
            this.mTxtFechaFin = view.findViewById(R.id.grilla_item_fecha_fin);
            this.mVwBarra = view.findViewById(R.id.grilla_item_barrila);
        }

        public void bindTo(GridCategoriaCliente item, Resources resources, final int position, final ListItemClickListener itemClickListener) {
            Display display = ((WindowManager) GrillaAdapter.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            this.mTxtPrecio.setText(Funciones.formatoMoneda(item.grillaPrecios.precio));
            this.mTxtNombre.setText(item.nombre);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // item.color and grillaPrecios.color must be valid color strings such as #RRGGBB.
            this.mTxtNombre.setTextColor(Color.parseColor(item.color));
            // Uppercasing and removing dots turns an abbreviation written like "5 ene." into "5
            // ENE".
            this.mTxtFechaInicio.setText(DATETIME_FORMAT.format(item.fechaInicio).toUpperCase().replace(".", ""));
            this.mTxtFechaFin.setText(DATETIME_FORMAT.format(item.fechaFin).toUpperCase().replace(".", ""));
            // Compares the displayed texts, so two dates with the same day and month hide the end
            // date even when their years differ; INVISIBLE keeps its space so the row layout does
            // not shift.
            if (this.mTxtFechaInicio.getText().equals(this.mTxtFechaFin.getText())) {
                this.mTxtFechaFin.setVisibility(View.INVISIBLE);
            } else {
                this.mTxtFechaFin.setVisibility(View.VISIBLE);
            }
            int multFactor;
            ViewGroup.LayoutParams layoutParams = this.mVwBarra.getLayoutParams();
            float dimension = resources.getDimension(R.dimen.item_listview_grilla_barra_height);
            // Bar height is the base dimension times barra, or times 4 when barra is null,
            // truncated to whole pixels. Example: a base of 6.5 px with barra 3 gives 19 px, and
            // with barra null it gives 26 px.
            if (item.grillaPrecios.barra != null) {
                multFactor = item.grillaPrecios.barra;
            } else {
                multFactor = 4;
            }
            layoutParams.height = (int) (dimension * multFactor);
            this.mVwBarra.setLayoutParams(layoutParams);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(10);
            shape.setColor(Color.parseColor(item.grillaPrecios.color));
            this.mVwBarra.setBackground(shape);
            // Runs on every bind of every row, not only the selected one: the listener receives
            // this row's view but the selected index, which is 0 when nothing is chosen. Because
            // notifyItemChanged causes rebinds, key moves reach the listener here, and taps reach
            // it here as well as through the direct call in the click handler.
            if (GrillaAdapter.this.focusedItem == -1) {
                if (itemClickListener != null) {
                    itemClickListener.onRetryClick(this.itemView, 0);
                }
            } else if (GrillaAdapter.this.focusedItem != -1 && itemClickListener != null) {
                itemClickListener.onRetryClick(this.itemView, GrillaAdapter.this.focusedItem);
            }
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Row 0 is redrawn because it may be showing the default selection used when
                    // focusedItem is -1; the previously selected row is redrawn so it turns
                    // unselected.
                    GrillaAdapter.this.notifyItemChanged(0);
                    GrillaAdapter.this.notifyItemChanged(GrillaAdapter.this.focusedItem);
                    GrillaAdapter.this.focusedItem = GrillaViewHolder.this.getLayoutPosition();
                    GrillaAdapter.this.notifyItemChanged(GrillaAdapter.this.focusedItem);
                    if (itemClickListener != null) {
                        // The listener gets the adapter position while focusedItem was set from
                        // the layout position; the two can differ while adapter updates are
                        // pending before the next layout.
                        itemClickListener.onRetryClick(v, GrillaViewHolder.this.getAdapterPosition());
                    }
                }
            });
        }
    }

}

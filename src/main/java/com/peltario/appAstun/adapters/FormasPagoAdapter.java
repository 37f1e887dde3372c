/*
 * Lists payment methods as cards and keeps one highlighted row, chosen by tapping or with the
 * D-pad up and down keys. focusedItem holds the highlighted position, and -1 means nothing has
 * been picked yet; in that state row 0 is drawn as selected and reported to the listener as the
 * default. Each bind paints a rounded background, highlighted or transparent, and also sends the
 * current choice to the ListItemClickListener. Changing the choice calls notifyItemChanged on the
 * old and new rows so both rebind and repaint.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.FormasPago;
import com.peltario.appAstun.webservice.model.Venta;

import java.util.ArrayList;

/**
 * Adapter para el listado de formas de pago
 */
public class FormasPagoAdapter extends RecyclerView.Adapter<FormasPagoAdapter.FormasPagoViewHolder> {

    public ArrayList<FormasPago> recyclerList;
    public MainApplication mainApplication;
    public Context context;
    public Resources resources;
    public LayoutInflater inflater;
    public Venta venta;
    private ListItemClickListener itemClickListener;

    /**
     * Stays -1 until the user moves or taps; once set, it ranges from 0 to getItemCount() - 1.
     */
    private int focusedItem = -1;
    private boolean seleccionado = false;

    public FormasPagoAdapter(MainApplication mainApplication, Context context, ArrayList<FormasPago> recyclerList, Venta venta, ListItemClickListener itemClickListener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        resources = context.getResources();
        this.venta = venta;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keys reach this only while the RecyclerView has focus; only key-down of DPAD_DOWN and
        // DPAD_UP is handled, and false passes every other key on.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent ev) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

                if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            return tryMoveSelection(lm, 1);
                        case KeyEvent.KEYCODE_DPAD_UP:
                            return tryMoveSelection(lm, -1);
                    }
                }
                return false;
            }
        });
    }

    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        // From -1, DOWN tries 0 and UP tries -2, so an UP press before any choice is rejected and
        // passed on.
        int tryFocusItem = focusedItem + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            // Both rows are redrawn so the old one loses the highlight and the new one gains it,
            // and scrollToPosition keeps the new row in view; at either end the move fails and the
            // key is passed on.
            notifyItemChanged(focusedItem);
            focusedItem = tryFocusItem;
            notifyItemChanged(focusedItem);
            lm.scrollToPosition(focusedItem);
            return true;
        }

        return false;
    }

    /**
     * Setea el layout del adapter
     * @param viewGroup ViewGroup
     * @param viewType int
     * @return FormasPagoViewHolder
     */
    @Override
    public FormasPagoAdapter.FormasPagoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_formas_pago, viewGroup, false);

        return new FormasPagoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FormasPagoAdapter.FormasPagoViewHolder holder, final int position) {
        FormasPago formaPago = recyclerList.get(position);
        // bindTo runs first, so the listener may be notified before the highlight below is
        // applied.
        holder.bindTo(formaPago, resources, position, itemClickListener);

        // The card's selected state follows only an explicit choice, so while focusedItem is -1
        // row 0's card is not selected even though its item view is.
        holder.cVwFormaPago.setSelected(focusedItem == position);
        // A new rounded shape with a corner radius of 30 pixels is built on each bind and replaces
        // the card background.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius( 30 );

        if(position == 0) {
            // With nothing chosen, focusedItem + 1 == 0 holds, so row 0 is selected and
            // highlighted by default.
            if(focusedItem == -1) {
                holder.itemView.setSelected((focusedItem + 1 == position));

                if (holder.itemView.isSelected()) {
                    shape.setColor(resources.getColor(R.color.item_forma_pago_selected));
                } else {
                    shape.setColor(Color.TRANSPARENT);
                }
                holder.cVwFormaPago.setBackground(shape);
            } else if(focusedItem != -1) {
                holder.itemView.setSelected(focusedItem == position);
                if (holder.itemView.isSelected()) {
                    shape.setColor(resources.getColor(R.color.item_forma_pago_selected));
                } else {
                    shape.setColor(Color.TRANSPARENT);
                }
                holder.cVwFormaPago.setBackground(shape);
            }
        }
        else {
            // Other rows are highlighted only when they equal focusedItem; focusedItem 2
            // highlights row 2 alone.
            holder.itemView.setSelected(focusedItem == position);
            if (holder.itemView.isSelected()) {
                shape.setColor(resources.getColor(R.color.item_forma_pago_selected));
            } else {
                shape.setColor(Color.TRANSPARENT);
            }
            holder.cVwFormaPago.setBackground(shape);
        }
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }


    public class FormasPagoViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public View vwFormasPagoOneClick;
        public View vwFormasPagoVisa;
        public View vwFormasPagoWebPay;
        public CardView cVwFormaPago;

        public FormasPagoViewHolder(View view) {
            super(view);
            txtNombre = (TextView) view.findViewById(R.id.txt_forma_pago);
            cVwFormaPago = (CardView) view.findViewById(R.id.card_forma_pago);
            vwFormasPagoOneClick = view.findViewById(R.id.vw_forma_pago_oneclick);
            vwFormasPagoVisa = view.findViewById(R.id.vw_forma_pago_visa);
            vwFormasPagoWebPay = view.findViewById(R.id.vw_forma_pago_webpay);
            // All three badges start hidden, and bindTo shows at most one.
            vwFormasPagoOneClick.setVisibility(View.GONE);
            vwFormasPagoVisa.setVisibility(View.GONE);
            vwFormasPagoWebPay.setVisibility(View.GONE);
        }

        public void bindTo(final FormasPago item, Resources resources, final int position, final ListItemClickListener itemClickListener) {
            txtNombre.setText(item.nombre);
            // Rows whose permitida is false hide the whole card; the others show it.
            if(!item.permitida){
                cVwFormaPago.setVisibility(View.GONE);
            } else {
                cVwFormaPago.setVisibility(View.VISIBLE);
            }

            // Ids 14, 13 and 9 each show exactly one badge view and hide the other two; other ids
            // hide all three.
            if (item.formaPagoId == 14) {
                vwFormasPagoOneClick.setVisibility(View.VISIBLE);
                vwFormasPagoVisa.setVisibility(View.GONE);
                vwFormasPagoWebPay.setVisibility(View.GONE);
            }else if (item.formaPagoId == 13) {
                vwFormasPagoVisa.setVisibility(View.VISIBLE);
                vwFormasPagoOneClick.setVisibility(View.GONE);
                vwFormasPagoWebPay.setVisibility(View.GONE);
            }else if (item.formaPagoId == 9) {
                vwFormasPagoWebPay.setVisibility(View.VISIBLE);
                vwFormasPagoOneClick.setVisibility(View.GONE);
                vwFormasPagoVisa.setVisibility(View.GONE);
            }else {
                vwFormasPagoOneClick.setVisibility(View.GONE);
                vwFormasPagoVisa.setVisibility(View.GONE);
                vwFormasPagoWebPay.setVisibility(View.GONE);
            }

            // Runs on every bind, not only on taps: the listener receives 0 while nothing is
            // chosen and focusedItem otherwise, so binding five rows reports the same position
            // five times.
            if(focusedItem == -1) {
                if (itemClickListener != null) {
                    itemClickListener.onRetryClick(itemView, 0);
                }
            } else if (focusedItem != -1) {
                if (itemClickListener != null) {
                    itemClickListener.onRetryClick(itemView, focusedItem);
                }
            }
            cVwFormaPago.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marca como seleccionado el elemento pulsado y redibuja el anterior
                    notifyItemChanged(0);
                    notifyItemChanged(focusedItem);

                    // getLayoutPosition is the position as drawn, while the listener below gets
                    // getAdapterPosition; the two can differ while adapter updates are pending.
                    focusedItem = getLayoutPosition();
                    notifyItemChanged(focusedItem);

                    if (itemClickListener != null) {
                        itemClickListener.onRetryClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}

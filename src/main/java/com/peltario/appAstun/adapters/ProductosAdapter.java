/*
 * Shows the products of one card in the shopping cart. Each row has a name, a unit count, a line
 * price and buttons to add a unit, remove a unit or delete the product. Rows are drawn from
 * recyclerList, but the buttons read and change the cart held in mainApplication.carrito, at
 * tarjetas index tarjeta and product index pos, so both must list the same products in the same
 * order. After each change the row's labels are refreshed, and so is the static
 * CarritoActivity.txtTotal, using the cart's total. Deleting the card's last product finishes the
 * CarritoActivity and starts it again with its own intent.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Producto;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ProductosAdapter extends RecyclerView.Adapter<ProductosAdapter.ProductosViewHolder> {

    public Context context;
    public MainApplication mainApplication;
    public ArrayList<Producto> recyclerList;
    public LayoutInflater inflater;
    /**
     * Index of this adapter's card inside mainApplication.carrito.tarjetas. Every button handler
     * looks up its product through it.
     */
    public int tarjeta;
    public Resources resources;
    /**
     * When false, bindTo hides the quantity, delete and payment views for every row, which makes
     * the list read-only.
     */
    public Boolean editable = true;

    //Metodo constructor
    public ProductosAdapter(MainApplication mainApplication, Context context, ArrayList<Producto> recyclerList, int tarjeta, Boolean editable) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        this.tarjeta = tarjeta;
        this.editable = editable;
    }

    // Se crea el ViewHolder que contendrá los elementos de la vista de cada fila del RecyclerView
    public class ProductosViewHolder extends RecyclerView.ViewHolder {

        public TextView txtProductoNombre;
        public Button btnMenos;
        public TextView txtUnidades;
        public Button btnMas;
        public TextView txtPrecio;
        public Button btnEliminar;

        public View vwPago;
        public TextView txtSolo;

        //La clase debe tener un constructor que reciba la vista
        //directamente del adapter
        public ProductosViewHolder(View itemView) {
            super(itemView);
            txtProductoNombre = itemView.findViewById(R.id.txt_nombre);
            btnMenos = itemView.findViewById(R.id.boton_menos);
            txtUnidades = itemView.findViewById(R.id.txt_unidades);
            btnMas = itemView.findViewById(R.id.boton_mas);
            txtPrecio = itemView.findViewById(R.id.txt_precio);
            btnEliminar = itemView.findViewById(R.id.btn_eliminar);

            vwPago = itemView.findViewById(R.id.vw_pago);
            txtSolo = itemView.findViewById(R.id.txt_solo);
        }

        public void bindTo(final Producto item, Resources resources, final int pos) {
            // The key card (id 19) hides the quantity, delete and payment controls.
            if (item.id == 19) {
                btnMenos.setVisibility(View.GONE);
                btnMas.setVisibility(View.GONE);
                btnEliminar.setVisibility(View.GONE);
                vwPago.setVisibility(View.GONE);
                txtSolo.setVisibility(View.GONE);
            }
            // A read-only list hides the same controls for every product. Any other row shows them
            // again, since a recycled row may have hidden them.
            if (!editable) {
                btnMenos.setVisibility(View.GONE);
                btnMas.setVisibility(View.GONE);
                btnEliminar.setVisibility(View.GONE);
                vwPago.setVisibility(View.GONE);
                txtSolo.setVisibility(View.GONE);
            } else if (item.id != 19) {
                btnMenos.setVisibility(View.VISIBLE);
                btnMas.setVisibility(View.VISIBLE);
                btnEliminar.setVisibility(View.VISIBLE);
                vwPago.setVisibility(View.VISIBLE);
                txtSolo.setVisibility(View.VISIBLE);
            }
            if (item != null) {
                // Dated products get the producto_dia text and fechaUso after their name, unless
                // their tipo is 5. A null tipo counts as not 5, so it also gets the date.
                if (item.datado && (item.tipo == null || item.tipo != 5))
                    txtProductoNombre.setText(item.nombre + " " + mainApplication.getString(R.string.producto_dia) + " " + item.fechaUso);
                else
                    txtProductoNombre.setText(item.nombre);

                // A tipoFormaPago of 0 or 1 hides the payment view and label even in an editable
                // row. Any other value leaves them as the steps above set them.
                if (item.tipoFormaPago == 1 || item.tipoFormaPago == 0) {
                    vwPago.setVisibility(View.GONE);
                    txtSolo.setVisibility(View.GONE);
                } else if (item.tipoFormaPago == 2) {
                }
                txtUnidades.setText(item.cantidad.toString() + "ud");
                // The line price is unit price times quantity. For example, precio 12.50 with
                // cantidad 3 gives 37.50 before formatoMoneda formats it.
                txtPrecio.setText(Funciones.formatoMoneda(item.precio.multiply(new BigDecimal(item.cantidad))));
                // Raises the delete button above its sibling views so it stays on top where they
                // overlap.
                btnEliminar.bringToFront();

                btnMas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The limit applies only when cantidadMax is non-zero, so 0 means no
                        // limit. With cantidadMax 4 and cantidad 4, the test 4 <= 4 holds, the
                        // toast shows because 4 <= 5, and the return keeps the quantity at 4. With
                        // cantidad 3 the check fails and the quantity becomes 4.
                        if (mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidadMax != 0
                                && mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidadMax <= mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidad) {
                            if (mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidadMax <= (mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidad + 1)) {
                                Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            return;
                        }
                        // Changes the cart's own product. The price line then reads item, which
                        // shows the new total only if recyclerList holds those same objects.
                        Producto producto = mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos);
                        producto.cantidad++;
                        txtUnidades.setText(Integer.toString(mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidad) + "ud");
                        txtPrecio.setText(Funciones.formatoMoneda(item.precio.multiply(new BigDecimal(item.cantidad))));
                        // The total label is a static view on CarritoActivity, so that screen must
                        // have set it before any of these buttons is used.
                        CarritoActivity.txtTotal.setText(mainApplication.getString(R.string.total) + " " + Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                    }
                });

                btnMenos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Never lowers the quantity below 1. Taking the product out entirely is
                        // left to the delete button.
                        if (mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidad > 1) {
                            Producto producto = mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos);
                            producto.cantidad--;
                            txtUnidades.setText(Integer.toString(mainApplication.carrito.tarjetas.get(tarjeta).productos.get(pos).cantidad) + "ud");
                            txtPrecio.setText(Funciones.formatoMoneda(item.precio.multiply(new BigDecimal(item.cantidad))));
                            CarritoActivity.txtTotal.setText(mainApplication.getString(R.string.total) + " " + Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                        }
                    }
                });

                btnEliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Nothing in the cart changes until the positive button is pressed; the
                        // negative button only closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
                        builder.setTitle(R.string.atencion);
                        builder.setMessage(R.string.eliminar_producto_carrito);
                        builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the tapped line from this card's list.
                                for (int i = 0; i < mainApplication.carrito.tarjetas.get(tarjeta).productos.size(); i++) {
                                    if (mainApplication.carrito.tarjetas.get(tarjeta).productos.get(i) == item) {
                                        mainApplication.carrito.tarjetas.get(tarjeta).productos.get(i).cantidad = 0;
                                        mainApplication.carrito.tarjetas.get(tarjeta).productos.get(i).fechaUso = "";
                                        mainApplication.carrito.tarjetas.get(tarjeta).productos.remove(i);

                                        Toast toast = Toast.makeText(mainApplication, R.string.producto_eliminado, Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();

                                        // Rebinds every row, so each row's listeners capture its
                                        // new pos after the removal.
                                        notifyDataSetChanged();
                                        CarritoActivity.txtTotal.setText(mainApplication.getString(R.string.total) + " " + Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                                    }
                                }
                                // When the card is left empty, the cart screen is restarted.
                                // context must be the CarritoActivity here, since it is cast,
                                // finished and then launched again with the same intent.
                                if (mainApplication.carrito.tarjetas.get(tarjeta).productos.isEmpty()) {
                                    ((CarritoActivity) context).finish();
                                    context.startActivity(((CarritoActivity) context).getIntent());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
    }

    //El metodo de arriba se llamará desde este metodo para que se creen
    // la cantidad de vistas y ViewHolder necesarios para la lista
    // Solo devolvemos listHolder
    @Override
    public ProductosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_productos, parent, false);
        ProductosViewHolder listHolder = new ProductosViewHolder(v);
        return listHolder;
    }

    //Actualiza el contenido de determinado elemento.
    //La posición la tienes con position
    @Override
    public void onBindViewHolder(ProductosViewHolder holder, int position) {
        // The bound position is also the index used to reach the cart in the button handlers,
        // which ties recyclerList order to the order of the card's products.
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    //Metodo para obtener la cantidad de elementos contenidos en la lista
    @Override
    public int getItemCount() {
        return (recyclerList.size());
    }
}

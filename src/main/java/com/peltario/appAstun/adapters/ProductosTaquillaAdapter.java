/*
 * Lists ProductoForfait items as cards that show the name and the price followed by "€". A tap on
 * a card adds one unit of that product to the shared cart on mainApplication.carrito, under a card
 * whose alias is the services string. Each bind builds two dialogs for its row: a purchase dialog
 * shown after a successful add, and a services dialog reached from it whose buttons switch
 * GrillaActivity fragments. The cart button and counter are static views on GrillaActivity, so
 * that activity must have set them before a card is tapped. With no persisted contact, a tap opens
 * LoginActivity instead.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.SkipassSeleccionaActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.ProductoForfait;

import java.util.List;

public class ProductosTaquillaAdapter extends RecyclerView.Adapter<ProductosTaquillaAdapter.ProductosTaquillaViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public MainApplication mainApplication;
    public Resources resources;
    public List<ProductoForfait> recyclerList;
    public String numero;
    /**
     * Index in mainApplication.carrito.tarjetas of the services card found by the search in the
     * click handler, which starts it from -1 on each tap. -1 means no card has been located.
     */
    private int posicion = -1;

    public ProductosTaquillaAdapter(MainApplication mainApplication, Context context, List<ProductoForfait> productos, String  numero) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = productos;
        this.resources = context.getResources();
        this.numero = numero;
    }

    @Override
    public ProductosTaquillaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_productos_taquilla, parent, false);
        return new ProductosTaquillaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductosTaquillaViewHolder holder, final int position) {
        // The item is taken from recyclerList, which is the caller's list held by reference, so
        // the caller must notify the adapter after changing it or positions can run past its end.
        holder.bindTo(this.recyclerList.get(position), this.resources, position);
    }

    @Override
    public int getItemCount() {
        return this.recyclerList.size();
    }

    public class ProductosTaquillaViewHolder extends RecyclerView.ViewHolder  {
        public TextView txtNombre;
        public TextView txtPrecio;
        public CardView cardTaquilla;
        public ProductosTaquillaViewHolder(View itemView) {
            super(itemView);
            txtNombre = (TextView) itemView.findViewById(R.id.txt_nombre);
            txtPrecio = (TextView) itemView.findViewById(R.id.txt_precio);
            cardTaquilla = (CardView) itemView.findViewById(R.id.card_taquilla);
        }

        public void bindTo(final ProductoForfait item, Resources resources, int position){

            txtNombre.setText(item.nombre);
            txtPrecio.setText(item.precio + "€" );

            // Both dialogs and their layouts are created again on every bind, using the context
            // given to the constructor. Showing a dialog needs a window, so that context has to be
            // an Activity rather than the application.
            final AlertDialog.Builder builderOtrosServicios = new AlertDialog.Builder(context);
            final AlertDialog dialogOtrosServicios = builderOtrosServicios.create();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View dialogLayout = inflater.inflate(R.layout.alert_otros_servicios, null);
            dialogOtrosServicios.setView(dialogLayout);
            final Button btnAlquiler = (Button) dialogLayout.findViewById(R.id.btn_alquiler);
            final Button btnTaquillas = (Button) dialogLayout.findViewById(R.id.btn_taquillas);
            final Button btnParking = (Button) dialogLayout.findViewById(R.id.btn_parking);

            // Each of the three service buttons passes a fixed fragment index to
            // GrillaActivity.cambiaFragment and then dismisses the services dialog.
            btnAlquiler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GrillaActivity.cambiaFragment(2);
                    dialogOtrosServicios.dismiss();
                }
            });

            btnTaquillas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GrillaActivity.cambiaFragment(4);
                    dialogOtrosServicios.dismiss();
                }
            });

            btnParking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GrillaActivity.cambiaFragment(5);
                    dialogOtrosServicios.dismiss();
                }
            });


            final AlertDialog.Builder builderCompra = new AlertDialog.Builder(context);
            final AlertDialog dialogCompra = builderCompra.create();
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View dialogLayoutCompra = inflater.inflate(R.layout.alert_compra, null);
            dialogCompra.setView(dialogLayoutCompra);
            final Button btnOtroForfait = (Button) dialogLayoutCompra.findViewById(R.id.btn_otro_forfait);
            final Button btnOtrosServicios = (Button) dialogLayoutCompra.findViewById(R.id.btn_otros_servicios);
            final Button btnPago = (Button) dialogLayoutCompra.findViewById(R.id.btn_pago);

            // The three purchase-dialog buttons each dismiss the purchase dialog after acting:
            // another skipass selection, the services dialog, or the cart screen.
            btnOtroForfait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SkipassSeleccionaActivity.class);
                    intent.putExtra("sin", true);
                    context.startActivity(intent);
                    dialogCompra.dismiss();
                }
            });

            btnOtrosServicios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The services dialog is shown before the purchase dialog is dismissed. Both
                    // belong to the same bind, so this chain only works within one row.
                    dialogOtrosServicios.show();
                    dialogCompra.dismiss();
                }
            });

            btnPago.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CarritoActivity.class);
                    context.startActivity(intent);
                    dialogCompra.dismiss();
                }
            });

            cardTaquilla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A persisted contact is required to buy; the cart is only changed in this
                    // branch.
                    if(mainApplication.getContactoPersist() != null) {

                        // Locate the cart card that groups services
                        posicion = -1;
                        // The loop does not stop at the first match, so if several cards share the
                        // services alias, the last one wins. For aliases [A, servicios,
                        // servicios], posicion ends at 2.
                        for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
                            if (mainApplication.carrito.tarjetas.get(i).alias.equals(mainApplication.getString(R.string.servicios)))
                                posicion = i;
                        }

                        // The cart stores Producto, so the ProductoForfait is copied field by
                        // field. A field added to either class is lost in the cart unless it is
                        // copied here too.
                        Producto producto = new Producto();
                        producto.id = item.id;
                        producto.idAux = item.idAux;
                        producto.nombre = item.nombre;
                        producto.productoTipoId = item.productoTipoId;
                        producto.productoCategoriaClienteId = item.productoCategoriaClienteId;
                        producto.imagenId = item.imagenId;
                        producto.duracionId = item.duracionId;
                        producto.precio = item.precio;
                        producto.precioRac = item.precioRac;
                        producto.datado = item.datado;
                        producto.ahorro = item.ahorro;
                        producto.descripcion = item.descripcion;
                        producto.cantidadMax = item.cantidadMax;
                        producto.tipoFormaPago = item.tipoFormaPago;
                        producto.seguro = item.seguro;


                        if (posicion != -1) {
                            // A true result from añadirProducto is treated as the quantity limit
                            // being exceeded and only a centred toast is shown. Otherwise the cart
                            // button shakes, grillaFocusedItem is reset to -1 and the purchase
                            // dialog opens.
                            if (mainApplication.carrito.tarjetas.get(posicion).añadirProducto(producto, 1)){
                                Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {

                                Animation animShake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                GrillaActivity.mBtnCarrito.startAnimation(animShake);
                                mainApplication.grillaFocusedItem = -1;

                                dialogCompra.show();

                            }
                        } else if (posicion == -1) {
                            // No services card exists yet, so a new one is made with an empty
                            // first argument and the services alias, flagged as servicios.
                            // Appending it puts it at the end, which is why the add below uses
                            // size() - 1.
                            TarjetasCarrito tarjetaSinFirmar = new TarjetasCarrito("", mainApplication.getString(R.string.servicios));
                            tarjetaSinFirmar.servicios = true;
                            mainApplication.carrito.tarjetas.add(tarjetaSinFirmar);

                            if (mainApplication.carrito.tarjetas.get(mainApplication.carrito.tarjetas.size() - 1).añadirProducto(producto, 1)){
                                Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {

                                Animation animShake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                GrillaActivity.mBtnCarrito.startAnimation(animShake);
                                mainApplication.grillaFocusedItem = -1;

                                dialogCompra.show();

                            }
                        }

                        // The cart button and counter are refreshed after every tap, whether or
                        // not the add succeeded. The counter is capped for display: a total of 100
                        // shows "99+", while 99 shows "99".
                        GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                        if (mainApplication.carrito.getTotalCantidad() > 99)
                            GrillaActivity.txtCarrito.setText("99+");
                        else
                            GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                    } else {
                        // Without a contact the product is not added; the user is sent to log in
                        // and must tap the card again afterwards.
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

}

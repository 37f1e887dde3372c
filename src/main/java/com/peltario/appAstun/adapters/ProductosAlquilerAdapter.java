/*
 * Shows rental products as cards with name and price. A tap adds a copy of the product to the
 * shared cart's services card, creating that card if it is missing, and then offers the next step
 * in a dialog. onBindViewHolder hands each ProductoForfait to bindTo, which builds both dialogs
 * and installs the card's click listener for that item. The click reads and changes the static
 * MainApplication.carrito and GrillaActivity's static cart button and counter, and reuses the
 * adapter-wide posicion field. With no stored contact, the tap opens LoginActivity and leaves the
 * cart untouched.
 */
package com.peltario.appAstun.adapters;

import android.app.Activity;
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

public class ProductosAlquilerAdapter extends RecyclerView.Adapter<ProductosAlquilerAdapter.ProductosAlquilerViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    /**
     * Used for the session check, the services alias string and the toasts shown on a refused add.
     */
    public MainApplication mainApplication;
    public List<ProductoForfait> recyclerList;
    public Resources resources;
    public String numero;
    /**
     * Index in MainApplication.carrito.tarjetas of the services card; -1 means none has been
     * found. This one field is shared by every holder of this adapter, and each scan below starts
     * it again from -1.
     */
    private int posicion = -1;

    public ProductosAlquilerAdapter(MainApplication application, Context c, List<ProductoForfait> listaItems, String n){
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainApplication = application;
        recyclerList = listaItems;
        resources = c.getResources();
        numero = n;
    }

    @Override
    public ProductosAlquilerAdapter.ProductosAlquilerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_productos_alquiler, parent, false);
        return new ProductosAlquilerAdapter.ProductosAlquilerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductosAlquilerViewHolder holder, int position) {
        // Each bind rebuilds the dialogs and reattaches the card listener, so a recycled holder
        // always acts on the product at its new position.
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    public class ProductosAlquilerViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public TextView txtPrecio;

        public CardView cardAlquiler;

        public ProductosAlquilerViewHolder(View itemView) {
            super(itemView);

            txtNombre = itemView.findViewById(R.id.txt_nombre);
            txtPrecio = itemView.findViewById(R.id.txt_precio);

            cardAlquiler = itemView.findViewById(R.id.card_alquiler);
        }

        /**
         * Builds fresh dialog objects on every bind, before any tap. Only the card listener shows
         * them: it shows dialogCompra after a successful add, and dialogOtrosServicios is shown
         * from dialogCompra's services button.
         */
        public void bindTo(final ProductoForfait producto, Resources res, final int n) {
            txtNombre.setText(producto.nombre);
            // Shows the raw precio value followed by the euro sign, unlike the cart total, which
            // goes through Funciones.formatoMoneda.
            txtPrecio.setText(producto.precio+"€");

            //DIALOG COMPRA OTROS SERVICIOS
            final AlertDialog dialogOtrosServicios = new AlertDialog.Builder(context).create();
            // This dialog is reached only through dialogCompra's "otros servicios" button, so it
            // is built here and captured by that listener.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vista = inflater.inflate(R.layout.alert_otros_servicios, null);
            dialogOtrosServicios.setView(vista);

            final Button mBtnAlquiler = vista.findViewById(R.id.btn_alquiler);
            final Button mBtnTaquilla = vista.findViewById(R.id.btn_taquillas);
            Button mBtnParking = vista.findViewById(R.id.btn_parking);

            // Each of the three buttons switches GrillaActivity to another fragment through its
            // static cambiaFragment and then closes this dialog.
            mBtnAlquiler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GrillaActivity.cambiaFragment(2);

                    dialogOtrosServicios.dismiss();
                }
            });

            mBtnTaquilla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GrillaActivity.cambiaFragment(4);

                    dialogOtrosServicios.dismiss();
                }
            });

            mBtnParking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GrillaActivity.cambiaFragment(5);

                    dialogOtrosServicios.dismiss();
                }
            });


            //DIALOG si otro skipass o otros servicios
            final AlertDialog dialogCompra = new AlertDialog.Builder(context).create();
            LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vista2 = inflater2.inflate(R.layout.alert_compra, null);
            dialogCompra.setView(vista2);

            Button mBtnOtroForfait = vista2.findViewById(R.id.btn_otro_forfait);
            Button mBtnOtrosServicios = vista2.findViewById(R.id.btn_otros_servicios);
            Button mBtnPago = vista2.findViewById(R.id.btn_pago);

            mBtnOtroForfait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "sin" extra is set to true. The cast below needs context to be an
                    // Activity, because the result of SKIPASS_ACTIVITY_REQUEST goes back to that
                    // activity.
                    Intent i = new Intent(context, SkipassSeleccionaActivity.class);
                    i.putExtra("sin", true);
                    ((Activity) context).startActivityForResult(i, GrillaActivity.SKIPASS_ACTIVITY_REQUEST);
                    dialogCompra.dismiss();
                }
            });

            mBtnOtrosServicios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogOtrosServicios.show();
                    dialogCompra.dismiss();
                }
            });

            mBtnPago.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //IR A CARRITO
                    Intent i = new Intent(context, CarritoActivity.class);
                    // Opens the cart screen for payment. Nothing in the cart is changed here.
                    context.startActivity(i);

                    dialogCompra.dismiss();
                }
            });


            cardAlquiler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-null persisted contact is taken as a logged-in user; any other case
                    // goes to the login branch.
                    if(mainApplication.getContactoPersist()!=null) {
                        posicion = -1;
                        // The loop has no break, so if several cards carry the services alias, the
                        // last one wins. For example, matches at 0 and 3 leave posicion at 3.
                        for(int i = 0; i<MainApplication.carrito.tarjetas.size();i++){
                            if(MainApplication.carrito.tarjetas.get(i).alias.equals(mainApplication.getString(R.string.servicios))){
                                posicion = i;
                            }
                        }

                        // Each tap builds a new Producto from the item's fields. A field added to
                        // ProductoForfait reaches the cart only if it is also copied here.
                        Producto p = new Producto();
                        p.id = producto.id;
                        p.idAux = producto.idAux;
                        p.nombre = producto.nombre;
                        p.productoTipoId = producto.productoTipoId;
                        p.productoCategoriaClienteId = producto.productoCategoriaClienteId;
                        p.imagenId = producto.imagenId;
                        p.duracionId = producto.duracionId;
                        p.precio = producto.precio;
                        p.precioRac = producto.precioRac;
                        p.datado = producto.datado;
                        p.ahorro = producto.ahorro;
                        p.descripcion = producto.descripcion;
                        p.cantidadMax = producto.cantidadMax;
                        p.tipoFormaPago = producto.tipoFormaPago;
                        p.seguro = producto.seguro;

                        if(posicion!=-1) {//Ya existe una tarjeta Generica,hay que añadirlo a esa
                            // A true return from añadirProducto is handled as a refused add and
                            // shows cantidad_excedida; false counts as added and shows the
                            // follow-up dialog.
                            if (MainApplication.carrito.tarjetas.get(posicion).añadirProducto(p, 1)) {
                                Toast toast1 = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                toast1.setGravity(Gravity.CENTER, 0, 0);
                                toast1.show();
                            } else {
                                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                GrillaActivity.mBtnCarrito.startAnimation(shake);
                                // Clears the grid's focused item after a successful add, before
                                // showing the next-step dialog.
                                MainApplication.grillaFocusedItem = -1;
                                dialogCompra.show();
                            }
                        }else if(posicion==-1) { //No hay tarjeta Genérica: crear la tarjeta y añadir el producto
                            TarjetasCarrito nueva = new TarjetasCarrito("",mainApplication.getString(R.string.servicios));
                            nueva.servicios = true;
                            MainApplication.carrito.tarjetas.add(nueva);
                            if (MainApplication.carrito.tarjetas.get(MainApplication.carrito.tarjetas.size() - 1).añadirProducto(p, 1)) {
                                Toast toast1 = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                toast1.setGravity(Gravity.CENTER, 0, 0);
                                toast1.show();
                            } else {
                                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                GrillaActivity.mBtnCarrito.startAnimation(shake);
                                MainApplication.grillaFocusedItem = -1;
                                dialogCompra.show();
                            }
                        }

                        //CAMBIAR ESTADO DEL BOTON
                        GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(MainApplication.carrito.getTotalPrecio()));
                        if(MainApplication.carrito.getTotalCantidad() > 99){
                            GrillaActivity.txtCarrito.setText("99+");
                        }else {
                            GrillaActivity.txtCarrito.setText(Integer.toString(MainApplication.carrito.getTotalCantidad()));
                        }

                    }else{//USUARIO SIN SESION
                        Intent i = new Intent(context, LoginActivity.class);
                        context.startActivity(i);
                    }

                }
            });
        }
    }
}

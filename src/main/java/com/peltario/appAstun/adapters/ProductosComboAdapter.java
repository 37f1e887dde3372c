/*
 * Shows combo products as cards. A tap adds a copy of the product to the cart card currently
 * chosen in GrillaActivity. The target card is found by matching this adapter's numero and the
 * text of GrillaActivity.mBtnSelTarjeta against every card in the static MainApplication.carrito.
 * A successful add shakes the cart button and opens a dialog leading to other service fragments.
 * When GrillaActivity.tarjetaSeleccionada is false, the tap adds nothing; it asks the user to pick
 * a card and shakes the selector button.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.ProductoForfait;

import java.util.List;

public class ProductosComboAdapter extends RecyclerView.Adapter<ProductosComboAdapter.ProductosComboViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public MainApplication mainApplication;
    public List<ProductoForfait> recyclerList;
    public Resources resources;
    /**
     * Compared with each cart card's numero to find the card that receives combo products.
     */
    public String numero;

    public ProductosComboAdapter(MainApplication application, Context c, List<ProductoForfait> listaItems, String n){
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainApplication = application;
        recyclerList = listaItems;
        resources = c.getResources();
        numero = n;
    }

    @NonNull
    @Override
    public ProductosComboViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_productos_combo, parent, false);
        return new ProductosComboViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductosComboViewHolder holder, int position) {
        // The listener is replaced on each bind, so the tap always uses the product now shown in
        // the row.
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    public class ProductosComboViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public TextView txtPrecio;

        public CardView cardCombos;

        public ProductosComboViewHolder(@NonNull View itemView) {
            super(itemView);

            txtNombre = itemView.findViewById(R.id.txt_nombre);
            txtPrecio = itemView.findViewById(R.id.txt_precio);

            cardCombos = itemView.findViewById(R.id.card_combo);
        }

        public void bindTo(final ProductoForfait producto, Resources res, final int n) {
            txtNombre.setText(producto.nombre);
            txtPrecio.setText(producto.precio+"€");

            // All cart state used here is static and is read when the tap happens, not at bind
            // time. The selected card can therefore change between bind and click.
            cardCombos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(GrillaActivity.tarjetaSeleccionada){
                        //BUSCAR LA TARJETA SELECCIONADA EN EL CARRITO
                        for(int i = 0; i < MainApplication.carrito.tarjetas.size(); i++){
                            if(MainApplication.carrito.tarjetas.get(i).numero.equals(numero)&&
                                    MainApplication.carrito.tarjetas.get(i).alias.equals(GrillaActivity.mBtnSelTarjeta.getText())){
                                //AÑADIR PRODUCTO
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

                                // Logs the copied product's name, id and price under the tag
                                // "prueba" at the wtf level.
                                Log.wtf("prueba","p: "+p.nombre+" "+p.id+" "+p.precio);

                                // A true return is treated as a refused add, shown as
                                // cantidad_excedida; on false the product is in the card.
                                if(MainApplication.carrito.tarjetas.get(i).añadirProducto(p,1)){
                                    Toast toast1 = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                    toast1.setGravity(Gravity.CENTER , 0, 0);
                                    toast1.show();
                                }else{
                                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                    GrillaActivity.mBtnCarrito.startAnimation(shake);
                                    MainApplication.grillaFocusedItem = -1;

                                    //DIALOG REDIRIGIR A SERVICIOS
                                    final AlertDialog dialogOtrosServicios = new AlertDialog.Builder(context).create();
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View vista = inflater.inflate(R.layout.alert_otros_servicios, null);
                                    dialogOtrosServicios.setView(vista);

                                    Button mBtnAlquiler = vista.findViewById(R.id.btn_alquiler);
                                    Button mBtnTaquilla = vista.findViewById(R.id.btn_taquillas);
                                    Button mBtnParking = vista.findViewById(R.id.btn_parking);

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

                                    dialogOtrosServicios.show();

                                    // Attaching this listener after show() still takes effect
                                    // before any tap, because both run in this same click handler.
                                    mBtnParking.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            GrillaActivity.cambiaFragment(5);

                                            dialogOtrosServicios.dismiss();
                                        }
                                    });

                                }
                            }

                            //CAMBIAR ESTADO DEL BOTON
                            GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(MainApplication.carrito.getTotalPrecio()));
                            if(MainApplication.carrito.getTotalCantidad() > 99){
                                GrillaActivity.txtCarrito.setText("99+");
                            }else {
                                GrillaActivity.txtCarrito.setText(Integer.toString(MainApplication.carrito.getTotalCantidad()));
                            }
                        }
                    }else{//NO HAY SELECCIONADA UNA TARJETA
                        // Explains that a card must be selected first. The positive button
                        // triggers the selector button's own click handler programmatically.
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle(R.string.forfait_selecciona);
                        alertDialogBuilder.setMessage(R.string.forfait_selecciona_texto);

                        // set positive button: SELECCIONAR
                        alertDialogBuilder.setPositiveButton(R.string.seleccionar,new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int id) {
                                GrillaActivity.mBtnSelTarjeta.performClick();
                            }
                        });

                        // set negative button: CANCELAR
                        alertDialogBuilder.setNegativeButton(R.string.cancelar,new DialogInterface.OnClickListener(){
                            // Empty handler: the dialog button only closes the dialog.
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });

                        // create and show alert dialog
                        alertDialogBuilder.show();

                        // Shakes the selector button as well, to point the user at the control
                        // they need.
                        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                        GrillaActivity.mBtnSelTarjeta.startAnimation(shake);
                    }
                }
            });
        }
    }
}

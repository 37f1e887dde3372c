/*
 * Binds a RecyclerView of Producto offers. Each card shows name and description split out of an
 * HTML-like string, the prices and a saving percentage, plus a unit counter and an add button.
 * Added products go into every cart tarjeta whose numero equals this adapter's numero. Shared
 * state is static: MainApplication.carrito holds the cart, and GrillaActivity supplies the cart
 * button, the card button, the count text and the tarjetaSeleccionada flag, so those must be set
 * before holders are created. Undated products are added in one call with the counter's quantity.
 * Dated ones open a date dialog and add one item per unit on consecutive days. After adding, the
 * cart button shows the total price and the count text the total quantity.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class ServiciosGrillaAdapter
        extends RecyclerView.Adapter<ServiciosGrillaAdapter.ServiciosGrillaViewHolder> {

    /**
     * Must be a GrillaActivity, because the click handlers cast it to that type to load the shake
     * animation.
     */
    private Context context;
    private Resources resources;
    private LayoutInflater mInflater;
    private ListItemClickListener itemClickListener;
    private MainApplication mainApplication;

    /**
     * Card number matched with equals against each cart tarjeta. No match means nothing is added,
     * and several matches each receive the products.
     */
    private String numero;
    private List<Producto> recyclerList;
    /**
     * Milliseconds since the epoch, passed to DatePicker.setMinDate as the earliest pickable day.
     */
    private long fechaInicio;
    /**
     * Milliseconds since the epoch, passed to DatePicker.setMaxDate as the latest pickable day.
     */
    private long fechaFin;
    /**
     * Latest usage date accepted in the dated flow. Items whose computed date falls after it are
     * dropped without a message.
     */
    private Date fechaFinDate;

    public ServiciosGrillaAdapter(MainApplication app, Context context, List<Producto> recyclerList,
                                  long fechaInicio, long fechaFin, Date fechaFinDate, String numero) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = app;
        this.recyclerList = recyclerList;
        this.fechaFin = fechaFin;
        this.fechaInicio = fechaInicio;
        this.numero = numero;
        this.fechaFinDate = fechaFinDate;
    }

    @Override
    public ServiciosGrillaViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false so RecyclerView attaches the view itself while layout params still
        // come from the parent.
        View mItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_servicios, parent, false);

        return new ServiciosGrillaViewHolder(mItemView);
    }

    /**
     * Carries the same API requirement as bindTo, which it calls.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBindViewHolder(final ServiciosGrillaViewHolder holder, final int position) {
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    /**
     * Inner, non-static class so its click handlers can read the adapter's numero, context, date
     * bounds and mainApplication.
     */
    public class ServiciosGrillaViewHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced with a new picker each time the date dialog opens; the Aceptar handler reads
         * whichever picker was assigned last.
         */
        public DatePicker dp;
        public TextView mTxtTitulo;
        public ImageView vwImagen;
        public TextView mTxtNombre;
        public TextView mTxtDescripcion;
        public TextView mTxtPrecioRac;
        public TextView mTxtPrecio;
        public TextView mTxtAhorro;
        public TextView mTxtUds;
        public Button btnMas;
        public Button btnMenos;
        public Button mBtnAdd;
        public CardView cardView;
        public Button botonCarrito;
        public Button botonSkipass;
        public TextView mTxtCarrito;

        public ServiciosGrillaViewHolder(View v) {
            super(v);
            mTxtTitulo = (TextView) v.findViewById(R.id.txt_titulo);
            vwImagen = (ImageView) v.findViewById(R.id.vw_imagen);
            mTxtNombre = (TextView) v.findViewById(R.id.txt_nombre);
            mTxtDescripcion = (TextView) v.findViewById(R.id.txt_descripcion);
            mTxtPrecioRac = (TextView) v.findViewById(R.id.txt_precio_rac);
            mTxtPrecio = (TextView) v.findViewById(R.id.txt_precio_numero);
            mTxtAhorro = (TextView) v.findViewById(R.id.txt_ahorro);
            mTxtUds = (TextView) v.findViewById(R.id.txt_uds);
            btnMas = (Button) v.findViewById(R.id.btn_mas);
            btnMenos = (Button) v.findViewById(R.id.btn_menos);
            mBtnAdd = (Button) v.findViewById(R.id.btn_add);
            cardView = (CardView) v.findViewById(R.id.card_view);
            // These three are read from GrillaActivity's static fields once, when the holder is
            // constructed, and kept for the holder's lifetime.
            botonCarrito = GrillaActivity.mBtnCarrito;
            botonSkipass = GrillaActivity.mBtnSelTarjeta;
            mTxtCarrito = GrillaActivity.txtCarrito;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void bindTo(final Producto item, Resources resources, final int position) {
            // With a null item nothing is rebound, so the holder keeps the previous item's text
            // and listeners.
            if (item != null) {
                mTxtTitulo.setText(item.nombre);
                // The description is split at the bold end tag. For example, "<b>Forfait</b> Día
                // completo.<br>" gives name "Forfait" and remainder " Día completo.<br>". If there
                // is no end tag, the array has one element and the description becomes empty.
                String[] temp = (item.descripcion.split("</b>"));
                mTxtNombre.setText(temp[0].replace("<b>", ""));

                // Every dot and every <br> is stripped, and only a single leading space is then
                // removed. The example above ends as "Día completo".
                String texto = (temp.length > 1 ? temp[1] : "").replace(".", "").replace("<br>", "");
                if (texto.startsWith(" "))
                    texto = texto.replaceFirst(" ", "");
                mTxtDescripcion.setText(texto);
                mTxtPrecioRac.setText("Valor de referencia: " + Funciones.formatoMoneda(item.precioRac));

                mTxtPrecio.setText(Funciones.formatoMoneda(item.precio));
                BigDecimal porcentajeAhorro = item.ahorro;
                // Uses BigDecimal.toString, so the value's scale shows: a saving of 15.50 prints
                // as "AHORRO: 15.50%".
                mTxtAhorro.setText("AHORRO: " + porcentajeAhorro.toString() + "%");


                // Listeners are reassigned on every bind so a recycled holder acts on its current
                // item. The count is parsed back from the TextView on each tap: 4 becomes 5, and
                // at 5 nothing changes.
                btnMas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Integer.parseInt(mTxtUds.getText().toString()) < 5) {
                            int unidades = Integer.parseInt(mTxtUds.getText().toString()) + 1;
                            mTxtUds.setText(String.valueOf(unidades));
                        }
                    }
                });

                // Stops at 1: from 2 the count goes to 1, and further taps do nothing. Together
                // with the plus button this keeps the count in 1..5 if it starts there.
                btnMenos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Integer.parseInt(mTxtUds.getText().toString()) > 1) {
                            int unidades = Integer.parseInt(mTxtUds.getText().toString()) - 1;
                            mTxtUds.setText(String.valueOf(unidades));
                        }
                    }
                });

                mBtnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is added until GrillaActivity has flagged a selected card; the
                        // else branch prompts for one instead.
                        if (GrillaActivity.tarjetaSeleccionada) {

                            // Undated products are added once with the whole quantity; dated ones
                            // go through the date dialog below.
                            if (!item.datado) {

                                // The cart gets a new Producto copied field by field, so it never
                                // holds the grid's own object. tipo is forced to 4, and the usage
                                // date is the configured start date formatted by
                                // WebService.dateToString.
                                Producto objectoNuevo = new Producto();
                                objectoNuevo.nombre = item.nombre;
                                objectoNuevo.datado = item.datado;
                                objectoNuevo.id = item.id;
                                objectoNuevo.cantidadMax = item.cantidadMax;
                                objectoNuevo.precio = item.precio;
                                objectoNuevo.descripcion = item.descripcion;
                                objectoNuevo.tipo = 4;
                                objectoNuevo.fechaUso = WebService.dateToString(mainApplication.resultadoConfiguracion.fechaInicio);

                                for (int a = 0; a < MainApplication.carrito.tarjetas.size(); a++) {
                                    if (MainApplication.carrito.tarjetas.get(a).numero.equals(numero)) {

                                        // Going by the toasts, a true return means the card
                                        // refused the product because of its maximum. False means
                                        // it was added, which also shakes the cart button.
                                        if (MainApplication.carrito.tarjetas.get(a).añadirProducto(objectoNuevo, Integer.parseInt(mTxtUds.getText().toString()))) {
                                            Toast toast = Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } else {
                                            Toast toast = Toast.makeText(mainApplication, "Añadido al carrito", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                            Animation shake = AnimationUtils.loadAnimation((GrillaActivity) context, R.anim.shake);
                                            botonCarrito.startAnimation(shake);
                                        }
                                    }
                                }

                                // Totals are refreshed after the scan whether or not anything was
                                // added.
                                botonCarrito.setText(Funciones.formatoMoneda(MainApplication.carrito.getTotalPrecio()));

                                // The badge caps its text: a total of 120 shows "99+", while 37
                                // shows "37".
                                if (MainApplication.carrito.getTotalCantidad() > 99) {
                                    GrillaActivity.txtCarrito.setText("99+");
                                } else {
                                    GrillaActivity.txtCarrito.setText(Integer.toString(MainApplication.carrito.getTotalCantidad()));
                                }

                            } else {
                                // The dialog is built on the root view's context rather than the
                                // adapter's stored one.
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());

                                // Spinner-only picker, limited to fechaInicio..fechaFin through
                                // setMinDate and setMaxDate.
                                dp = new DatePicker(builder.getContext());

                                dp.setCalendarViewShown(false);
                                dp.setMinDate(fechaInicio);
                                dp.setMaxDate(fechaFin);

                                builder.setView(dp);
                                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // On Aceptar, each matching card gets one product per
                                        // unit. The b-th unit is dated b days after the picked
                                        // day, so a count of 3 yields the picked day and the next
                                        // two.
                                        for (int a = 0; a < MainApplication.carrito.tarjetas.size(); a++) {
                                            if (MainApplication.carrito.tarjetas.get(a).numero.equals(numero)) {
                                                for (int b = 0; b < Integer.parseInt(mTxtUds.getText().toString()); b++) {

                                                    Producto objetoNuevo = new Producto();
                                                    objetoNuevo.nombre = item.nombre;
                                                    objetoNuevo.datado = item.datado;
                                                    objetoNuevo.id = item.id;
                                                    objetoNuevo.cantidadMax = item.cantidadMax;
                                                    objetoNuevo.precio = item.precio;
                                                    objetoNuevo.descripcion = item.descripcion;
                                                    objetoNuevo.tipo = 4;
                                                    // tipoFormaPago is copied in this branch; the
                                                    // undated branch leaves it unset.
                                                    objetoNuevo.tipoFormaPago = item.tipoFormaPago;


                                                    // DatePicker months are 0-based, so getMonth()+1 is
                                                    // the calendar month. Past the month's length the
                                                    // day wraps and the month becomes getMonth()+2. For
                                                    // example, April (getMonth 3) day 30 with b = 2
                                                    // gives 32 > 30, hence day 2 of month 5. With the
                                                    // count at most 5, b is at most 4, so one wrap is
                                                    // always enough.
                                                    if ((dp.getMonth() + 1 == 1) || (dp.getMonth() + 1 == 3) || (dp.getMonth() + 1 == 5) || (dp.getMonth() + 1 == 7) || (dp.getMonth() + 1 == 8) || (dp.getMonth() + 1 == 10) || (dp.getMonth() + 1 == 12)) {
                                                        if ((dp.getDayOfMonth() + b) > 31) {
                                                            objetoNuevo.fechaUso = ((dp.getDayOfMonth() + b) - 31) + "/" + (dp.getMonth() + 2) + "/" + dp.getYear();
                                                        } else {
                                                            objetoNuevo.fechaUso = (dp.getDayOfMonth() + b) + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                                                        }
                                                    } else if ((dp.getMonth() + 1 == 4) || (dp.getMonth() + 1 == 6) || (dp.getMonth() + 1 == 9) || (dp.getMonth() + 1 == 11)) {
                                                        if ((dp.getDayOfMonth() + b) > 30) {
                                                            objetoNuevo.fechaUso = ((dp.getDayOfMonth() + b) - 30) + "/" + (dp.getMonth() + 2) + "/" + dp.getYear();
                                                        } else {
                                                            objetoNuevo.fechaUso = (dp.getDayOfMonth() + b) + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                                                        }
                                                    } else if ((dp.getMonth() + 1 == 2)) {
                                                        // Gregorian leap rule: February has 29 days in years
                                                        // divisible by 4, except those divisible by 100 but
                                                        // not by 400, which get 28.
                                                        if (dp.getYear() % 4 == 0) {
                                                            if (dp.getYear() % 100 == 0) {
                                                                if (dp.getYear() % 400 == 0) {
                                                                    if ((dp.getDayOfMonth() + b) > 29) {
                                                                        objetoNuevo.fechaUso = ((dp.getDayOfMonth() + b) - 29) + "/" + (dp.getMonth() + 2) + "/" + dp.getYear();
                                                                    } else {
                                                                        objetoNuevo.fechaUso = (dp.getDayOfMonth() + b) + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                                                                    }
                                                                } else {
                                                                    if ((dp.getDayOfMonth() + b) > 28) {
                                                                        objetoNuevo.fechaUso = ((dp.getDayOfMonth() + b) - 28) + "/" + (dp.getMonth() + 2) + "/" + dp.getYear();
                                                                    } else {
                                                                        objetoNuevo.fechaUso = (dp.getDayOfMonth() + b) + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                                                                    }
                                                                }
                                                            } else {
                                                                if ((dp.getDayOfMonth() + b) > 29) {
                                                                    objetoNuevo.fechaUso = ((dp.getDayOfMonth() + b) - 29) + "/" + (dp.getMonth() + 2) + "/" + dp.getYear();
                                                                } else {
                                                                    objetoNuevo.fechaUso = (dp.getDayOfMonth() + b) + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                                                                }
                                                            }
                                                        } else {
                                                            if ((dp.getDayOfMonth() + b) > 28) {
                                                                objetoNuevo.fechaUso = ((dp.getDayOfMonth() + b) - 28) + "/" + (dp.getMonth() + 2) + "/" + dp.getYear();
                                                            } else {
                                                                objetoNuevo.fechaUso = (dp.getDayOfMonth() + b) + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                                                            }
                                                        }
                                                    }

                                                    // The d/M/yyyy string is parsed and reformatted
                                                    // through WebService, so fechaUso ends in the same
                                                    // format as in the undated branch.
                                                    objetoNuevo.fechaUso = WebService.dateToString(WebService.stringToDate(objetoNuevo.fechaUso));

                                                    // Each unit is checked on its own. If fechaFinDate
                                                    // is one day after the picked day and the count is
                                                    // 4, only the first two units are added.
                                                    if (fechaFinDate.getTime() >= WebService.stringToDate(objetoNuevo.fechaUso).getTime()) {
                                                        // Each day is added as its own product with quantity
                                                        // 1, so a refusal or a toast happens per unit.
                                                        if (MainApplication.carrito.tarjetas.get(a).añadirProducto(objetoNuevo, 1)) {
                                                            Toast toast = Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT);
                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                            toast.show();
                                                        } else {
                                                            Toast toast = Toast.makeText(mainApplication, "Añadido al carrito", Toast.LENGTH_SHORT);
                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                            toast.show();

                                                            Animation shake = AnimationUtils.loadAnimation((GrillaActivity) context, R.anim.shake);
                                                            botonCarrito.startAnimation(shake);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Totals and badge are refreshed once, after all cards and
                                        // units are processed.
                                        botonCarrito.setText(Funciones.formatoMoneda(MainApplication.carrito.getTotalPrecio()));

                                        if (MainApplication.carrito.getTotalCantidad() > 99) {
                                            GrillaActivity.txtCarrito.setText("99+");
                                        } else {
                                            GrillaActivity.txtCarrito.setText(Integer.toString(MainApplication.carrito.getTotalCantidad()));
                                        }
                                    }
                                });
                                // Cancelar only closes the dialog; nothing is added.
                                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });


                                // Nothing reaches the cart until Aceptar is pressed.
                                builder.show();
                            }
                        } else {
                            // With no selected card, the user is told to pick one and the
                            // card-selection button shakes.
                            Toast toast = Toast.makeText(mainApplication, "Selecciona un skipass", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            Animation shake = AnimationUtils.loadAnimation((GrillaActivity) context, R.anim.shake);
                            botonSkipass.startAnimation(shake);
                        }
                    }
                });
            }
        }
    }
}

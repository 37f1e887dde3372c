/*
 * Shows one button per payment method; a tap registers the sale with that method and opens the
 * payment page. The sale (Venta) and the terms flag condiciones come from the constructor and are
 * shared by every row. With condiciones true, a tap writes the method id into the shared Venta,
 * serializes it with Gson and sends it from a new thread through WebService.nuevaVenta. A
 * successful reply opens WebViewActivity with a URL built from the returned sale id. With
 * condiciones false, only a toast is shown.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.WebViewActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.FormasPago;
import com.peltario.appAstun.webservice.model.RespuestaNuevaVenta;
import com.peltario.appAstun.webservice.model.Venta;

import java.util.List;

/**
 * Adapter para el listado de formas de pago
 * @see List
 */
public class FormaPagoAdapter extends RecyclerView.Adapter<FormaPagoAdapter.FormaPagoViewHolder> {
    public List<FormasPago> recyclerList;
    public MainApplication mainApplication;

    public Context context;
    public Resources resources;

    public LayoutInflater inflater;
    /**
     * Shared by all rows and changed on each tap, so formaPagoId holds the id of the last method
     * tapped.
     */
    public  Venta venta;
    /**
     * Public, so the owner may change it after construction; each tap reads its value at that
     * moment.
     */
    public boolean condiciones;


    public FormaPagoAdapter(MainApplication mainApplication, Context context, List<FormasPago> recyclerList, Venta venta, final boolean condiciones) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        resources = context.getResources();
        this.venta = venta;
        this.condiciones = condiciones;
    }

    /**
     * Setea el layout del adapter
     * @param viewGroup ViewGroup
     * @param viewType int
     * @return FormaPagoViewHolder
     */
    @Override
    public FormaPagoAdapter.FormaPagoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_formapago, viewGroup, false);

        return new FormaPagoViewHolder(v);
    }


    @Override
    public void onBindViewHolder(FormaPagoAdapter.FormaPagoViewHolder holder, final int position) {
        FormasPago item = recyclerList.get(position);
        holder.bindTo(item, resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    public class FormaPagoViewHolder extends RecyclerView.ViewHolder {
        public Button btnAdd;

        public FormaPagoViewHolder(View view) {
            super(view);
            btnAdd = (Button) view.findViewById(R.id.btn_forma_pago);
        }

        public void bindTo(final FormasPago item, Resources resources, final int position) {
            btnAdd.setText(item.nombre);
            // Method id 2 gets the app logo at the start of the button; every other id clears the
            // drawables, which matters because buttons are recycled between rows.
            if (item.formaPagoId == 2){
                btnAdd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo, 0, 0, 0);
            } else {
                btnAdd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(condiciones) {
                        final Gson gson = new Gson();
                        venta.formaPagoId = item.formaPagoId;
                        // Serialized on the UI thread before the worker starts, so the request
                        // carries the sale exactly as it was at the tap.
                        final String Json = gson.toJson(venta);

                        // The network call runs off the main thread, where Android does not allow
                        // networking.
                        new Thread(new Runnable() {
                            public void run() {
                                // Authenticates with the ticket of the persisted login, which must
                                // be present by the time of the tap.
                                RespuestaNuevaVenta respuesta = WebService.nuevaVenta(mainApplication.getLoginPersist().ticket, Json);
                                // error is compared as the string "0"; a failed call (null) or
                                // any other value ends the thread with no message to the user.
                                if (respuesta != null && respuesta.error.equals("0")){

                                    // The hash is computed from the sale id as decimal text and
                                    // becomes the h parameter of the URL.
                                    String hash = Funciones.getHashUrlPaso1(Integer.toString(respuesta.resultado.ventaId));

                                    // The base comes from the system property appastun.url.pago,
                                    // with a built-in fallback; ventaId 42 yields base +
                                    // "?o=42&h=" + hash.
                                    String urlCompra = System.getProperty("appastun.url.pago", "https://www.estacion-esqui.example/recargasApp/appPrevioPago.aspx").concat("?o=")
                                            .concat(Integer.toString(respuesta.resultado.ventaId))
                                            .concat("&h=")
                                            .concat(hash);

                                    Log.wtf("prueba", "id: " + respuesta.resultado.ventaId);
                                    Log.wtf("prueba", "url: " + urlCompra);

                                    // Started from the worker thread; the Intent carries both the
                                    // full url and the numeric ventaId.
                                    Intent i = new Intent(context, WebViewActivity.class);
                                    i.putExtra("url", urlCompra);
                                    i.putExtra("ventaId", respuesta.resultado.ventaId);
                                    context.startActivity(i);
                                }
                            }
                        }).start();

                    }else {
                        // Terms not accepted: no request is made, and the toast is centered on the
                        // screen.
                        Toast toast = Toast.makeText(mainApplication, R.string.condiciones_pago, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

        }
    }
}

/*
 * Lets the user pick a skipass card and returns the choice to the calling screen as a result with
 * "numTarjeta" and "aliasTarjeta" extras. Each load asks the web service for the contact's cards.
 * On success it displays the application cart's own card list through the inner adapter, so the
 * click handlers and the adapter all index that one list. A scanned QR number passed in the intent
 * either selects a matching card at once or opens the add-card screen. Another button adds a
 * numberless "new forfait" entry, attaches the first skipass product on a worker thread and
 * finishes. Long-pressing a numberless entry removes it from the cart.
 */
package com.peltario.appAstun.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.funciones.TarjetaSkidata;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetaElimina;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetas;
import com.peltario.appAstun.webservice.model.RespuestaProductos;

import java.util.List;

public class SkipassSeleccionaActivity extends BaseActivity {

    /**
     * Request code for SkipassNuevoActivity; onActivityResult reloads the list only when this code
     * comes back with RESULT_OK.
     */
    private static int SKIPASS_NUEVO_REQUEST = 1255;


    private TextView mTxtListVacia;
    private View mVwLista;
    private ListView mLstSkipass;
    private Button mBtnIntroducirSkipass;
    private Button mBtnNuevoSkipass;
    private View mVwCargando;
    private View mVwListaVacia;
    private MainApplication mainApplication;
    /**
     * Set in onPostExecute to the very list object held in mainApplication.carrito.tarjetas, and
     * null until the first successful load, which is why the adapter checks it for null.
     */
    private List<TarjetasCarrito> tarjetas;
    private SkipassAdapter skipassAdapter;
    /**
     * True unless the intent carries "sin" set to true; when true, the create button is hidden and
     * the adapter hides rows whose number is empty.
     */
    public boolean Snowtrack = false;
    /**
     * Card number from a QR scan, read from the intent in onCreate; cargarSkipass sets it to ""
     * after acting on it, so later reloads ignore it.
     */
    private String tarjetaScanQr;
    /**
     * Index of the cart entry whose number matches the scanned one; -1 means no match was found.
     */
    private int tarjetaQrEncontrada = -1;
    /**
     * Number appended to the new-forfait alias. It is static, so every instance shares it;
     * onCreate resets it to 1, creation raises it past numbers in use and deletion can lower it.
     */
    private static int posicion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_skipass_selecciona);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // May be null when the caller passed no scan; Funciones.stringNullOrEmpty guards every
        // use.
        tarjetaScanQr = getIntent().getStringExtra("tarjetaScanQr");
        posicion = 1;

        mainApplication = ((MainApplication) getApplication());
        mainApplication.reloadIdNeeded(this);

        Toolbar.getToolbar(this).setBtnUsuarioVisibility(View.GONE);

        mTxtListVacia = (TextView) findViewById(R.id.txt_list_vacia);
        mVwLista = findViewById(R.id.vw_lista);
        mLstSkipass = (ListView) findViewById(R.id.lst_skipass);
        mBtnIntroducirSkipass = (Button) findViewById(R.id.btn_nuevo_skipass);
        mBtnNuevoSkipass = (Button) findViewById(R.id.btn_no_tengo_skipass);
        mVwCargando = findViewById(R.id.vw_cargando);
        mVwListaVacia = findViewById(R.id.vw_list_vacia);

        mBtnIntroducirSkipass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SkipassSeleccionaActivity.this, SkipassNuevoActivity.class);
                // The scanned number is forwarded only when present, so the add screen can prefill
                // it.
                if(!Funciones.stringNullOrEmpty(tarjetaScanQr)){
                    intent.putExtra("tarjetaScanQr", tarjetaScanQr);
                }
                startActivityForResult(intent, SKIPASS_NUEVO_REQUEST);
            }
        });

        mBtnNuevoSkipass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVwCargando.setVisibility(View.VISIBLE);
                // The outer loop repeats the inner scan once per cart entry, so aliases in any
                // order are skipped. Example: aliases "<nuevo_forfait> 2" then "<nuevo_forfait> 1"
                // with posicion 1: the first pass matches only at j=1, giving 2; the second pass
                // matches at j=0, giving 3.
                for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
                    for (int j = 0; j < mainApplication.carrito.tarjetas.size(); j++) {
                        if (mainApplication.carrito.tarjetas.get(j).alias.equals(getString(R.string.nuevo_forfait) + " " + posicion)) {
                            posicion++;
                        }
                    }
                }
                // The caller receives an empty number and the alias just computed for the new
                // entry.
                final Intent returnIntent = new Intent();
                returnIntent.putExtra("numTarjeta", "");
                returnIntent.putExtra("aliasTarjeta", getString(R.string.nuevo_forfait) + " " + posicion);
                // Created here but filled in on the worker thread from the first product the web
                // service returns.
                final Producto producto = new Producto();
                // The new entry has an empty number and nuevo set to true. It is added here, on the
                // UI thread, because the cart's list backs the shown list; the worker below finds
                // it again by its alias to attach the first skipass product.
                mainApplication.carrito.tarjetas.add(new TarjetasCarrito("", getString(R.string.nuevo_forfait) + " " + posicion, true));
                // The adapter is null when no list was bound yet, that is, after a failed load or
                // while the cart was empty.
                if (skipassAdapter != null) {
                    skipassAdapter.notifyDataSetChanged();
                }

                // The product lookup is a network call, so it runs on a separate thread rather
                // than the UI thread.
                Thread worker2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Finds the entry just added by its alias and calls getSkipass once for
                        // each entry carrying that alias.
                        for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
                            if (mainApplication.carrito.tarjetas.get(i).alias.equals(getString(R.string.nuevo_forfait) + " " + posicion)) {
                                final RespuestaProductos skipass = WebService.getSkipass(mainApplication.getLoginPersist().ticket);
                                // Only the first product of the response is copied. Its tipo is
                                // forced to 0, and it is added to the entry with quantity 1.
                                if (skipass != null && skipass.resultado.productos.size() != 0) {
                                    producto.id = skipass.resultado.productos.get(0).id;
                                    producto.nombre = skipass.resultado.productos.get(0).nombre;
                                    producto.precio = skipass.resultado.productos.get(0).precio;
                                    producto.imagenId = skipass.resultado.productos.get(0).imagenId;
                                    producto.precioRac = skipass.resultado.productos.get(0).precioRac;
                                    producto.datado = skipass.resultado.productos.get(0).datado;
                                    producto.ahorro = skipass.resultado.productos.get(0).ahorro;
                                    producto.cantidadMax = skipass.resultado.productos.get(0).cantidadMax;
                                    producto.tipoFormaPago = skipass.resultado.productos.get(0).tipoFormaPago;
                                    producto.productoTipoId = skipass.resultado.productos.get(0).productoTipoId;
                                    producto.tipo = 0;
                                    mainApplication.carrito.tarjetas.get(i).añadirProducto(producto, 1);
                                }
                                else {
                                    // The dialog has to be built on the UI thread, so it is posted
                                    // from the worker.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(SkipassSeleccionaActivity.this)
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setTitle(R.string.dlg_error_title)
                                                    .setMessage(R.string.error_generico)
                                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        // Runs whether or not a product was attached, so the caller gets the new
                        // alias either way, and the entry stays in the cart.
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                        // Raised after finish so that the next new entry, even in a later
                        // instance, starts one number higher.
                        posicion++;
                    }
                });
                worker2.start();
            }
        });

        // Both panes stay hidden until cargarSkipass decides which one to show.
        mVwLista.setVisibility(View.INVISIBLE);
        mVwListaVacia.setVisibility(View.INVISIBLE);

        mLstSkipass.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mVwCargando.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                // The position indexes tarjetas, which is the cart list itself once loaded.
                intent.putExtra("numTarjeta", tarjetas.get(position).numero);
                intent.putExtra("aliasTarjeta", tarjetas.get(position).alias);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

        });

        mLstSkipass.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only entries numbered "3 €" or "" can be removed this way. That is the text
                // getView shows for numberless rows. For any other entry, returning true consumes
                // the long press and nothing happens.
                if (tarjetas.get(position).numero.equals("3 €") || tarjetas.get(position).numero.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                    builder.setTitle(getString(R.string.forfait_eliminar));
                    builder.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the third space-separated word of the alias as its number; a
                            // shorter alias or a non-numeric word throws. If that number is below
                            // posicion, posicion drops to it, so the freed number is reused.
                            // Example: posicion 5 and the deleted alias ends in 3 give posicion 3.
                            if (posicion > Integer.parseInt(mainApplication.carrito.tarjetas.get(position).alias.split(" ")[2])) {
                                posicion = Integer.parseInt(mainApplication.carrito.tarjetas.get(position).alias.split(" ")[2]);
                            }
                            // Removing from the cart also removes from tarjetas, since both names
                            // refer to one list.
                            mainApplication.carrito.tarjetas.remove(position);
                            skipassAdapter.notifyDataSetChanged();
                            // Resets the text of GrillaActivity's static card-selection button
                            // once the entry is removed.
                            GrillaActivity.mBtnSelTarjeta.setText("FORFAIT");
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A true "sin" extra shows the create button; any other case, including no extras at
            // all, hides it and turns Snowtrack on.
            if (extras.containsKey("sin") && extras.getBoolean("sin")) {
                mBtnNuevoSkipass.setVisibility(View.VISIBLE);
            }
            else {
                mBtnNuevoSkipass.setVisibility(View.GONE);
                Snowtrack = true;
            }
        }
        else {
            mBtnNuevoSkipass.setVisibility(View.GONE);
            Snowtrack = true;
        }
        cargarSkipass();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainApplication.reloadIdNeeded(this);
    }

    /**
     * Shows the loading view and fetches the contact's cards off the UI thread, then either
     * reports an error or binds the cart list. Called from onCreate, after the add screen returns
     * RESULT_OK, and after a delete the server accepts.
     */
    private void cargarSkipass() {
        mVwCargando.setVisibility(View.VISIBLE);
        AsyncTask<Object, Void, RespuestaContactoTarjetas> task = new AsyncTask<Object, Void, RespuestaContactoTarjetas>() {
            @Override
            protected RespuestaContactoTarjetas doInBackground(Object... params) {
                // Any exception is logged and turned into null, which onPostExecute reports with
                // the generic error text.
                try {
                    return WebService.getContactoTarjetas(SkipassSeleccionaActivity.this.mainApplication.getLoginPersist().ticket, SkipassSeleccionaActivity.this.mainApplication.getContactoPersist().id);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(RespuestaContactoTarjetas respuesta) {
                // Once the activity is finishing, no dialog or view change is attempted.
                if (!SkipassSeleccionaActivity.this.isFinishing()) {
                    String err = null;

                    // A null response or error field gives the generic text. An error other than
                    // "0", or a missing result or card list, shows the server's message when it is
                    // non-empty and the generic text otherwise.
                    if (respuesta == null || respuesta.error == null) {
                        err = SkipassSeleccionaActivity.this.getString(R.string.error_generico);
                    }
                    else {
                        if (!respuesta.error.equals("0") || respuesta.resultado == null || respuesta.resultado.tarjetas == null) {
                            if (respuesta.mensajeError != null && respuesta.mensajeError.length() != 0) {
                                err = respuesta.mensajeError;
                            }
                            else {
                                err = SkipassSeleccionaActivity.this.getString(R.string.error_generico);
                            }
                        }
                    }

                    if (err != null) {
                        new AlertDialog.Builder(SkipassSeleccionaActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dlg_error_title)
                                .setMessage(err)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                        SkipassSeleccionaActivity.this.mVwCargando.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // The list shown is the cart's own list, not the server response. The response
                    // only decides the error path. Because this field and the cart are the same
                    // list, positions from the ListView index both of them.
                    SkipassSeleccionaActivity.this.tarjetas = mainApplication.carrito.tarjetas;

                    // The loop does not break, so the last matching index wins. A match finishes
                    // with that card. With no match, the click runs before the field is cleared,
                    // so the add screen still receives the scanned number.
                    if (!Funciones.stringNullOrEmpty(tarjetaScanQr)) {
                        for (int t = 0; t < tarjetas.size(); t++) {
                            if (tarjetas.get(t).numero.equals(tarjetaScanQr)) {
                                tarjetaQrEncontrada = t;
                            }
                        }
                        if (tarjetaQrEncontrada != -1) {
                            Intent intent = new Intent();
                            intent.putExtra("numTarjeta", tarjetas.get(tarjetaQrEncontrada).numero);
                            intent.putExtra("aliasTarjeta", tarjetas.get(tarjetaQrEncontrada).alias);
                            setResult(Activity.RESULT_OK, intent);
                            tarjetaScanQr = "";
                            finish();
                        }
                        else {
                            mBtnIntroducirSkipass.performClick();
                            tarjetaScanQr = "";
                        }
                    }

                    // The empty state follows the cart list, the one the adapter counts.
                    if (tarjetas.size() == 0) {
                        mVwLista.setVisibility(View.INVISIBLE);
                        mVwListaVacia.setVisibility(View.VISIBLE);
                    }
                    else {
                        // A fresh adapter is set on each successful load with at least one entry.
                        skipassAdapter = new SkipassAdapter();
                        mLstSkipass.setAdapter(skipassAdapter);

                        mVwLista.setVisibility(View.VISIBLE);
                        mVwListaVacia.setVisibility(View.INVISIBLE);
                    }
                    //comprobar cupo de skipass
                    Integer maxSkipass = getResources().getInteger(R.integer.max_skipass);
                    if (maxSkipass > 0 && tarjetas.size() >= maxSkipass) {
                        mBtnIntroducirSkipass.setEnabled(false);
                    }
                    else {
                        mBtnIntroducirSkipass.setEnabled(true);
                    }

                    SkipassSeleccionaActivity.this.mVwCargando.setVisibility(View.INVISIBLE);
                }
            }
        };
        task.execute((Void) null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns leave the current list as it is.
        if (requestCode == SKIPASS_NUEVO_REQUEST && resultCode == Activity.RESULT_OK){
            cargarSkipass();
        }
    }

    /**
     * getCount and getItem read tarjetas, while getView reads the cart list directly; after a load
     * both refer to the same list.
     */
    public class SkipassAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SkipassAdapter(){
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(SkipassSeleccionaActivity.this.tarjetas != null){
                return SkipassSeleccionaActivity.this.tarjetas.size();
            }
            return 0;
        }

        @Override
        public TarjetasCarrito getItem(int position) {
            // Positions past the end yield null instead of throwing.
            if(SkipassSeleccionaActivity.this.tarjetas != null && SkipassSeleccionaActivity.this.tarjetas.size() > position){
                return SkipassSeleccionaActivity.this.tarjetas.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids change when entries are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View v = convertView;
            // Inflates a row only when there is none to recycle, and caches its child views in a
            // ViewHolder tag so recycled rows skip findViewById.
            if (v == null) {
                v = inflater.inflate(R.layout.itemlist_skipass2, parent, false);

                holder = new ViewHolder();
                holder.txtNumero = (TextView) v.findViewById(R.id.txt_numero);
                holder.txtAlias = (TextView) v.findViewById(R.id.txt_alias);
                holder.vwSkipass = v.findViewById(R.id.vw_skipass);
                holder.btnEliminar = (ImageButton) v.findViewById(R.id.btn_eliminar);
                holder.position = position;
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            TarjetasCarrito t = mainApplication.carrito.tarjetas.get(position);
            if (t != null) {
                // A recycled row may have been hidden for an entry without a number.
                v.setVisibility(View.VISIBLE);
                // Keeps "..." plus the last seven characters of the formatted number; a formatted
                // number shorter than seven characters throws StringIndexOutOfBoundsException.
                if (!t.numero.equals("")) {
                    String tarjeta = TarjetaSkidata.tarjetaFormateada(t.numero);
                    tarjeta = "..." + tarjeta.substring(tarjeta.length() - 7);
                    holder.txtNumero.setText(tarjeta);
                }
                else if (t.numero.equals("")) {
                    // A numberless row is hidden when Snowtrack is on or the entry is not marked
                    // nuevo. Either way its number text becomes "3 €", which the long-press check
                    // also accepts.
                    if (Snowtrack) {
                        v.setVisibility(View.GONE);
                    }
                    if (!t.nuevo) {
                        v.setVisibility(View.GONE);
                    }
                    holder.txtNumero.setText("3 €");
                }
                holder.txtAlias.setText(t.alias);
                holder.vwSkipass.setBackgroundResource(R.drawable.ic_skipass_01);
                // The delete button is optional in the row layout; without it no delete handler is
                // attached.
                if (holder.btnEliminar != null) {
                    holder.btnEliminar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SkipassSeleccionaActivity.this);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setTitle(R.string.dlg_confirmar_borrado_title);
                            builder.setMessage(R.string.dlg_confirmar_borrado_message);
                            builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Asks the server to delete the card by its number. On success
                                    // it only reloads through cargarSkipass; this code does not
                                    // remove the entry from the cart list.
                                    AsyncTask<Object, Void, RespuestaContactoTarjetaElimina> task = new AsyncTask<Object, Void, RespuestaContactoTarjetaElimina>() {
                                        @Override
                                        protected RespuestaContactoTarjetaElimina doInBackground(Object... params) {
                                            try {
                                                return WebService.contactoTarjetaElimina(SkipassSeleccionaActivity.this.mainApplication.getLoginPersist().ticket, SkipassSeleccionaActivity.this.mainApplication.getContactoPersist().id, t.numero);
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(RespuestaContactoTarjetaElimina respuesta) {
                                            if (!SkipassSeleccionaActivity.this.isFinishing()) {

                                                String err = null;

                                                if (respuesta == null || respuesta.error == null) {
                                                    err = SkipassSeleccionaActivity.this.getString(R.string.error_generico);
                                                }
                                                else {
                                                    // Only the error code is checked here, so a response
                                                    // with error "0" counts as success even without a
                                                    // result.
                                                    if (!respuesta.error.equals("0")) {
                                                        if (respuesta.mensajeError != null && respuesta.mensajeError.length() != 0) {
                                                            err = respuesta.mensajeError;
                                                        } else {
                                                            err = SkipassSeleccionaActivity.this.getString(R.string.error_generico);
                                                        }
                                                    }
                                                }

                                                if (err != null) {

                                                    new AlertDialog.Builder(SkipassSeleccionaActivity.this)
                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                            .setTitle(R.string.dlg_error_title)
                                                            .setMessage(err)
                                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                }
                                                            })
                                                            .show();

                                                    SkipassSeleccionaActivity.this.mVwCargando.setVisibility(View.INVISIBLE);
                                                    return;
                                                }
                                                cargarSkipass();
                                            }
                                        }
                                    };
                                    // The loading view is shown before the request starts, and
                                    // each error path hides it again.
                                    mVwCargando.setVisibility(View.VISIBLE);
                                    task.execute((Void) null);
                                }
                            });
                            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            builder.show();
                        }
                    });
                }
            }
            return v;
        }

        /**
         * Holds the child views of one row so a recycled row can be refilled without looking them
         * up again.
         */
        class ViewHolder {
            TextView txtNumero;
            TextView txtAlias;
            View vwSkipass;
            ImageButton btnEliminar;
            int position;
        }
    }
}

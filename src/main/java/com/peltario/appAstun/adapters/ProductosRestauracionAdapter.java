/*
 * Lists restaurant products as cards with a name, a price and a picture that is downloaded in the
 * background. Tapping a card opens a dialog where the user picks a quantity, and the shown price
 * updates to the unit price times that quantity. Accepting the dialog checks for a logged-in
 * contact and enough advance notice. It then adds a copy of the product to the cart card for this
 * restaurant, date and chosen hour, and creates that card when none matches. Afterwards it
 * refreshes the cart total and item badge held statically by GrillaActivity, and it reads the
 * chosen date and hour from static buttons of RestauranteFragment.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.fragments.RestauranteFragment;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class ProductosRestauracionAdapter extends RecyclerView.Adapter<ProductosRestauracionAdapter.ProductosRestauracionViewHolder> {
    public Resources resources;
    public List<Producto> recyclerList;
    public MainApplication mainApplication;
    public Context context;
    public LayoutInflater inflater;
    /**
     * posicion holds the index of the matching cart card found by the last add, or -1 when there
     * is none. cantidadMax is the cap on one category's total quantity within one cart card.
     * minutosAnticipacion is the number of minutes that horaCorrecta adds to the current time.
     */
    public int posicion = -1, cantidadMax, cantidadActual = 0, minutosAnticipacion, restauranteId;
    /**
     * fecha and restaurante, together with the hour text, make up the alias that identifies the
     * cart card for one reservation slot.
     */
    public String fecha, restaurante, numero;


    /**
     * The cantidad argument is stored as cantidadMax, the per-category cap checked when adding to
     * a card.
     */
    public ProductosRestauracionAdapter(MainApplication mainApplication, Context context,
                                        List<Producto> recyclerList, String fecha, String restaurante,
                                        String numero, int cantidad, int minutosAnticipacion, int restauranteId) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        this.fecha = fecha;
        this.restaurante = restaurante;
        this.numero = numero;
        this.cantidadMax = cantidad;
        this.minutosAnticipacion = minutosAnticipacion;
        this.restauranteId = restauranteId;
    }

    @Override
    public ProductosRestauracionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_producto_restauracion, parent, false);
        ProductosRestauracionViewHolder vh = new ProductosRestauracionViewHolder(v);
        return vh;
    }

    /**
     * The holder keeps its current download task, so a rebind can cancel the download that is
     * still running for the previous item.
     */
    public class ProductosRestauracionViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre, txtPrecio;
        public ImageView imProducto;
        public CardView cVwProducto;
        private DownloadImageTask tareaImagen;

        public ProductosRestauracionViewHolder(View v) {
            super(v);
            txtNombre = (TextView) v.findViewById(R.id.txt_nombre);
            txtPrecio = (TextView) v.findViewById(R.id.txt_precio);
            imProducto = (ImageView) v.findViewById(R.id.imageview_producto);
            cVwProducto = (CardView) v.findViewById(R.id.cardview_producto);
        }

        /**
         * Each bind sets a new click listener that replaces the old one, so the dialog always
         * opens for the item last bound to this row.
         */
        public void bindTo(final Producto currentItem, Resources resources, int pos) {
            this.txtNombre.setText(currentItem.nombre);
            this.txtPrecio.setText(Funciones.formatoMoneda(currentItem.precio));
            // The image is downloaded again on every bind, off the main thread. The previous
            // bind's download is cancelled, so it cannot set another product's image on this row.
            if (tareaImagen != null)
                tareaImagen.cancel(false);
            tareaImagen = new DownloadImageTask(this.imProducto);
            tareaImagen.execute(currentItem.imagen);

            this.cVwProducto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be a GrillaActivity, because it is cast here for its
                    // inflater and later for the shake animation. Any other context throws
                    // ClassCastException.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = ((GrillaActivity) context).getLayoutInflater();
                    View alertView = inflater.inflate(R.layout.alert_window_producto, null);
                    builder.setView(alertView);

                    Button mBtnMas = (Button) alertView.findViewById(R.id.btn_mas_alert);
                    Button mBtnMenos = (Button) alertView.findViewById(R.id.btn_menos_alert);
                    // The dialog keeps the quantity only as the text of txtCantidad. Both buttons
                    // and the add action parse that text back each time.
                    final TextView txtCantidad = (TextView) alertView.findViewById(R.id.txt_cantidad_alert);
                    TextView txtNombre = (TextView) alertView.findViewById(R.id.txt_nombre_alert);
                    TextView txtDescripcion = (TextView) alertView.findViewById(R.id.txt_descripcion_alert);
                    final TextView txtPrecio = (TextView) alertView.findViewById(R.id.txt_precio_alert);
                    ImageView imProducto = (ImageView) alertView.findViewById(R.id.img_producto_alert);

                    txtNombre.setText(currentItem.nombre);
                    txtDescripcion.setText(currentItem.descripcion);
                    txtPrecio.setText(Funciones.formatoMoneda(currentItem.precio));
                    // The dialog's picture is fetched by its own task, apart from the row's task,
                    // and this task is not cancelled.
                    new DownloadImageTask(imProducto).execute(currentItem.imagen);

                    mBtnMas.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A per-product cantidadMax of 0 means no limit. Example: with
                            // cantidadMax 3, a quantity of 2 becomes 3 and the price shows precio
                            // times 3, while a quantity of 3 stays unchanged.
                            if(Integer.parseInt(txtCantidad.getText().toString()) < currentItem.cantidadMax || currentItem.cantidadMax == 0) {
                                BigDecimal cantidad = new BigDecimal(Integer.parseInt(txtCantidad.getText().toString()) + 1);
                                txtCantidad.setText(String.valueOf(cantidad));
                                txtPrecio.setText(Funciones.formatoMoneda(currentItem.precio.multiply(cantidad)));
                            }
                        }
                    });
                    mBtnMenos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The quantity never goes below 1. From 2, a tap gives 1 and the price
                            // goes back to the unit price.
                            if(Integer.parseInt(txtCantidad.getText().toString()) > 1) {
                                BigDecimal cantidad = new BigDecimal(Integer.parseInt(txtCantidad.getText().toString()) - 1);
                                txtCantidad.setText(String.valueOf(cantidad));
                                txtPrecio.setText(Funciones.formatoMoneda(currentItem.precio.multiply(cantidad)));
                            }
                        }
                    });
                    builder.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Adding needs a persisted contact and a chosen time far enough ahead.
                            // If either is missing, only a toast is shown and the cart is left
                            // alone.
                            if(mainApplication.getContactoPersist() != null) {
                                if(horaCorrecta()) {
                                    // A fresh Producto is built instead of reusing the listed
                                    // item. It is marked tipo 5 and datado true and has no
                                    // fechaUso.
                                    Producto producto = new Producto();
                                    producto.nombre = currentItem.nombre;
                                    producto.datado = true;
                                    producto.id = currentItem.id;
                                    producto.cantidadMax = currentItem.cantidadMax;
                                    producto.precio = currentItem.precio;
                                    producto.descripcion = currentItem.descripcion;
                                    producto.tipoFormaPago = currentItem.tipoFormaPago;
                                    producto.tipo = 5;
                                    producto.fechaUso = null;
                                    producto.categoriaId = currentItem.categoriaId;
                                    // posicion is reset before the search, so a match from an
                                    // earlier add is never reused.
                                    posicion = -1;

                                    // The loop does not stop at a match, so when several cards
                                    // share the alias the last one wins.
                                    for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
                                        if (mainApplication.carrito.tarjetas.get(i).alias.equals(restaurante + ", " + fecha + " " + RestauranteFragment.btnHora.getText().toString())) {
                                            posicion = i;
                                        }
                                    }

                                    if (posicion != -1) {
                                        // The quantity already on the card for this category plus
                                        // the new quantity must stay within the adapter's
                                        // cantidadMax. Example: with 2 on the card and cantidadMax
                                        // 3, adding 1 passes but adding 2 does not.
                                        if (mainApplication.carrito.tarjetas.get(posicion).cantidadCategoriaRestauracion(currentItem.categoriaId) + Integer.parseInt(txtCantidad.getText().toString()) <= cantidadMax) {
                                            // añadirProducto returns true when the card refuses
                                            // the product, which leads to the same excess message.
                                            // False means the product was added.
                                            if (mainApplication.carrito.tarjetas.get(posicion).añadirProducto(producto, Integer.parseInt(txtCantidad.getText().toString())))
                                                Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT).show();
                                            else {
                                                Toast.makeText(mainApplication, "Añadido al carrito", Toast.LENGTH_SHORT).show();
                                                Animation shake = AnimationUtils.loadAnimation((GrillaActivity) context, R.anim.shake);
                                                GrillaActivity.mBtnCarrito.startAnimation(shake);
                                            }
                                        } else
                                            Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // A new card holds nothing yet, so the quantity alone must
                                        // not exceed cantidadMax.
                                        if (posicion == -1 && Integer.parseInt(txtCantidad.getText().toString()) <= cantidadMax) {
                                            // The alias repeats the restaurant, date and hour text
                                            // that the search above compares against, so later
                                            // adds for the same slot find this card. The card is
                                            // flagged servicios and gets the reservation date and
                                            // the restaurant id.
                                            TarjetasCarrito nuevaTarjeta = new TarjetasCarrito("", restaurante + ", " + fecha + " " + RestauranteFragment.btnHora.getText().toString());
                                            nuevaTarjeta.servicios = true;
                                            nuevaTarjeta.FechaReserva = fecha + " " + RestauranteFragment.btnHora.getText().toString();
                                            nuevaTarjeta.RestauranteId = restauranteId;
                                            mainApplication.carrito.tarjetas.add(nuevaTarjeta);
                                            // The card just added is last in the list, so the
                                            // product goes into it.
                                            if (mainApplication.carrito.tarjetas.get(mainApplication.carrito.tarjetas.size() - 1).añadirProducto(producto, Integer.parseInt(txtCantidad.getText().toString())))
                                                Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT).show();
                                            else {
                                                Toast.makeText(mainApplication, "Añadido al carrito", Toast.LENGTH_SHORT).show();
                                                Animation shake = AnimationUtils.loadAnimation((GrillaActivity) context, R.anim.shake);
                                                GrillaActivity.mBtnCarrito.startAnimation(shake);
                                            }
                                        } else
                                            Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT).show();
                                    }

                                    // The cart summary is refreshed whether or not anything was
                                    // added.
                                    GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));

                                    // Totals above 99 are shown as the text 99+ instead of the
                                    // number.
                                    if (mainApplication.carrito.getTotalCantidad() > 99)
                                        GrillaActivity.txtCarrito.setText("99+");
                                    else
                                        GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));

                                } else
                                    Toast.makeText(mainApplication, "Este producto necesita pedirse con " + minutosAnticipacion + "minutos de anticipación, seleccione otra hora", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                Toast.makeText(mainApplication, "Debes estar logueado para poder añadir productos", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final ProductosRestauracionViewHolder holder, final int position) {

        // onBindViewHolder only looks up the item at position and passes it to bindTo, which does
        // all the view work, including cancelling any earlier download.
        final Producto currentItem = recyclerList.get(position);
        holder.bindTo(currentItem, resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    /**
     * Fetches an image from a URL string on a background thread and sets it on the given ImageView
     * on the main thread. A failed download is logged and gives null, which clears the image. A
     * task cancelled with cancel(false) skips onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Returns true only when the chosen date and hour are later than the current time plus
     * minutosAnticipacion. The hour text is read as h:mm followed by a space and am or pm.
     * Example: at 18:30 with 45 minutes of notice, the limit is 19:15, so "7:05 pm" (19:05) gives
     * false and "7:30 pm" gives true.
     */
    public boolean horaCorrecta() {
        boolean hora = false;

        String hours = (RestauranteFragment.btnHora.getText().toString());
        Date dateAux = new Date();
        // Date.setMinutes carries values past 59 into the hour and day, so 18:30 plus 45 minutes
        // becomes 19:15.
        dateAux.setMinutes(dateAux.getMinutes() + minutosAnticipacion);
        // "7:05 pm" gives horas 7 and minutos 5, then 19 after the pm step; the hour 12 counts as
        // 0, so "12:30 am" gives 0 and "12:30 pm" gives 12. Text without the space and suffix
        // throws ArrayIndexOutOfBoundsException.
        int horas = Integer.valueOf(hours.split(":")[0]) % 12;
        int minutos = Integer.valueOf(hours.split(":")[1].split(" ")[0]);

        // Only the lowercase suffix pm adds 12. Any other suffix is treated as am.
        if(hours.split(":")[1].split(" ")[1].equals("pm"))
            horas += 12;

        // The hour and minute are set again on the parsed date, so they come from the button text
        // whatever stringToDate makes of the appended time.
        Date date = WebService.stringToDate(RestauranteFragment.btnFecha.getText().toString()+" "+horas+":"+minutos);
        date.setHours(horas);
        date.setMinutes(minutos);
        Log.wtf("cargaAAID", "Elegida: "+date+" , Actual: "+dateAux);

        // Equal times count as too early, so the result stays false.
        if(date.getTime() > dateAux.getTime())
            hora = true;

        return hora;
    }
}

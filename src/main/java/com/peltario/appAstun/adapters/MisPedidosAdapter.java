/*
 * Lists Pedidos records in a RecyclerView; each row shows restaurant, total, status and date and
 * has two buttons. The QR button downloads the order's QR image on a background AsyncTask behind a
 * non-cancelable progress dialog. Once the image is decoded it appears in a dialog, sized as a
 * square. The products button opens a dialog holding a nested RecyclerView of the order's
 * productos through ProductosPedidosAdapter. The adapter keeps the caller's list by reference and
 * reads it on each bind.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Pedidos;

import java.net.URL;
import java.util.List;

public class MisPedidosAdapter extends RecyclerView.Adapter<MisPedidosAdapter.PedidosViewHolder> {
    public Context context;
    public LayoutInflater inflater;
    public MainApplication mainApplication;
    public List<Pedidos> recyclerList;
    public Resources resources;

    public MisPedidosAdapter(MainApplication mainApplication, Context context, List<Pedidos> list) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = list;
        this.resources = context.getResources();
    }

    public PedidosViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PedidosViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_pedidos, viewGroup, false));
    }

    public void onBindViewHolder(PedidosViewHolder holder, int position) {
        holder.bindTo(this.recyclerList.get(position), this.resources, position);
    }

    public int getItemCount() {
        return this.recyclerList.size();
    }



    public class PedidosViewHolder extends RecyclerView.ViewHolder {
        public Button btnProductos;
        public Button btnQr;
        public TextView txtEstado;
        public TextView txtFecha;
        public TextView txtRestaurante;
        public TextView txtTotal;

        public PedidosViewHolder(View view) {
            super(view);
            this.txtFecha = (TextView) view.findViewById(R.id.txt_fecha_res);
            this.txtEstado = (TextView) view.findViewById(R.id.txt_estado_res);
            this.txtTotal = (TextView) view.findViewById(R.id.txt_total_res);
            this.txtRestaurante = (TextView) view.findViewById(R.id.txt_restaurante_res);
            this.btnQr = (Button) view.findViewById(R.id.btn_qr);
            this.btnProductos = (Button) view.findViewById(R.id.btn_productos);
        }

        public void bindTo(final Pedidos item, Resources resources, int posi) {
            this.txtRestaurante.setText(String.valueOf(item.restaurante));
            this.txtTotal.setText(Funciones.formatoMoneda(item.total));
            this.txtEstado.setText(item.estado);
            this.txtFecha.setText(item.fecha);
            // The screen size is read on each bind, and 85% of each side is kept for the QR image.
            // Example: a 1080 x 1920 screen gives 918 and 1632.
            Display display = ((WindowManager) MisPedidosAdapter.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            final double width = size.x * 0.85d;
            final double height = size.y * 0.85d;
            this.btnQr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView img = new ImageView(MisPedidosAdapter.this.context);
                    // The task's constructor shows the progress dialog at once; the image is shown
                    // later in onPostExecute on the main thread, so the minimum sizes set below
                    // are already in place by then.
                    new DownloadImageTask(img).execute(item.qR);
                    // Uses the smaller side for both dimensions to make a square, 918 x 918 in the
                    // example above.
                    if (width <= height) {
                        img.setMinimumHeight((int) width);
                        img.setMinimumWidth((int) width);
                    } else if (height < width) {
                        img.setMinimumHeight((int) height);
                        img.setMinimumWidth((int) height);
                    }
                }
            });
            this.btnProductos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Contenido del diálogo en un RecyclerView con su Adapter
                    ProductosPedidosAdapter productosPedidosAdapter = new ProductosPedidosAdapter(mainApplication, context, item.productos);
                    // A new adapter, layout manager, RecyclerView and dialog are built on every
                    // tap, so the list shows item.productos as it is at tap time.
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainApplication, RecyclerView.VERTICAL, false);
                    // Creación del diálogo
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    RecyclerView rv = new RecyclerView(context);

                    rv.setAdapter(productosPedidosAdapter);
                    rv.setLayoutManager(linearLayoutManager);

                    dialogBuilder.setView(rv);
                    dialogBuilder.show();
                }
            });
        }
    }

    /**
     * Downloads one image from the URL given to execute and hands it to the ImageView. As an
     * AsyncTask it must be created and executed on the main thread and can run only once, so each
     * QR tap makes a new instance.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Field initializers run before the constructor body and use the outer adapter's context,
         * so both dialogs and the spinner belong to that context.
         */
        AlertDialog.Builder alertQr = new AlertDialog.Builder(context);
        ImageView bmImage;
        ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        ProgressDialog progressDialog = new ProgressDialog(context);

        public DownloadImageTask(ImageView img) {
            this.bmImage = img;
            progressDialog.setView(pb);
            progressDialog.setTitle(R.string.cargando);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // decodeStream returns null for data it cannot decode, and any exception from
                // opening or reading the URL is caught, so the result is null in both cases.
                mIcon11 = BitmapFactory.decodeStream(new URL(urldisplay).openStream());
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null bitmap leaves the ImageView empty, so on failure the QR dialog still opens,
            // only without an image; the progress dialog is dismissed in either case.
            this.bmImage.setImageBitmap(result);
            progressDialog.dismiss();
            alertQr.setView(bmImage);
            alertQr.show();
        }
    }

}

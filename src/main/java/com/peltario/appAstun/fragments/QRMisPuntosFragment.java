/*
 * Shows the user's QR points for today. The view is inflated with a loading spinner, and a
 * background thread asks WebService.getPuntosQR for the points using the login ticket and contact
 * id kept by MainApplication. The response is posted back to the UI thread. An empty listing swaps
 * the list and totals for an error panel with a message; otherwise a MisPuntosAdapter fills the
 * RecyclerView and the date and point total are written in. onCreate must run before onCreateView,
 * because the thread reads the MainApplication reference that onCreate stores.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.MisPuntosAdapter;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaPuntos;

import java.util.Date;

public class QRMisPuntosFragment extends Fragment {

    private Activity activity;
    private LayoutInflater inflater;
    private RecyclerView recyclerPuntos;
    private TextView txtFecha, txtTotalPuntos, txtTotal, txtCanjea, txtVacio;
    private ProgressBar cargando;
    private RecyclerView.LayoutManager layout;
    private MainApplication mainApplication;
    private ConstraintLayout constraintLayout, constraintLayoutError;


    /**
     * Creates the fragment with no arguments; everything it shows comes from MainApplication and
     * the web response.
     */
    public static QRMisPuntosFragment newInstance() {
        QRMisPuntosFragment fragment = new QRMisPuntosFragment();
        return fragment;
    }

    /**
     * Caches the application object from the host activity, which needs the fragment to be
     * attached here. The request thread started in onCreateView dereferences this reference, and
     * the fragment lifecycle runs this method first.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainApplication = (MainApplication) getActivity().getApplication();

    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        this.inflater = inflater;
        View inflate = inflater.inflate(R.layout.fragment_qr_mis_puntos, container, false);
        recyclerPuntos = inflate.findViewById(R.id.recycler_puntos);
        // A layout manager belongs to one list, so each new view gets its own.
        layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        txtFecha = inflate.findViewById(R.id.txt_fecha);
        txtTotalPuntos = inflate.findViewById(R.id.txt_total_puntos);
        txtTotal = inflate.findViewById(R.id.txt_total);
        txtCanjea = inflate.findViewById(R.id.txt_canjea);
        constraintLayout = inflate.findViewById(R.id.constraint);
        constraintLayoutError = inflate.findViewById(R.id.constrainterror);
        txtVacio = inflate.findViewById(R.id.txt_vacio);

        // The error panel starts hidden and is shown only when the response arrives with an empty
        // listing.
        constraintLayoutError.setVisibility(View.GONE);

        cargando = inflate.findViewById(R.id.cargando);
        // The spinner is visible from the start, and only the task posted with the response hides
        // it.
        cargando.setVisibility(View.VISIBLE);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        txtCanjea.setBackground(getResources().getDrawable(R.drawable.ic_canjea));
        // The date is taken here, on the UI thread, so the request asks for the points as of the
        // moment the view was built. WebService.dateToString turns it into the string the service
        // takes.
        final Date fecha = new Date();



        // The request runs on its own thread because Android does not allow network calls on the
        // main thread; every view change is posted back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                final RespuestaPuntos respuestaPuntos = WebService.getPuntosQR(mainApplication.getLoginPersist().ticket,
                        mainApplication.getContactoPersist().id,
                        WebService.dateToString(fecha));

                    // The fragment may have been detached while the request ran, so its activity is
                    // taken once and checked first, and the posted task does nothing once the
                    // fragment has left it. On a null response nothing is posted and the spinner
                    // stays visible.
                    final Activity actividad = getActivity();
                    if(actividad != null && respuestaPuntos != null) {
                        actividad.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity() == null) return;
                                cargando.setVisibility(View.GONE);
                                // An empty listing hides the list, its panel and both total views,
                                // and puts the empty message in the error panel.
                                if (respuestaPuntos.resultado.listado.isEmpty()) {
                                    recyclerPuntos.setVisibility(View.GONE);
                                    constraintLayout.setVisibility(View.GONE);
                                    constraintLayoutError.setVisibility(View.VISIBLE);
                                    txtVacio.setText(getString(R.string.qr_sin_productos));
                                    txtTotal.setVisibility(View.GONE);
                                    txtTotalPuntos.setVisibility(View.GONE);
                                } else {
                                    recyclerPuntos.setVisibility(View.VISIBLE);
                                    constraintLayout.setVisibility(View.VISIBLE);
                                    constraintLayoutError.setVisibility(View.GONE);
                                    txtTotal.setVisibility(View.VISIBLE);
                                    txtTotalPuntos.setVisibility(View.VISIBLE);
                                    // The layout manager is attached before the adapter, so the
                                    // list can lay out its rows as soon as it has data.
                                    MisPuntosAdapter misPuntosAdapter = new MisPuntosAdapter(mainApplication, getContext(), respuestaPuntos.resultado.listado);
                                    recyclerPuntos.setLayoutManager(layout);
                                    recyclerPuntos.setAdapter(misPuntosAdapter);
                                    // The date shown is the string the service returns, not the
                                    // local date sent with the request.
                                    txtFecha.setText(respuestaPuntos.resultado.fecha);
                                    // For example, puntosTotales 150 becomes "150 " followed by
                                    // the ptos string resource.
                                    txtTotalPuntos.setText(String.valueOf(respuestaPuntos.resultado.puntosTotales) + " " + getString(R.string.ptos));
                                }
                            }
                        });
                    }
            }
            }).start();


        return inflate;
    }
}

/*
 * Shows the ticket-office product list for one client category. newInstance packs the number and
 * the category index into the fragment arguments, and onCreateView reads them back together with
 * the stored login ticket, shows a spinner and calls cargarProductosAlquiler. That method fetches
 * the products on a worker thread through WebService, then returns to the UI thread to either fill
 * the RecyclerView with a ProductosTaquillaAdapter or show the "disponibles" text. onCreate must
 * run first because it sets mainApplication, which the view setup and the request both read.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.ProductosTaquillaAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaProductosForfait;

import java.util.Date;
import java.util.List;

public class TaquillaFragment extends Fragment
{
    private MainApplication mainApplication;

    private LayoutInflater inflater;
    private String ticket = null;

    public long fechaInicio;
    public long fechaFin;
    public Date fechaFinDate;

    private Pie mPie;
    private RecyclerView mRecyclerView;
    private ProgressBar serviciosCargando;
    private Activity activity;

    private TextView txtDisponibles;

    /**
     * Stays "-1" until onCreateView copies the "numero" argument; the value is handed unchanged to
     * the adapter.
     */
    private String numero = "-1";

    private LinearLayoutManager layoutManager;

    private List<Producto> recyclerList;



    private Toolbar mToolbar;

    private int catClienteIndexSel;

    /**
     * Values go into the argument Bundle rather than fields, because the framework keeps arguments
     * when it recreates the fragment.
     */
    public static TaquillaFragment newInstance(String numero, int catClienteIndexSel)
    {
        TaquillaFragment fragment = new TaquillaFragment();
        Bundle args = new Bundle();
        args.putString("numero", numero);
        args.putInt("catClienteIndexSel", catClienteIndexSel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cached here because onCreateView and the background request read the persisted login
        // through it.
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_taquillas, container, false);

        activity =	getActivity();

        this.ticket = mainApplication.getLoginPersist().ticket;

        numero = getArguments().getString("numero");
        catClienteIndexSel = getArguments().getInt("catClienteIndexSel");

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);



        serviciosCargando = (ProgressBar) view.findViewById(R.id.grilla_cargando);

        txtDisponibles = (TextView) view.findViewById(R.id.txt_disponibles);
        // Starting state while loading: spinner visible, the "no products" text hidden.
        txtDisponibles.setVisibility(View.GONE);
        serviciosCargando.setVisibility(View.VISIBLE);

        mRecyclerView.setLayoutManager(layoutManager);



        // Runs on every onCreateView, so each time the view is rebuilt a new request is made.
        cargarProductosAlquiler();

        return view;
    }

    public void cargarProductosAlquiler()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocking call made off the main thread. The ticket is read again from
                // mainApplication rather than from the ticket field. If the fragment has lost its
                // activity by the time the answer arrives, the result is dropped and the spinner
                // stays as it was.
                final RespuestaProductosForfait respuestaProductosCombos = WebService.getProductosTaquilla(mainApplication.getLoginPersist().ticket, catClienteIndexSel, null);

                //TODO: Hacer validaciones para mostrar error

                if(getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A failed request, or a null or empty product list, shows the "disponibles"
                        // text instead of the list.
                        if(respuestaProductosCombos != null && respuestaProductosCombos.resultado.productos != null && respuestaProductosCombos.resultado.productos.size() != 0) {
                            serviciosCargando.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            // The adapter is attached only while the fragment still has a context.
                            // Without one, the list is shown empty with the spinner already
                            // hidden.
                            if(getContext() != null) {
                                ProductosTaquillaAdapter adapter = new ProductosTaquillaAdapter(mainApplication, getContext(), respuestaProductosCombos.resultado.productos, numero);
                                mRecyclerView.setAdapter(adapter);
                            }

                        } else {
                            txtDisponibles.setVisibility(View.VISIBLE);
                            serviciosCargando.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }).start();
    }


}

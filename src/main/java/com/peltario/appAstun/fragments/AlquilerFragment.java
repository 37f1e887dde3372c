/*
 * Shows a vertical list of the products that WebService.getProductosAlquiler returns for one
 * customer category index, or a message when there are none. newInstance stores numero and
 * catClienteIndexSel in the arguments, onCreate takes the MainApplication from the host activity,
 * and onCreateView reads the arguments, prepares the RecyclerView and the spinner, then calls
 * cargarProductosAlquiler. That method makes the web service call on a new thread with the stored
 * login ticket and posts the outcome back to the UI thread. There the spinner is replaced by the
 * list or by txt_disponibles. onCreate must run before onCreateView, because both the view setup
 * and the load read mainApplication.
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
import com.peltario.appAstun.adapters.ProductosAlquilerAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaProductosForfait;

import java.util.Date;
import java.util.List;

public class AlquilerFragment extends Fragment {

    private Activity activity;
    private RecyclerView mRecyclerView;
    private TextView txtDisponibles;
    private List<Producto> recyclerList;
    private MainApplication mainApplication;
    private Toolbar mToolbar;

    private LinearLayoutManager layoutManager;

    /**Datos variable fecha"**/
    public long fechaInicio, fechaFin;
    public Date fechaFinDate;
    private LayoutInflater inflater;
    private ProgressBar serviciosCargando;

    private String ticket = null;
    private String numero = "-1";
    private int catClienteIndexSel;

    private Pie mPie;

    /**
     * Puts numero and catClienteIndexSel into the fragment's arguments so onCreateView can read
     * them back, even when the system re-creates the fragment later.
     */
    public static AlquilerFragment newInstance(String numero, int catClienteIndexSel) {
        AlquilerFragment fragment = new AlquilerFragment();
        Bundle args = new Bundle();
        args.putString("numero", numero);
        args.putInt("catClienteIndexSel", catClienteIndexSel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so all input has to
     * come from the arguments set in newInstance.
     */
    public AlquilerFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the login ticket can be read here and later from the background thread; the cast
        // only succeeds if the app's Application class is MainApplication.
        this.mainApplication = (MainApplication) getActivity().getApplication();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.inflater=inflater;
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_alquiler, container, false);
        activity = getActivity();

        // These values are read again each time the view is built; numero keeps its "-1" default
        // only until this line runs.
        ticket = this.mainApplication.getLoginPersist().ticket;
        numero = getArguments().getString("numero");
        catClienteIndexSel = getArguments().getInt("catClienteIndexSel");

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        serviciosCargando= (ProgressBar) rootView.findViewById(R.id.grilla_cargando);//get your progress barview here
        txtDisponibles=rootView.findViewById(R.id.txt_disponibles);

        // Starting state: the spinner is visible and the empty message is hidden until the
        // background load decides which view to show.
        txtDisponibles.setVisibility(View.GONE);
        serviciosCargando.setVisibility(View.VISIBLE);

        mRecyclerView.setLayoutManager(layoutManager);

        //Thread para cargar productos
        cargarProductosAlquiler();
        return rootView;
    }


    /**
     * The WebService call runs on a new thread so the main thread is not held while it runs, and
     * runOnUiThread brings the result back because views may only be changed on the UI thread. The
     * ticket is read from mainApplication again here rather than from the ticket field.
     */
    public void cargarProductosAlquiler(){

        Thread thread= new Thread(new Runnable() {
            @Override
            public void run() {

                final RespuestaProductosForfait respuesta= WebService.getProductosAlquiler(mainApplication.getLoginPersist().ticket, catClienteIndexSel, null);
                // getActivity() is null once the fragment is detached, for example when the user
                // leaves before the call returns; the result is then dropped and no view is
                // touched.
                if(getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A null response is handled like an empty list: the message is shown
                            // and both the spinner and the list are hidden.
                            if (respuesta != null) {

                                // With no products (null or size 0) only the message remains. With
                                // products, for example 3 of them, the list is shown and an
                                // adapter with those 3 rows is attached.
                                if (respuesta.resultado.productos == null || respuesta.resultado.productos.size() == 0) {

                                    txtDisponibles.setVisibility(View.VISIBLE);

                                    serviciosCargando.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.GONE);
                                } else {

                                    serviciosCargando.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);

                                    // The fragment can detach between the thread finishing and
                                    // this task running; without a context no adapter is built,
                                    // and the list is left visible but empty.
                                    if (getContext() != null) {

                                        // numero goes to the adapter unchanged, together with the
                                        // product list from the response.
                                        ProductosAlquilerAdapter mAdapter = new ProductosAlquilerAdapter(mainApplication,
                                                getContext(),
                                                respuesta.resultado.productos, numero);

                                        mRecyclerView.setAdapter(mAdapter);

                                    }

                                }

                            } else {

                                txtDisponibles.setVisibility(View.VISIBLE);
                                serviciosCargando.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.GONE);

                            }

                        }
                    });

                }

            }
        });

        // start() returns at once, so onCreateView hands back the view with the spinner showing
        // while the request is still running.
        thread.start();
    }


}

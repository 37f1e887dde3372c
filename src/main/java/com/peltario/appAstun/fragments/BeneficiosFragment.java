/*
 * Shows the benefits that WebService.beneficios returns for the type in tipoId, and when tipoId is
 * 1 also shows a promo-code row above the list. onCreate reads tipoId and asks Firebase for the
 * instance ID token, which arrives later in tokenFCM. onCreateView sets up the views and starts an
 * AsyncTask that sends the login ticket, that token, the stored contact id and tipoId.
 * onPostExecute shows either an empty list with vw_no_disponible or a filled BeneficiosAdapter,
 * then adds the promo-code header when tipoId is 1. Nothing orders the Firebase callback before
 * the AsyncTask, so the request may go out while tokenFCM is still null.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.adapters.BeneficiosAdapter;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Beneficio;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaBeneficios;

import java.util.ArrayList;
import java.util.List;

public class BeneficiosFragment extends Fragment {

    private Activity activity;
    private ListView mVwLista;
    private View mVwCargando;
    private View mVwNoDisponible;
    /**
     * tipoId controls both the web service query and whether the promo-code header is added and
     * click positions are shifted, so it is read in onCreate before any view exists.
     */
    private int tipoId;

    private List<Beneficio> beneficios;
    private LayoutInflater inflater;

    private BeneficiosAdapter mAdapter;
    private MainApplication mainApplication;

    /**
     * Written only by the Firebase callback in onCreate; it stays null if that task fails or has
     * not finished by the time doInBackground reads it.
     */
    private String tokenFCM;

    public static BeneficiosFragment newInstance(int tipoId) {

        BeneficiosFragment fragment = new BeneficiosFragment();
        // tipoId goes in the arguments, which a fragment the system re-creates gets back.
        Bundle args = new Bundle();
        args.putInt("tipoId", tipoId);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainApplication = (MainApplication) getActivity().getApplication();
        tipoId = getArguments().getInt("tipoId");
        // The listener runs later, when Firebase completes; onCreate returns without waiting for
        // it.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure the exception is only logged, and tokenFCM keeps its previous value,
                // which is null on first creation.
                if (!task.isSuccessful()) {
                    Log.w("FCMLog", "getInstanceId failed", task.getException());
                    return;
                }
                // Get new Instance ID token
                tokenFCM = task.getResult().getToken();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.inflater=inflater;
        // Inflate the layout for this fragment.
        View rootView = inflater.inflate(R.layout.fragment_beneficios, container, false);
        activity = getActivity();

        mVwCargando = rootView.findViewById(R.id.vw_cargando);
        mVwLista = (ListView) rootView.findViewById(R.id.vw_lista);
        mVwNoDisponible = rootView.findViewById(R.id.vw_no_disponible);

        // Only the loading view is visible at first; onPostExecute replaces it with the list and,
        // when there are no results, with vw_no_disponible as well.
        mVwCargando.setVisibility(View.VISIBLE);
        mVwNoDisponible.setVisibility(View.GONE);
        mVwLista.setVisibility(View.GONE);

        mVwLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position also counts header views. With the tipoId 1 header present, the first
            // benefit arrives as position 1 and becomes adapter index 0.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Con tipoId 1 la lista lleva la cabecera del promocode en la posicion 0
                if(tipoId==1)
                    mAdapter.abrirBeneficio(position-1);
                else
                    mAdapter.abrirBeneficio(position);
            }
        });

        // Porcedimiento asincrono para obtener la lista de beneficios
        new AsyncTask<Object, Void, RespuestaBeneficios>() {
            @Override
            protected RespuestaBeneficios doInBackground(Object... objects) {
                // Any exception while building or sending the request is printed and becomes a
                // null result, which onPostExecute handles like an empty list.
                try{

                    String ticket = mainApplication.getLoginPersist().ticket;
                    Contacto contactoPersist = mainApplication.getContactoPersist();
                    // Without a stored contact the request carries a null id instead of failing.
                    Integer idContacto = contactoPersist!=null ? contactoPersist.id:null;
                    return WebService.beneficios(ticket, tokenFCM, idContacto, tipoId, null);

                }catch(Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(RespuestaBeneficios result) {

                // The task can outlive the screen. If the activity is gone or finishing, the
                // result is dropped so the views of that activity are not touched.
                Activity currentActivity = getActivity();
                if(currentActivity==null || currentActivity.isFinishing())
                    return;

                String mensajeError = null;

                // A response counts as an error unless it exists, its error code is exactly the
                // string "0" and resultado is set. In that case the server's mensajeError is
                // preferred when it is non-empty, and otherwise the generic error string is used.
                if(result == null || result.error == null || !result.error.equals("0") || result.resultado == null) {
                    if(result != null && result.mensajeError != null && result.mensajeError.length() != 0)
                        mensajeError = result.mensajeError;
                    else
                        mensajeError = getString(R.string.error_generico);
                }

                // The count becomes 0 for any null along the chain, so an error response and an
                // empty list both take the empty branch. Example: error "0" with 5 benefits gives
                // 5, and the filled branch runs.
                int cantidadResultados = 0;
                if(result != null && result.resultado!= null && result.resultado.beneficios != null)
                    cantidadResultados = result.resultado.beneficios.size();

                if(cantidadResultados == 0) {

                    mVwCargando.setVisibility(View.GONE);
                    mVwNoDisponible.setVisibility(View.VISIBLE);
                    // The list stays visible in the empty case so that the promo-code header added
                    // below can still be seen and used.
                    mVwLista.setVisibility(View.VISIBLE);
                    // A ListView shows its headers only through an adapter, so an empty one is set.
                    mAdapter = new BeneficiosAdapter(mainApplication, getActivity(), new ArrayList<Beneficio>());
                    mVwLista.setAdapter(mAdapter);

                } else {

                    // beneficios is non-null here, because a count above 0 could only come from a
                    // non-null list.
                    mAdapter = new BeneficiosAdapter(mainApplication, getActivity(), result.resultado.beneficios);
                    mVwLista.setAdapter(mAdapter);

                    mVwCargando.setVisibility(View.GONE);
                    mVwNoDisponible.setVisibility(View.GONE);
                    mVwLista.setVisibility(View.VISIBLE);

                }

                // The header is added after the adapter is set and takes position 0. It is not an
                // item that can be tapped, and the click listener above offsets for it.
                if(tipoId==1){
                    // The header is inflated with the list as its parent and attachToRoot false,
                    // so its layout params suit the ListView; addHeaderView does the actual
                    // adding.
                    View promoCode = inflater.inflate(R.layout.view_promocode,mVwLista,false);
                    final EditText txtCodigo = (EditText)promoCode.findViewById(R.id.txt_codigocanjeo);
                    Button btnComprobar = (Button) promoCode.findViewById(R.id.btn_comprobar);

                    btnComprobar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent myIntent = new Intent(getActivity(), GrillaActivity.class);
                            myIntent.putExtra("beneficios", true);
                            // The code is read when the button is tapped, not when the header is
                            // built, so it carries whatever the user has typed. GrillaActivity
                            // receives it along with the beneficios flag set to true.
                            myIntent.putExtra("codigo", txtCodigo.getText().toString());
                            startActivity(myIntent);
                        }
                    });
                    mVwLista.addHeaderView(promoCode, null, false);
                }
            }
        }.execute();

        // The view is returned while the AsyncTask is still running, so the loading view is what
        // the user sees until onPostExecute runs.
        return rootView;
    }

}

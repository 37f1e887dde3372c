/*
 * Lists agenda items in a vertical list fed by AgendaViewModel, with a horizontal strip of
 * categories above it that filters the list. onCreate binds the views, wires the view model's
 * userList to AgendaAdapter and its networkState to the loading, list and empty views, then starts
 * cargarCategorias. cargarCategorias fetches the categories in the background and prepends an
 * entry with a null id that stands for all of them. Tapping a category calls viewModel.buscar with
 * its id, and tapping an item opens AgendaDetalleActivity with the item's fields as extras.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.AgendaAdapter;
import com.peltario.appAstun.adapters.AgendaCategoriasAdapter;
import com.peltario.appAstun.datasources.AgendaViewModel;
import com.peltario.appAstun.datasources.AgendaViewModelFactory;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.objects.NetworkState;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Agenda;
import com.peltario.appAstun.webservice.model.AgendaCategoria;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaAgendaCategorias;

import java.text.SimpleDateFormat;

public class AgendaActivity extends BaseActivity {
	
	private static final String TAG = "AgendaActivityLog";
	
	
	private AgendaViewModel viewModel;

	/**
	 * Firebase instance ID token, written by the listener below only when its task succeeds; it
	 * stays null until then and is passed as-is to WebService.agendaCategorias.
	 */
	private String token;
	
	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;
	
	private View mVwCargando;
	private View mVwVacia;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private AgendaAdapter mAdapter;

	private RecyclerView mRecyclerViewCategorias;
	private RecyclerView.LayoutManager mLayoutManagerCategorias;
	private AgendaCategoriasAdapter mAdapterCategorias;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		
		setContentView(R.layout.activity_agenda);
		
		mainApplication = (MainApplication) this.getApplication();
		
		// When MainApplication.reloadIdNeeded returns true, onCreate stops here, before any view
		// or observer is set up.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}
		
		
		FirebaseInstanceId.getInstance().getInstanceId()
		        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
		            @Override
		            public void onComplete(@NonNull Task<InstanceIdResult> task) {
		                if (!task.isSuccessful()) {
		                    Log.w("FCMLog", "getInstanceId failed", task.getException());
		                    return;
		                }
		
		                // Get new Instance ID token
		                token = task.getResult().getToken();
		            }
		        });
		
		
		mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);        
        
        mRecyclerView = findViewById(R.id.vw_lista);
        mVwCargando = findViewById(R.id.vw_cargando);
        mVwVacia = findViewById(R.id.vw_vacia);
        
        mVwCargando.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mVwVacia.setVisibility(View.GONE);
        
  
		// recycler view y demás
		// set up the RecyclerView
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mRecyclerViewCategorias = findViewById(R.id.vw_lista_catgorias);
		mLayoutManagerCategorias = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mRecyclerViewCategorias.setLayoutManager(mLayoutManagerCategorias);



		final AgendaActivity activity = this;

		viewModel = ViewModelProviders.of(this, new AgendaViewModelFactory(mainApplication)).get(AgendaViewModel.class);
		// The listener's onRetryClick acts as the item tap handler here: it reads the tapped
		// Agenda from the adapter's current list by position.
		mAdapter = new AgendaAdapter(mainApplication, this, new ListItemClickListener() {
			@Override
			public void onRetryClick(View v, int pos) {
				Agenda item = mAdapter.getCurrentList().get(pos);

				// The date is formatted with DATETIME_PATTERN because AgendaDetalleActivity parses
				// this extra back with the same pattern; any other format would make that parse
				// fail and leave its date views as laid out.
				SimpleDateFormat formatFecha = new SimpleDateFormat(AgendaDetalleActivity.DATETIME_PATTERN);

				Intent i = new Intent(AgendaActivity.this, AgendaDetalleActivity.class);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_ID, item.id);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_CATEGORIA_ID, item.categoria.id);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_CATEGORIA_NOMBRE, item.categoria.nombre);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_CATEGORIA_COLOR, item.categoria.color);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_FECHA, formatFecha.format(item.fecha) );
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_TITULO, item.titulo);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_TEXTO, item.texto);
				i.putExtra(AgendaDetalleActivity.INTENT_KEY_IMAGEN, item.imagen);
				// The link extra is only added when present; the detail screen then reads null and
				// hides its link button.
				if( item.enlace != null )
					i.putExtra(AgendaDetalleActivity.INTENT_KEY_ENLACE, item.enlace);
				startActivity(i);
			}
		});
		viewModel.userList.observe(this, users -> activity.mAdapter.submitList(users));

		viewModel.networkState.observe(this, networkState -> {
			activity.mAdapter.setNetworkState(networkState);
			Log.d(TAG, "Network State Change");

			// Only the LOADED state switches views, and the choice uses the adapter's item count
			// at that moment, so a load that returns no rows shows the empty view instead of the
			// list.
			if (networkState == NetworkState.LOADED) {
				// quitar el 'cargando' y poner el listado
				// o mensaje de vacío
				if (activity.mAdapter.getItemCount() > 0) {
					activity.mVwCargando.setVisibility(View.GONE);
					activity.mRecyclerView.setVisibility(View.VISIBLE);
					activity.mVwVacia.setVisibility(View.GONE);
				} else {
					activity.mVwCargando.setVisibility(View.GONE);
					activity.mRecyclerView.setVisibility(View.GONE);
					activity.mVwVacia.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mRecyclerView.setAdapter(mAdapter);

		cargarCategorias();
	}


    /**
     * Fetches categories with an AsyncTask: doInBackground calls the web service with the stored
     * login ticket, the FCM token and the stored contact id (null when no contact is stored), and
     * any exception yields a null result.
     */
    private void cargarCategorias() {
		new AsyncTask<Object, Void, RespuestaAgendaCategorias>() {
			@Override
			protected RespuestaAgendaCategorias doInBackground(Object... arg0) {
				try {

					final String bearerToken = mainApplication.getLoginPersist().ticket;
					Contacto contacto = mainApplication.getContactoPersist();
					Integer idContacto = contacto != null ? contacto.id : null;

                    RespuestaAgendaCategorias respuesta = WebService.agendaCategorias( bearerToken, token, idContacto );

					return respuesta;

				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(RespuestaAgendaCategorias respuesta) {

				// onPostExecute runs on the UI thread, possibly after the user has left; nothing
				// is touched once the activity is finishing.
				if (isFinishing()) return;

				// si se ha producido algún error, salir
				String error = respuesta != null && respuesta.error != null ? (respuesta.error.equals("0") && respuesta.resultado != null ? null : respuesta.mensajeError != null && respuesta.mensajeError.length() != 0 ? respuesta.mensajeError : getString(R.string.error_generico)) : getString(R.string.error_generico);

				if (error != null)
					return;

				//success
				int total = respuesta.resultado.categorias != null ? respuesta.resultado.categorias.size() : 0;
				if (respuesta.resultado.categorias != null && total != 0) {

					//--- adaptador de la lista
					//añadir un elemento sin id al principio de la lista
					//para que pueda elegir ver todas las categorías
					AgendaCategoria todosCategoria = new AgendaCategoria();
					todosCategoria.id = null;
					todosCategoria.nombre = getString(R.string.agenda_categorias_todos);

					// Inserted at index 0 so the all entry comes first; its null id is what buscar
					// receives when the first entry is tapped.
					respuesta.resultado.categorias.add(0, todosCategoria);

					mAdapterCategorias = new AgendaCategoriasAdapter(mainApplication, AgendaActivity.this,
							respuesta.resultado.categorias,
							new ListItemClickListener() {
								@Override
								public void onRetryClick(View v, int pos) {
									// The loading view is shown again while the new search runs;
									// the networkState observer hides it when it reports LOADED.
									mVwCargando.setVisibility(View.VISIBLE);
									viewModel.buscar(mAdapterCategorias.getItem(pos).id);
								}
							});



					mRecyclerViewCategorias.setAdapter(mAdapterCategorias);
					mRecyclerViewCategorias.setVisibility(View.VISIBLE);

				} else {

					//cuando el listado está vacío, ocultar la vista de lista (recyclerview)
					mRecyclerViewCategorias.setVisibility(View.GONE);

				}
			}

		}.execute((Void) null);
    }

}

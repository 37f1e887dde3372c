/*
 * Lists the user's notifications from the web service in a RecyclerView. When the screen is
 * started with an intentId extra, it opens the matching notification and then closes the list.
 * onCreate builds the views and the AsyncTask, but only the completion listener of the Firebase
 * instance-ID lookup starts that task. So the request waits for the lookup and carries the token
 * only when the lookup succeeded. The response becomes an error dialog, the empty view or a
 * NotificacionesAdapter.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.NotificacionesAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaNotificaciones;

public class NotificacionesActivity extends BaseActivity {
	
	/**
	 * When true, a screen opened with an intentId finishes after handing that notification to the
	 * adapter.
	 */
	private static final Boolean CERRAR_AL_LLEGAR_ID = true;
	
	// Datos
	private String token;
	private Integer contactoId;
	
	// Resultados
	private RespuestaNotificaciones respuesta;
	/**
	 * Built near the end of onCreate and executed only from the Firebase completion listener.
	 */
	private AsyncTask<Object, Void, RespuestaNotificaciones> mTask;
	
	// Objetos
	private MainApplication mainApplication;
	
	// Estructura
	private Toolbar mToolbar;
	private Pie mPie;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private View mVwCargando;
	private View mVwVacia;
	
	// Datos
    private String intentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);			
		setContentView(R.layout.activity_notificaciones);
		
		mainApplication = (MainApplication) getApplication();
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}
		
		// Obtenemos el token del usuario. The list is requested once the lookup has ended, with
		// the token or, when the lookup failed, without it.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				// On failure token stays null, and the request is still made without it.
				if (!task.isSuccessful()) {
					Log.w("FCMLog", "getInstanceId failed", task.getException());
				} else {
					// Get new Instance ID token
					token = task.getResult().getToken();
				}
				// mTask is assigned further down in onCreate; this call depends on that assignment
				// having already happened.
				mTask.execute((Void) null);
			}
		});	

		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);		
		mPie = Pie.getPie(this);		
		mRecyclerView = (RecyclerView) findViewById(R.id.vw_lista);
		mVwCargando = findViewById(R.id.vw_cargando);
		mVwVacia = findViewById(R.id.vw_vacia);

		// Starts with only the loading view visible; onPostExecute picks the list or the empty
		// view.
		mVwCargando.setVisibility(View.VISIBLE);
		mRecyclerView.setVisibility(View.GONE);
		mVwVacia.setVisibility(View.GONE);
		
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intentId = extras.getString("intentId");
        }

		mTask = new AsyncTask<Object, Void, RespuestaNotificaciones>() {
			@Override
			protected RespuestaNotificaciones doInBackground(Object... params) {
				try {
					String ticket = mainApplication.getLoginPersist().ticket;
					Contacto contacto = mainApplication.getContactoPersist();
					// A missing contact is sent as a null id rather than stopping the request.
					Integer contactoId = contacto == null ? null : contacto.id;
					// The Android id is always sent as null.
					String androidId = null;
					return WebService.notificaciones(ticket, token, contactoId, androidId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(final RespuestaNotificaciones respuesta) {
				if(isFinishing() == false) {					

					String mensajeError = null;
					if (respuesta == null || respuesta.error == null) {
						mensajeError = getString(R.string.error_generico);
					} else if (!respuesta.error.equals("0") || respuesta.resultado == null) {
						if (respuesta.mensajeError == null || respuesta.mensajeError.length() == 0) {
							mensajeError = getString(R.string.error_generico);
						} else {
							mensajeError = respuesta.mensajeError;
						}
					}

					// El servidor nos indica que se ha producido un error
					if (mensajeError != null) {
						new AlertDialog.Builder(NotificacionesActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.dlg_error_title)
						.setMessage(mensajeError)
						.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();

						mVwCargando.setVisibility(View.GONE);
						return;
					}

					// A null list counts as size 0, so both cases show the empty view; for
					// example, three notifications give size 3 and the adapter path.
					int size = respuesta.resultado.notificaciones == null ? 0 : respuesta.resultado.notificaciones.size();
					if (respuesta.resultado.notificaciones == null || size == 0) {
						mRecyclerView.setVisibility(View.GONE);
						mVwVacia.setVisibility(View.VISIBLE);
					} else {
						mAdapter = new NotificacionesAdapter(mainApplication, NotificacionesActivity.this, respuesta.resultado.notificaciones);		
						mRecyclerView.setAdapter(mAdapter);
						mRecyclerView.setVisibility(View.VISIBLE);
						mVwVacia.setVisibility(View.GONE);

                        NotificacionesAdapter na = (NotificacionesAdapter) mAdapter;
                        // Opens only the first notification whose id equals intentId; with no
                        // intentId nothing matches and the list stays open.
                        for (int i = 0; i < size; i++) {
                            if (na.getItem(i).id.equals(intentId)) {
                                na.abrirNotificacion(i);
                                break;
                            }
                        }

						// Solo se cierra la lista si se llegó con una notificación concreta
						if (CERRAR_AL_LLEGAR_ID && intentId != null) {
						    // Also runs when no notification matched the id, closing the list
						    // anyway.
						    finish();
                        }
					}
					// Reached only on the non-error path; the error path hides the loading view
					// before its return.
					mVwCargando.setVisibility(View.GONE);

				}
			}
		};
	}    

}

/*
 * Shows the contact's ski passes fetched from the web service, lets the user delete one and opens
 * SkipassNuevoActivity to add another. cargarSkipass runs on creation, after a successful return
 * from the add screen and after each successful delete. It switches between the loading, list and
 * empty views and fills the shared tarjetas list that SkipassAdapter reads from. A delete first
 * removes matching cards from the application's cart, then calls the service and reloads on
 * success. The add button is disabled once the list reaches the max_skipass resource limit.
 */
package com.peltario.appAstun.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.TarjetaSkidata;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetaElimina;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetas;

import java.util.List;

public class MisSkipassActivity extends BaseActivity {
	
	private MainApplication mainApplication;
	
	private View mVwCargando;
	private TextView mTxtVacia;
	private ListView mLstSkipass;
	private View mVwListaVacia;
	private View mVwLista;
	private Button mBtnNuevoSkipass;
	private TextView mTxtListVacia;
	
	private SkipassAdapter skipassAdapter;
	/**
	 * Set by cargarSkipass from the latest successful response and read by the adapter on every
	 * getCount and getItem call; stays null until the first successful load.
	 */
	private List<RespuestaContactoTarjetas.Resultado.Tarjeta> tarjetas;

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult, so only a
	 * return from the add screen triggers a reload.
	 */
	private static int SKIPASS_NUEVO_REQUEST = 1255;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);			
		setContentView(R.layout.activity_mis_skipass);

		mainApplication = (MainApplication) getApplication();
		// The result is not checked here, so the views are set up and the load starts either way.
		mainApplication.reloadIdNeeded(this);

		Toolbar mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);		

        mTxtListVacia = (TextView) findViewById(R.id.txt_list_vacia);
		mTxtVacia = (TextView) findViewById(R.id.txt_vacia);
		mVwLista = findViewById(R.id.vw_lista);
		mLstSkipass = (ListView) findViewById(R.id.lst_skipass);
		mBtnNuevoSkipass = (Button) findViewById(R.id.btn_nuevo_skipass);
		mVwCargando = findViewById(R.id.vw_cargando);
		mVwListaVacia = findViewById(R.id.vw_list_vacia);
		
		mBtnNuevoSkipass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MisSkipassActivity.this, SkipassNuevoActivity.class);
				startActivityForResult(intent, SKIPASS_NUEVO_REQUEST);
			}
		});

		// Both content views stay hidden until the first load decides which one to show; the
		// loading view covers them meanwhile.
		mVwLista.setVisibility(View.INVISIBLE);
		mVwListaVacia.setVisibility(View.INVISIBLE);
		cargarSkipass();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mainApplication.reloadIdNeeded(this);
	}
	
	/**
	 * Shows the loading view, then fetches the cards with the login ticket and contact id on a
	 * background thread and applies the response on the UI thread. Every path through
	 * onPostExecute hides the loading view again.
	 */
	private void cargarSkipass() {
		mVwCargando.setVisibility(View.VISIBLE);
		AsyncTask<Object, Void, RespuestaContactoTarjetas> mTask = new AsyncTask<Object, Void, RespuestaContactoTarjetas>() {
			@Override
			protected RespuestaContactoTarjetas doInBackground(Object... params) {
				try {					
					// Any exception, including a null login or contact on the getters, ends up as
					// a null result, which onPostExecute reports as the generic error.
					return WebService.getContactoTarjetas(
							mainApplication.getLoginPersist().ticket,
							mainApplication.getContactoPersist().id
					);						
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(final RespuestaContactoTarjetas respuesta) {
				// A response that arrives after the activity started finishing is dropped, so no
				// dialog is built for a closing screen.
				if(isFinishing() == false) {

					String mensajeError = null;
					// Success needs error equal to "0" plus a non-null result and card list. For
					// example, error "5" with an empty mensajeError shows the generic message,
					// while error "5" with a server text shows that text.
					if (respuesta == null || respuesta.error == null) {
						mensajeError = getString(R.string.error_generico);
					} else if (!respuesta.error.equals("0") || respuesta.resultado == null || respuesta.resultado.tarjetas == null) {
						if (respuesta.mensajeError == null || respuesta.mensajeError.length() == 0) {
							mensajeError = getString(R.string.error_generico);
						} else {
							mensajeError = respuesta.mensajeError;
						}
					}

					// El servidor nos indica que se ha producido un error
					if (mensajeError != null) {
						new AlertDialog.Builder(MisSkipassActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.dlg_error_title)
								.setMessage(mensajeError)
								.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								})
								.show();

						mVwCargando.setVisibility(View.INVISIBLE);
						return;
					}

					// Replacing the list reference is what later adapter calls see; the adapter
					// holds no copy of its own.
					tarjetas = respuesta.resultado.tarjetas;

					// An empty list shows the empty view, and no adapter is created in that case.
					if(respuesta.resultado.tarjetas.size() == 0) {
						mVwLista.setVisibility(View.INVISIBLE);
						mVwListaVacia.setVisibility(View.VISIBLE);
					} else {
						skipassAdapter = new SkipassAdapter();
						mLstSkipass.setAdapter(skipassAdapter);
						
						mVwLista.setVisibility(View.VISIBLE);						
						mVwListaVacia.setVisibility(View.INVISIBLE);
					}

					// Si se ha llegado al límite de tarjetas deshabilitamos el botón
					Integer maxTarjetas = MisSkipassActivity.this.getResources().getInteger(R.integer.max_skipass);
					// A limit of zero or less disables the check. With max_skipass 3, three cards
					// disable the button and two enable it.
					if (maxTarjetas > 0 && tarjetas.size() >= maxTarjetas) {
						mBtnNuevoSkipass.setEnabled(false);
					} else {
						mBtnNuevoSkipass.setEnabled(true);
					}

					mVwCargando.setVisibility(View.INVISIBLE);

				}
			}
		};
		mTask.execute((Void) null);
	}

	/**
	 * Inner adapter with no data of its own: count and items come from the activity's tarjetas
	 * field, and each row's delete button drives the removal flow.
	 */
	public class SkipassAdapter extends BaseAdapter {

		/**
		 * Taken from the activity when the adapter is created, which happens only after a load
		 * that returned at least one card.
		 */
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        class ViewHolder {
            TextView txtNumero;
            TextView txtAlias;
            ImageButton btnEliminar;
            int position;
        }
        
		@Override
		public int getCount() {
			if (tarjetas != null) {
				return tarjetas.size();
			}
			return 0;
		}

		@Override
		public RespuestaContactoTarjetas.Resultado.Tarjeta getItem(int position) {
			// Returns null for a position past the end, and getView then leaves that row's
			// contents unset.
			if (tarjetas != null && tarjetas.size() > position) {
				return tarjetas.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, since cards carry no separate numeric id here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
            ViewHolder holder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.itemlist_mis_skipass, parent, false);
				holder = new ViewHolder();
	            holder.txtNumero = (TextView) view.findViewById(R.id.txt_numero);
				holder.txtAlias = (TextView) view.findViewById(R.id.txt_alias);
				holder.btnEliminar = (ImageButton) view.findViewById(R.id.btn_eliminar);				
				holder.position = position;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Final copy so the dialog callback can read the number shown in this row.
			final ViewHolder holderf = holder;
			
			final RespuestaContactoTarjetas.Resultado.Tarjeta tarjeta = getItem(position);
			if (tarjeta != null) {
				// Shows the number through tarjetaFormateada; the delete path later compares it
				// through tarjetaPlana.
				holder.txtNumero.setText(TarjetaSkidata.tarjetaFormateada(tarjeta.numero));
				holder.txtAlias.setText(tarjeta.alias);

				holder.btnEliminar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(MisSkipassActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.dlg_confirmar_borrado_title)
						.setMessage(R.string.dlg_confirmar_borrado_message)
						.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Quitamos también la tarjeta del carrito
								for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
									if (TarjetaSkidata.tarjetaPlana(holderf.txtNumero.getText().toString()).equals(TarjetaSkidata.tarjetaPlana(mainApplication.carrito.tarjetas.get(i).numero))) {
										mainApplication.carrito.tarjetas.remove(i);
									}
								}

								// Deletes the card with the login ticket and contact id in the
								// background; on success it reloads the list, on failure it shows
								// the error dialog.
								AsyncTask<Object, Void, RespuestaContactoTarjetaElimina> mTask = new AsyncTask<Object, Void, RespuestaContactoTarjetaElimina>() {
									@Override
									protected RespuestaContactoTarjetaElimina doInBackground(Object... params) {
										try {
											return WebService.contactoTarjetaElimina(
													mainApplication.getLoginPersist().ticket,
													mainApplication.getContactoPersist().id,
													tarjeta.numero
											);
										} catch (Exception e) {
											e.printStackTrace();
										}
										return null;
									}
									@Override
									protected void onPostExecute(final RespuestaContactoTarjetaElimina respuesta) {
										if(isFinishing() == false) {

											String mensajeError = null;
											if (respuesta == null || respuesta.error == null) {
												mensajeError = getString(R.string.error_generico);
											} else if (!respuesta.error.equals("0")) {
												if (respuesta.mensajeError == null || respuesta.mensajeError.length() == 0) {
													mensajeError = getString(R.string.error_generico);
												} else {
													mensajeError = respuesta.mensajeError;
												}
											}

											// El servidor nos indica que se ha producido un error
											if (mensajeError != null) {
												new AlertDialog.Builder(MisSkipassActivity.this)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setTitle(R.string.dlg_error_title)
												.setMessage(mensajeError)
												.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												})
												.show();

												mVwCargando.setVisibility(View.INVISIBLE);
												return;
											}

											// Recargamos estado
											cargarSkipass();

										}
									}
								};
								// Shown before the request starts; it is hidden by the error path
								// or by the reload's own result handling.
								mVwCargando.setVisibility(View.VISIBLE);
								mTask.execute((Void)null);

							}
						})

						.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				});

			}
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Si se acaba de crear un nuevo skipass y volvemos con éxito recargamos la lista
		if (requestCode == SKIPASS_NUEVO_REQUEST && resultCode == RESULT_OK) {
			// Reloads only on RESULT_OK, so a cancelled add screen leaves the current list and
			// button state as they are.
			cargarSkipass();
		}
	}
}

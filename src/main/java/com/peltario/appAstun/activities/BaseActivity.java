package com.peltario.appAstun.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;

/**
 * Every subclass gets two local broadcasts. One shows a Snackbar and refreshes the unread benefits
 * count, and the other only refreshes that count.
 */
public class BaseActivity extends AppCompatActivity {

	private static final String EXTRA_RETURN_MESSAGE = "EXTRA_RETURN_MESSAGE";
	private static final String EVENT_SNACKBAR = "EVENT_SNACKBAR";

	private static final String EVENT_BENEFICIOLEIDO = "EVENT_BENEFICIOLEIDO";

	private View mVwContainer;
	private BroadcastReceiver mMessageReceiver = null;
	private BroadcastReceiver mBeneficiosLeidosReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lo dejo aquí en el BaseActivity para que esté en todas las activities...
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The Snackbar needs a view with id container in the subclass layout. Without it
				// the message is dropped, but the count still refreshes.
				View vwContainer = findViewById(R.id.container);
				if (vwContainer != null) {
					Bundle extras = intent.getExtras();
					if (extras != null && extras.containsKey(EXTRA_RETURN_MESSAGE)) {
						Snackbar.make(vwContainer, extras.getString(EXTRA_RETURN_MESSAGE), Snackbar.LENGTH_LONG).show();
					}
				}

				try {
					// establecerBeneficiosSinLeer runs off the main thread. The footer is then
					// updated through runOnUiThread because views may only be touched there.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								((MainApplication) BaseActivity.this.getApplication()).establecerBeneficiosSinLeer();

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Pie.getPie(BaseActivity.this).setBeneficiosNuevos(((MainApplication) BaseActivity.this.getApplication()).notificacionesSinLeer);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		mBeneficiosLeidosReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					try {
						Pie.getPie(BaseActivity.this).setBeneficiosNuevos(((MainApplication) BaseActivity.this.getApplication()).notificacionesSinLeer);
					} catch (Exception e) {
						e.printStackTrace();
					}

			}
		};


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers created in onCreate are registered here, so broadcasts start arriving once the
		// activity resumes. A later resume drops the earlier registration first, and onDestroy
		// drops the last one.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeneficiosLeidosReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(EVENT_SNACKBAR));
		LocalBroadcastManager.getInstance(this).registerReceiver(mBeneficiosLeidosReceiver, new IntentFilter(EVENT_BENEFICIOLEIDO));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeneficiosLeidosReceiver);
	}

	/**
	 * Método para mostrar un Snackbar en cualquier activity sin usar su View de esta, usando un broadcast receiver
	 * @param context: contexto desde el cual se llama a este procedimiento
	 * @param returnMessage: mensaje a mostrar en el Snackbar
	 */
	public static void doSendBroadcast(Context context, String returnMessage) {
		Intent intent = new Intent(EVENT_SNACKBAR);

		// An empty message still sends the event. No Snackbar is shown, but the unread count is
		// refreshed.
		if(!TextUtils.isEmpty(returnMessage)) {
			intent.putExtra(EXTRA_RETURN_MESSAGE, returnMessage);
		}

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void doSendBroadcastBeneficiosSinLeer(Context context) {
		Intent intent = new Intent(EVENT_BENEFICIOLEIDO);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}


}

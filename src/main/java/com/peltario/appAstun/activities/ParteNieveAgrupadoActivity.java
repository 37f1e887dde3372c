/*
 * Fetches the grouped snow report, which holds a list of stations, on a background thread and
 * shows it in two tabs backed by a ViewPager. The weekend report is loaded only when
 * getParteprevisionfinde is non-empty and not "0". The date in the first tab's label is read from
 * the station at index estacion. On failure the pager is still attached. If the main report was
 * parsed, the tabs are built as usual. If it was not, an error dialog appears, and accepting it
 * closes the activity.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.fragments.ParteNieveAgrupadoFragment;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ParteNieveAgrupado;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;

public class ParteNieveAgrupadoActivity extends BaseActivity {

	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;

	private PagerAdapter adapter;

	private TabLayout tabLayout;
	private ViewPager viewPager;

	private View mVwCargando;

	private ParteNieveAgrupado parteNieve;
	private ParteNieveAgrupado parteNieveFinDeSemana;

	/**
	 * Index into parteNieve.estaciones that picks whose forecast date labels the first tab.
	 * Nothing here changes it, so it stays at the first station.
	 */
	private int estacion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		setContentView(R.layout.activity_parte_nieve_agrupado);

		mainApplication = (MainApplication) getApplication();
		if (mainApplication.reloadIdNeeded(this)) {
			// Returning here happens before the worker thread is started.
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both URLs come from the configuration result held by the application.
					parteNieve = ParteNieveAgrupado.parse(ParteNieveAgrupado.getXml(mainApplication.resultadoConfiguracion.parteNieveAgrupadoUrl));
					// The reset leaves page 1 with null when no weekend report is advertised or
					// its fetch throws.
					parteNieveFinDeSemana = null;
					if (!Funciones.stringNullOrEmpty(parteNieve.getParteprevisionfinde()) && !parteNieve.getParteprevisionfinde().equals("0")) {
						parteNieveFinDeSemana = ParteNieveAgrupado.parse(ParteNieveAgrupado.getXml(mainApplication.resultadoConfiguracion.parteNieveFinDeSemanaAgrupadoUrl));
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//region CArga UI
							CargarCosasUI();
							//region carga tabs
							if (parteNieve.getIdParte().equals("1")) {
								tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_dia));
							} else if (parteNieve.getIdParte().equals("2")) {
								// Requires at least one station at index estacion and one forecast
								// in it, otherwise get throws on the main thread.
								tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision) + " " + WebService.dateToString(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(0).fecha)));
							} else {
								tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision_finde)));
							}
							tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_prevision));
							tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
							//endregion
							//endregion
						}
					});
				} catch (Exception e) {
					// parteNieve can already be set here if the failure came from the weekend
					// fetch. In that case only the weekend page lacks data.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//region CArga UI
							CargarCosasUI();
							//region carga tabs
							if (parteNieve != null) {
								if (parteNieve.getIdParte().equals("1")) {
									tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_dia));
								} else if (parteNieve.getIdParte().equals("2")) {
									tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision) + " " + WebService.dateToString(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(0).fecha)));
								} else {
									tabLayout.addTab(tabLayout.newTab().setText(R.string.prevision_finde));
								}
								tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_prevision));
								tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
								//endregion
								//endregion
							} else {
								// Reached only when the main report was never parsed.
								AlertDialog.Builder dialogo = new AlertDialog.Builder(ParteNieveAgrupadoActivity.this);
								dialogo.setTitle(getString(R.string.dlg_error_title));
								// The message depends on connectivity: no connection shows
								// alert_conexion, otherwise error_generico.
								if (!Funciones.checkConexionInternet(ParteNieveAgrupadoActivity.this)) {
									dialogo.setMessage(getString(R.string.alert_conexion));
								} else {
									dialogo.setMessage(getString(R.string.error_generico));
								}
								dialogo.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Accepting closes the activity instead of leaving an
										// empty pager on screen.
										finish();
									}
								});
								dialogo.show();
							}
						}
					});
				}
			}
		}).start();

		//region Carga Toolbar y Pie
		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);
		mPie = Pie.getPie(this);
		//endregion

		mVwCargando = findViewById(R.id.vw_cargando);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.pager_parte_nieve);

		mVwCargando.setVisibility(View.VISIBLE);
		tabLayout.setVisibility(View.INVISIBLE);
		viewPager.setVisibility(View.INVISIBLE);
	}

	/**
	 * Must run on the main thread after the views are bound, so it is only called from the posted
	 * runnables. It links tabs and pager both ways.
	 */
	private void CargarCosasUI() {
		//region adapter
		ParteNieveAdapter adapter = new ParteNieveAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		//endregion

		mVwCargando.setVisibility(View.INVISIBLE);
		tabLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds pages from the grouped reports when the pager first asks for them. Page 1 may get a
	 * null weekend report.
	 */
	public class ParteNieveAdapter extends FragmentPagerAdapter {

		public ParteNieveAdapter(FragmentManager fm) {
			// Only the current fragment is resumed, and off-screen pages stay at STARTED.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return ParteNieveAgrupadoFragment.newInstance(parteNieve, false);
				case 1:
					return ParteNieveAgrupadoFragment.newInstance(parteNieveFinDeSemana, true);
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			// Two pages, matching the two tabs added in the UI runnables.
			return 2;
		}
	}

}

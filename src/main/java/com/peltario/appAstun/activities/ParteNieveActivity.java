/*
 * Loads the snow report on a background thread and shows it in two tabs backed by a ViewPager. The
 * worker parses the main report and fetches a weekend report only when getParteprevisionfinde is
 * non-empty and not "0". Both results go into fields that the pager adapter reads when it creates
 * its fragments. onCreate meanwhile shows the loading view and hides the tabs and pager.
 * CargarCosasUI, posted back through runOnUiThread, attaches the adapter, links tabs and pager and
 * reveals them. The label of the first tab is chosen from getIdParte.
 */
package com.peltario.appAstun.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.fragments.ParteNieveFragment;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;

public class ParteNieveActivity extends BaseActivity {

	private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;

	private PagerAdapter adapter;

	private TabLayout tabLayout;
	private ViewPager viewPager;

	private View mVwCargando;

	private ParteNieve parteNieve;
	private ParteNieve parteNieveFinDeSemana;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		setContentView(R.layout.activity_parte_nieve);

		mainApplication = (MainApplication) getApplication();
		// Returning here happens before the thread is started, so no report is fetched.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}

		// The worker starts before the views below are looked up. Its posted Runnable runs on the
		// main thread, which is busy in onCreate, so it runs only after onCreate returns and
		// tabLayout, viewPager and mVwCargando are set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					parteNieve = ParteNieve.parse(ParteNieve.getXml(mainApplication.resultadoConfiguracion.parteNieveUrl));
					// The field is reset so that, when no weekend report is advertised or its
					// fetch throws, the second page receives null.
					parteNieveFinDeSemana = null;
					if (!Funciones.stringNullOrEmpty(parteNieve.getParteprevisionfinde()) && !parteNieve.getParteprevisionfinde().equals("0")) {
						parteNieveFinDeSemana = ParteNieve.parse(ParteNieve.getXml(mainApplication.resultadoConfiguracion.parteNieveFinDeSemanaUrl));
					}
					// View changes must happen on the main thread, so the result is handed back
					// through runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//region CArga UI
							CargarCosasUI();
							//region carga tabs
							if (parteNieve.getIdParte().equals("1")) {
								tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_dia));
							} else if (parteNieve.getIdParte().equals("2")) {
								// get(0) needs at least one entry in previsionMeteorilogicas,
								// otherwise it throws IndexOutOfBoundsException on the main
								// thread.
								tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision) + " " + WebService.dateToString(parteNieve.previsionMeteorilogicas.get(0).fecha)));
							} else {
								tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision_finde)));
							}
							// The second tab always carries the forecast label and matches adapter
							// page 1.
							tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_prevision));
							tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
							//endregion
							//endregion
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// The failure path builds the same UI as the success path. It uses whatever
					// fields were assigned before the exception; without a report the pages show
					// "not available" and no tabs are added.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//region CArga UI
							CargarCosasUI();
							if (parteNieve == null) return;
							//region carga tabs
							if (parteNieve.getIdParte().equals("1")) {
								tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_dia));
							} else if (parteNieve.getIdParte().equals("2")) {
								tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision) + " " + WebService.dateToString(parteNieve.previsionMeteorilogicas.get(0).fecha)));
							} else {
								tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.prevision_finde)));
							}
							tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_parte_prevision));
							tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
							//endregion
							//endregion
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
	 * Builds a new adapter on each call and links the two widgets both ways. Page swipes update
	 * the selected tab through TabLayoutOnPageChangeListener, and tab taps move the pager to the
	 * same index. It must run on the main thread after the views are bound.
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
	 * getItem is called lazily by the pager, so it reads the report fields as they are when a page
	 * is first built, not when the adapter is created.
	 */
	public class ParteNieveAdapter extends FragmentPagerAdapter {

		public ParteNieveAdapter(FragmentManager fm) {
			// With this behaviour only the visible fragment reaches RESUMED, and the other pages
			// stay at STARTED.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					// Page 0 gets the main report with flag false, and page 1 gets the weekend
					// report, possibly null, with flag true.
					return ParteNieveFragment.newInstance(parteNieve, false);
				case 1:
					return ParteNieveFragment.newInstance(parteNieveFinDeSemana, true);
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			// The fixed count of 2 matches the two tabs added in the UI runnables.
			return 2;
		}
	}

}

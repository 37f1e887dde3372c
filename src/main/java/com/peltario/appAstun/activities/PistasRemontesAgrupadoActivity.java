/*
 * Loads the grouped snow report on a background thread and keeps one station from it. It then
 * fills a two-page tab pager with the slopes and lifts fragments for that station. Until
 * CargarCosasUI runs on the UI thread, the loading view is shown and the tabs and pager stay
 * invisible. The adapter reads parteEstacion when it creates each page, so the adapter is attached
 * only after the load has finished.
 */
package com.peltario.appAstun.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.fragments.PistasAgrupadoFragment;
import com.peltario.appAstun.fragments.RemontesAgrupadoFragment;
import com.peltario.appAstun.objects.ParteNieveAgrupado;
import com.peltario.appAstun.objects.ParteNieveAgrupadoEstacion;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

/**
 * Slopes and lifts of one station of the grouped report (extra "estacion", its index), from the
 * weekend report when the extra "esPrevision" is true. Both pages get null when the station is
 * not available.
 */
public class PistasRemontesAgrupadoActivity extends BaseActivity {

	private MainApplication mainApplication;

	private TabLayout tabLayout;
	private ViewPager viewPager;

	private View mVwCargando;

	/**
	 * Written by the loading thread and read on the UI thread only after CargarCosasUI is posted;
	 * it stays null when the fetch fails, parsing returns null or the index is out of range.
	 */
	private ParteNieveAgrupadoEstacion parteEstacion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		setContentView(R.layout.activity_pistas_remontes);

		mainApplication = (MainApplication) getApplication();
		// When reloadIdNeeded reports true, setup stops here, so no views are bound and no load
		// starts.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}

		Toolbar.getToolbar(this).setBtnUsuarioVisibility(View.GONE);
		Pie.getPie(this);

		// A missing extra means station 0 and the current report.
		final int estacion = getIntent().getIntExtra("estacion", 0);
		final boolean esPrevision = getIntent().getBooleanExtra("esPrevision", false);

		mVwCargando = findViewById(R.id.vw_cargando);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_pistas));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_remontes));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager = (ViewPager) findViewById(R.id.pager_pistas_remones);

		mVwCargando.setVisibility(View.VISIBLE);
		tabLayout.setVisibility(View.INVISIBLE);
		viewPager.setVisibility(View.INVISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = esPrevision ? mainApplication.resultadoConfiguracion.parteNieveFinDeSemanaAgrupadoUrl : mainApplication.resultadoConfiguracion.parteNieveAgrupadoUrl;
					ParteNieveAgrupado parte = ParteNieveAgrupado.parse(ParteNieveAgrupado.getXml(url));
					// Bounds check on the index: with 3 stations, values 0 to 2 are taken, while 3
					// or -1 leave parteEstacion null.
					if (parte != null && estacion >= 0 && estacion < parte.estaciones.size()) {
						parteEstacion = parte.estaciones.get(estacion);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted whether the load succeeded or not, so the loading view always goes away.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CargarCosasUI();
					}
				});
			}
		}).start();
	}

	private void CargarCosasUI() {
		viewPager.setAdapter(new PistasRemontesAdapter(getSupportFragmentManager()));
		// The pager moves the tab indicator and the listener below moves the pager, which keeps
		// swipes and tab taps in step.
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

		mVwCargando.setVisibility(View.INVISIBLE);
		tabLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
	}

	public class PistasRemontesAdapter extends FragmentPagerAdapter {

		public PistasRemontesAdapter(FragmentManager fm) {
			// Only the page on screen is resumed; the other one is kept at a lower lifecycle
			// state.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 is slopes and any other position is lifts, in the same order as the tabs
			// added in onCreate.
			if (position == 0) {
				return PistasAgrupadoFragment.newInstance(parteEstacion);
			}
			return RemontesAgrupadoFragment.newInstance(parteEstacion);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}

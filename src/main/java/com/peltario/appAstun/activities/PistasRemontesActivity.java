/*
 * Shows runs and lifts from the snow report in two fixed tabs backed by a ViewPager. Unlike the
 * report screens, the tabs are added in onCreate before any data arrives. A background thread then
 * parses the report from parteNieveUrl and posts CargarCosasUI whether or not parsing succeeded.
 * On failure both fragments therefore receive a null report. The loading view stays up until
 * CargarCosasUI hides it.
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
import com.peltario.appAstun.fragments.PistasFragment;
import com.peltario.appAstun.fragments.RemontesFragment;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class PistasRemontesActivity extends BaseActivity {

	private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;

	private PagerAdapter adapter;

	private TabLayout tabLayout;
	private ViewPager viewPager;

	private View mVwCargando;

	private ParteNieve parteNieve;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		setContentView(R.layout.activity_pistas_remontes);

		mainApplication = (MainApplication) getApplication();
		// Returning here skips the toolbar, the tabs and the fetch.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}

		//region Carga Toolbar y Pie
		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);
		mPie = Pie.getPie(this);
		//endregion

		mVwCargando = findViewById(R.id.vw_cargando);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		// The tab order must match the adapter positions: 0 for runs and 1 for lifts.
		tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_pistas));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.pr_remontes));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager = (ViewPager) findViewById(R.id.pager_pistas_remones);

		// The loading view stays visible and the tabs and pager stay hidden until the background
		// fetch posts back.
		mVwCargando.setVisibility(View.VISIBLE);
		tabLayout.setVisibility(View.INVISIBLE);
		viewPager.setVisibility(View.INVISIBLE);

		// The thread starts after every view is bound, so the posted CargarCosasUI can use them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This is the only report fetched here. Both pages share it.
					parteNieve = ParteNieve.parse(ParteNieve.getXml(mainApplication.resultadoConfiguracion.parteNieveUrl));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//region CArga UI
							CargarCosasUI();
							//endregion
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// The failure path builds the same UI. The assignment above never completed,
					// so parteNieve keeps its initial null.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//region CArga UI
							CargarCosasUI();
							//endregion
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Builds a fresh adapter and links tabs and pager both ways: swipes select the matching tab
	 * and tab taps move the pager. It must run on the main thread.
	 */
	private void CargarCosasUI() {
		//region adapter
		PistasRemontesAdapter adapter = new PistasRemontesAdapter(getSupportFragmentManager());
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
	 * Both pages are built from the same parteNieve field, read when the pager first requests each
	 * page.
	 */
	public class PistasRemontesAdapter extends FragmentPagerAdapter {

		public PistasRemontesAdapter(FragmentManager fm) {
			// Only the visible fragment is resumed, and the other page stays at STARTED.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return PistasFragment.newInstance(parteNieve);
				case 1:
					return RemontesFragment.newInstance(parteNieve);
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			// Fixed at two, matching the two tabs added in onCreate.
			return 2;
		}
	}

}

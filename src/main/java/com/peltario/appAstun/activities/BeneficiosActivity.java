/*
 * Hosts a two-tab benefits screen in which a TabLayout and a ViewPager are kept in step by
 * listeners in both directions, with pages supplied by the inner adapter. onCreate builds the
 * screen; then onResume re-inflates the layout and rebuilds the toolbar, footer, tabs, adapter and
 * listeners each time the activity resumes, restoring the tab recorded in posicion. The first tab
 * shows a login fragment when no contact is persisted. Returning from the toolbar's login request
 * restarts the activity so that choice is made again. A footer field opens the promotions page for
 * a typed code.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.fragments.BeneficiosFragment;
import com.peltario.appAstun.fragments.BeneficiosLoginFragment;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class BeneficiosActivity extends BaseActivity {

	private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

	private Toolbar mToolbar;
	private Pie mPie;
	private MainApplication mainApplication;

	//Parte de nieve
	private ParteNieve parteNieve;
	private ParteNieve parteNieveFinDeSemana;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private FragmentStatePagerAdapter adapter;
	private Button btnComprobarPie;
	private EditText etPie;
	/**
	 * Last tab index chosen by the user, -1 until a tab is selected; only the listener attached in
	 * onResume updates it, and onResume reads it to reselect that tab.
	 */
	private int posicion = -1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_beneficios);
        mainApplication=(MainApplication)getApplication();

		// When this returns true, onCreate returns before the toolbar, tabs or pager are set up.
		if(mainApplication.reloadIdNeeded(this)) {
			return;
		}

		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);

		mPie=Pie.getPie(this);
        btnComprobarPie=findViewById(R.id.btn_comprobar_pie);
        etPie=findViewById(R.id.et_pie);

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText(R.string.beneficios_tab_online));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.beneficios_tab_boleteria));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager = (ViewPager) findViewById(R.id.pager_beneficios);

		btnComprobarPie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Si no he escrito nada
				if(Funciones.stringNullOrEmpty(etPie.getText().toString())) {
					Toast toast=Toast.makeText(BeneficiosActivity.this, R.string.beneficios_promocode, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				//Si he escrito algo
				else {
					Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://skiresort.example/promociones/?p=" + etPie.getText().toString()));
					startActivity(i);
				}
			}
		});

		//Creating our pager adapter
		adapter = new BeneficiosTiposAdapter(getSupportFragmentManager());
		//Adding adapter to pager
		viewPager.setAdapter(adapter);
		//Adding onTabSelectedListener to swipe views
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Belongs to views that the next onResume discards when it re-inflates the layout, and
		// unlike the onResume listener it does not record posicion.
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
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Building the context menu and handling its items are both delegated to the toolbar.
		mToolbar.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mToolbar.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-inflating replaces the view hierarchy built in onCreate. Every view, tab and listener
		// must be looked up and attached again here, or the screen has no tabs or handlers. The
		// old pager first gives its pages back to the fragment manager.
		if (viewPager != null) {
			viewPager.setAdapter(null);
		}
		setContentView(R.layout.activity_beneficios);
		mainApplication = (MainApplication) getApplication();

		// As in onCreate, an early return here leaves the freshly inflated layout without tabs,
		// adapter or listeners.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}

		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);
		mPie = Pie.getPie(this);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		btnComprobarPie = (Button) findViewById(R.id.btn_comprobar_pie);
		etPie = (EditText) findViewById(R.id.et_pie);

		//Add Tabs
		tabLayout.addTab(tabLayout.newTab().setText(R.string.beneficios_tab_online));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.beneficios_tab_boleteria));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager = (ViewPager) findViewById(R.id.pager_beneficios);

		//Creating our pager adapter
		adapter = new BeneficiosActivity.BeneficiosTiposAdapter(getSupportFragmentManager());
		//Adding adapter to pager
		viewPager.setAdapter(adapter);
		//Adding onTabSelectedListener to swipe views
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		btnComprobarPie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Si no he escrito nada
				if (Funciones.stringNullOrEmpty(etPie.getText().toString())) {
					Toast toast = Toast.makeText(BeneficiosActivity.this, R.string.beneficios_promocode, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				//Si he escrito algo
				else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://skiresort.example/promociones/?p=" + etPie.getText().toString()));
					startActivity(i);
				}
			}
		});
		//Restaura la pestaña que estaba seleccionada
		if(posicion!=-1){
			// Runs before the tab listener below is attached, so restoring does not pass through
			// onTabSelected; e.g. posicion 1 reopens the second tab after the activity resumes.
			viewPager.setCurrentItem(posicion);
			tabLayout.getTabAt(posicion).select();
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				// Remembered so the next onResume, which rebuilds every view, can reselect this
				// tab.
				posicion=tab.getPosition();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//Reinicia la actividad
		if(requestCode==Toolbar.LOGIN_ACTIVITY_REQUEST) {
			// Whatever the result code, returning from the toolbar's login request relaunches this
			// activity with its own Intent, so the first page re-checks the persisted contact.
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Maps pager positions to fragments; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the
	 * visible page's fragment is resumed, and the state adapter may destroy off-screen fragments
	 * while keeping their saved state.
	 */
	public class BeneficiosTiposAdapter extends FragmentStatePagerAdapter {

		public BeneficiosTiposAdapter(FragmentManager fragmentManager) {
			super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int index) {

			switch(index) {
				case 0:
					// Checked each time the fragment is created, so a login change shows up once
					// the pager rebuilds, e.g. after the restart in onActivityResult.
					if(mainApplication.getContactoPersist() == null) {
						//Está Sin login
						return BeneficiosLoginFragment.newInstance();
					}
					else {
						return BeneficiosFragment.newInstance(1);
					}

				case 1:
					return BeneficiosFragment.newInstance(2);
			}

			// Reached only for indices outside 0 and 1, which the pager does not request while
			// getCount returns 2.
			return null;
		}

		@Override
		public int getCount() {
			// get item count - equal to number of tabs
			return 2;
		}

	}
}

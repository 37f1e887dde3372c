/*
 * Shows a screen with three tabs (QR scan, map and my points) backed by a ViewPager. It requires a
 * logged-in contact: with none it opens LoginActivity and closes itself unless the login returns
 * RESULT_OK. The intent extras carry a scan result, which is handed to the scan tab's fragment.
 * Tabs and pager are kept in step in both directions, and selecting a tab drops the pending scan
 * result.
 */
package com.peltario.appAstun.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.fragments.QRMapaFragment;
import com.peltario.appAstun.fragments.QRMisPuntosFragment;
import com.peltario.appAstun.fragments.QRScanFragment;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class VisaQRActivity extends AppCompatActivity {

    //////////// Global ////////////

    private Toolbar mToolbar;
    private Pie mPie;

    /**
     * Scan-result values read from the intent extras and passed unchanged to
     * QRScanFragment.newInstance.
     */
    private boolean respuestaQR;
    private boolean valido;
    private String texto;
    private String checkPoint;
    private int puntos;
    private String resultadoQr;

    private MainApplication mainApplication;

    //////////// Layout ////////////

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static LocationManager lm;
    public FragmentStatePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_visa_qr);

        mainApplication = (MainApplication) getApplication();
        // When this returns true, onCreate stops after the layout is set but before the tabs and
        // pager are built.
        if (mainApplication.reloadIdNeeded(this)) { return; }

        // The login screen is started, but onCreate still goes on to build the tabs behind it.
        if (mainApplication.getContactoPersist() == null) {
            Intent intent = new Intent(VisaQRActivity.this, LoginActivity.class);
            startActivityForResult(intent, Toolbar.LOGIN_ACTIVITY_REQUEST);
        }

        ///////////////////////  Asignación de Variables  ///////////////////////

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Missing extras give false, 0 or null.
        respuestaQR = getIntent().getBooleanExtra("respuestaQR", false);
        valido = getIntent().getBooleanExtra("valido", false);
        texto = getIntent().getStringExtra("texto");
        checkPoint = getIntent().getStringExtra("checkPoint");
        puntos = getIntent().getIntExtra("puntos", 0);
        resultadoQr = getIntent().getStringExtra("resultadoqr");

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.qr_menu_scan)).setIcon(R.drawable.ic_scan));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.qr_menu_mapa)).setIcon(R.drawable.ic_mapa));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.qr_menu_puntos)).setIcon(R.drawable.ic_mispuntos));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager_qr);
        adapter = new qrAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Swiping the pager moves the selected tab, and the listener below moves the pager when a
        // tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Any scan fragment built after a tab change gets a null resultadoQr, so an old
                // result is not shown again.
                resultadoQr = null;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    //////////// OnActivityResult ////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Toolbar.LOGIN_ACTIVITY_REQUEST) {

            // Si el login no terminó correctamente la actividad se cierra
            if (resultCode != RESULT_OK) {
                // Any result other than RESULT_OK, including a cancelled login, closes this
                // screen.
                finish();
            }
        }
    }

    //////////// Pager Adapter ////////////

    public class qrAdapter extends FragmentStatePagerAdapter {

        public qrAdapter(FragmentManager fragmentManager) {
            // Only the visible fragment is resumed; the other pages stay at most started.
            super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions match the tab order added in onCreate: 0 scan, 1 map, 2 points.
            switch (position) {
                case 0:
                    fragment = QRScanFragment.newInstance(respuestaQR, valido, texto, checkPoint, puntos, resultadoQr);
                    break;

                case 1:
                    fragment = QRMapaFragment.newInstance();
                    break;

                case 2:
                    fragment = QRMisPuntosFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the three tabs added in onCreate and the three cases in getItem.
            return 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}

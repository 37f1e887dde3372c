/*
 * Runs the shop screen, a six-tab pager of product fragments filtered by the chosen client
 * category and card number. onCreate wires the buttons and tutorial overlays, then starts a
 * background load of the client categories and the skipass product. On success it calls
 * seleccionadaCatCliente, which builds grillaAdapter and links the pager with the tabs. Card and
 * category choices return through onActivityResult and also call seleccionadaCatCliente, so the
 * pager is rebuilt with the new values. The static fields are shared with other classes, and
 * cambiaFragment uses them to switch tabs from outside.
 */
package com.peltario.appAstun.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.BeneficiosTiendaAdapter;
import com.peltario.appAstun.fragments.AlquilerFragment;
import com.peltario.appAstun.fragments.CombosFragment;
import com.peltario.appAstun.fragments.CompraForfaitFragment;
import com.peltario.appAstun.fragments.EscuelaFragment;
import com.peltario.appAstun.fragments.ParkingFragment;
import com.peltario.appAstun.fragments.TaquillaCalendarioFragment;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaClientesCategorias;
import com.peltario.appAstun.webservice.model.RespuestaProductos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.OnViewInflateListener;

public class GrillaActivity extends BaseActivity {

    private AppCompatButton mBtnSelCategoriaCliente;
    public static AppCompatButton mBtnSelTarjeta;
    public static AppCompatButton mBtnCarrito;
    public static TextView txtCarrito;

    /**
     * Request codes tell onActivityResult which child activity returned; SKIPASS_ACTIVITY_REQUEST
     * is public so other classes can use the same value.
     */
    private static final int CATEGORIAS_ACTIVITY_REQUEST = 5107;
    public static final int SKIPASS_ACTIVITY_REQUEST = 5106;

    /**
     * Index into clienteCategoriaList used by seleccionadaCatCliente and every getItem case;
     * starting at 0 means the first load shows the first category, and -1 makes
     * seleccionadaCatCliente reopen the category picker instead of building the pager.
     */
    private int catClienteIndexSel = 0;
    /**
     * Stays "-1" until the skipass picker returns a card number; this value is handed to every
     * fragment and to the promotions adapter.
     */
    private String tarjetaNumSel = "-1";
    private String tarjetaAliasSel;

    /**
     * Static, so other classes can read it; onResume recomputes it from the cart, and the skipass
     * result sets or clears it.
     */
    public static boolean tarjetaSeleccionada = false;

    public FragmentStatePagerAdapter adapter;

    private MainApplication mainApplication;

    private ProgressBar mGrillaCargando;

    private RespuestaProductos.Resultado resultadoProductoSkipass;
    private RespuestaProductos.Resultado resultadoProductoSeguro;

    /**
     * Becomes true once seleccionadaCatCliente has built the pager, and is then passed only to
     * CompraForfaitFragment.
     */
    private boolean clienteCargado = false;

    public static ViewPager viewPager;
    public static RecyclerView mGrillaLista;

    private Toolbar mToolbar;
    private Pie mPie;

    private static final String DATETIME_PATTERN = "d MMM";
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);

    public static TabLayout tabLayout;

    //Variable usada para recibir el valor del scanner de TARJETA
    public String tarjetaScanQr;
    //Variable usada para los mensajes de tutorial
    private FancyShowCaseView fscvForfait;
    private FancyShowCaseView fscvCategoria;
    /**
     * Both flags are loaded from the tutorialtienda.dat preferences; once a flag is true, its
     * tutorial overlay is no longer shown.
     */
    private boolean botonTarjetaPulsado = false;
    private boolean botonCategoriaPulsado = false;
    private static final String TUTORIAL_TIENDA_FILENAME = "tutorialtienda.dat";
    private List<RespuestaClientesCategorias.Resultado.ClienteCategoria> clienteCategoriaList;
    /**
     * Promotion code from the launching intent, static so it outlives this instance; when it is
     * non-empty, seleccionadaCatCliente loads promotional products into mGrillaLista.
     */
    public static String codigo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_grilla);
        // Either extra may be absent, leaving the field null, which the stringNullOrEmpty checks
        // treat the same as empty.
        codigo = getIntent().getStringExtra("codigo");
        tarjetaScanQr = getIntent().getStringExtra("tarjetaScanQr");
        // The same editor is captured by both button listeners below, which write the tutorial
        // flags through it.
        final SharedPreferences preferencias = getSharedPreferences(TUTORIAL_TIENDA_FILENAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferencias.edit();
        editor.commit();
        botonTarjetaPulsado = preferencias.getBoolean("botonTarjetaPulsado", false);
        botonCategoriaPulsado = preferencias.getBoolean("botonCategoriaPulsado", false);

        //Abrimos el activity LoginActivity
        if (!Funciones.stringNullOrEmpty(tarjetaScanQr)) {
            //Abrimos activity de login
            abrirLoginTarjeta();
        }

        mainApplication = (MainApplication) getApplication();
        // When reloadIdNeeded reports true, onCreate returns before any view, listener or
        // background load below is set up.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tab order, positions 0 to 5, must match the getItem cases in grillaAdapter and the
        // indexes given to cambiaFragment.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_forfait).setIcon(R.drawable.ic_forfait));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_combos).setIcon(R.drawable.ic_combos));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_alquiler).setIcon(R.drawable.ic_alquiler));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_escuela).setIcon(R.drawable.ic_escuela));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_taquillas).setIcon(R.drawable.ic_taquilla));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_parking).setIcon(R.drawable.ic_parking));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Only the first tab is tinted here because it starts selected; the other tabs are tinted
        // later by the tab listener in seleccionadaCatCliente.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.getTabAt(0).getIcon().setTint(getResources().getColor(R.color.colorPrimary));
        }

        viewPager = (ViewPager) findViewById(R.id.pager_grilla);
        mGrillaCargando = (ProgressBar) findViewById(R.id.grilla_cargando);
        mBtnSelCategoriaCliente = (AppCompatButton) findViewById(R.id.btn_grilla_categoria_cliente);
        mBtnSelTarjeta = (AppCompatButton) findViewById(R.id.btn_grilla_tarjeta);
        mBtnCarrito = (AppCompatButton) findViewById(R.id.btn_grilla_carrito);
        mGrillaLista = (RecyclerView) findViewById(R.id.grilla_lista);
        txtCarrito = (TextView) findViewById(R.id.txt_carrito);

        //Tutorial forfait
        fscvForfait = new FancyShowCaseView.Builder(this)
                .focusOn(mBtnSelTarjeta)
                .enableTouchOnFocusedView(true)
                .customView(R.layout.fancy_tarjeta, new OnViewInflateListener() {
                    @Override
                    public void onViewInflated(@NonNull View view) {
                    }
                })
                .build();

        //Tutorial categorias
        fscvCategoria = new FancyShowCaseView.Builder(this)
                .focusOn(mBtnSelCategoriaCliente)
                .enableTouchOnFocusedView(true)
                .customView(R.layout.fancy_categoria, new OnViewInflateListener() {
                    @Override
                    public void onViewInflated(@NonNull View view) {
                    }
                })
                .build();

        // The two tutorials run in sequence: on first use both flags are false, so only the card
        // overlay shows; the category overlay appears only after the card button has been pressed
        // once.
        if (!botonTarjetaPulsado) {
            fscvForfait.show();
        }

        if (!botonCategoriaPulsado && botonTarjetaPulsado) {
            fscvCategoria.show();
        }

        // The spinner stays visible until the category load below either succeeds or fails; both
        // paths hide it.
        mGrillaCargando.setVisibility(View.VISIBLE);

        mBtnSelCategoriaCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Colocamos el boton de categoria a true
                botonCategoriaPulsado = true;
                //Para cuando se destruya el TUTORIAL no se vuelva a abrir
                editor.putBoolean("botonCategoriaPulsado", true);
                // commit writes synchronously, so the flag is stored before the category picker
                // opens.
                editor.commit();

                //Si fscvCategoria.isShown() esta activo significa que esta visible y lo ocultamos porque vamos a abrir activity
                if (fscvCategoria.isShown()) {
                    fscvCategoria.hide();
                }
                seleccionarCatCliente();
            }
        });

        mBtnSelTarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //El tutorial de categoria cliente va siempre despues del de tarjeta
                botonTarjetaPulsado = true;
                //Para cuando se destruya el TUTORIAL no se vuelva a abrir
                editor.putBoolean("botonTarjetaPulsado", true);
                editor.commit();

                //Si fscvForfait.isShown() esta activo significa que esta visible y lo ocultamos porque vamos a abrir activity
                if (fscvForfait.isShown()) {
                    fscvForfait.hide();
                }

                abrirLoginTarjeta();
            }
        });

        mBtnCarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter text is "0" only for an empty cart; "99+" or any other count opens
                // CarritoActivity.
                if (!txtCarrito.getText().equals("0")) {
                    Intent intent = new Intent(GrillaActivity.this, CarritoActivity.class);
                    startActivity(intent);
                } else {
                    Toast toastCarritoVacio = Toast.makeText(mainApplication, R.string.carrito_vacio, Toast.LENGTH_SHORT);
                    toastCarritoVacio.setGravity(Gravity.CENTER, 0, 0);
                    toastCarritoVacio.show();
                }
            }
        });

        //Cargamos Seguro de Nieve
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ticket = mainApplication.getLoginPersist().ticket;
                try {
                    //No se pide el seguro al servicio: el acceso siguiente siempre acaba en el catch
                    RespuestaProductos respuestaProductoSeguro = null;
                    resultadoProductoSeguro = respuestaProductoSeguro.resultado;
                } catch (NullPointerException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    Log.e("Error", "Null pointer");
                }
            }
        }).start();

        // Loads the client categories first, then the skipass product. A NullPointerException from
        // a missing response or result, or an empty skipass product list, shows the generic error
        // and hides the spinner, and the pager is then never set up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ticket = mainApplication.getLoginPersist().ticket;
                try {
                    RespuestaClientesCategorias categoriasCliente = WebService.clientesCategorias(ticket);
                    // The list is stored before the skipass call, because getItem and
                    // seleccionadaCatCliente both index it with catClienteIndexSel.
                    clienteCategoriaList = categoriasCliente.resultado.categorias;

                    RespuestaProductos respuestaProductoSkipass = WebService.getSkipass(ticket);
                    resultadoProductoSkipass = respuestaProductoSkipass.resultado;
                    // Copies productoTipoId into tipo on the first skipass product only.
                    resultadoProductoSkipass.productos.get(0).tipo = resultadoProductoSkipass.productos.get(0).productoTipoId;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread because views may only be touched there.
                            mGrillaCargando.setVisibility(View.GONE);
                            //Mostramos la primera categoria (main) en el boton
                            if (mBtnSelCategoriaCliente.getText().equals(R.string.modalidad))
                                mBtnSelCategoriaCliente.setText(clienteCategoriaList.get(0).nombre.toUpperCase());
                            // With catClienteIndexSel still 0, this builds the pager for the first
                            // category in the list.
                            seleccionadaCatCliente();
                        }
                    });
                } catch (NullPointerException | IndexOutOfBoundsException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT).show();
                            mGrillaCargando.setVisibility(View.GONE);
                        }
                    });

                    Log.e("Error", "Null pointer");
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset first, then set again only if a card alias in the cart matches the card button
        // text.
        tarjetaSeleccionada = false;
        //Miramos si tarjeta esta en carrito para activar tarjetaSeleccionada
        for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
            if (mainApplication.carrito.tarjetas.get(i).alias.equals(mBtnSelTarjeta.getText())) {
                //Activamos flag tarjetaSeleccionada = true
                tarjetaSeleccionada = true;
            }
        }

        if (!botonTarjetaPulsado) {
            fscvForfait.show();
        }

        if (!botonCategoriaPulsado && botonTarjetaPulsado) {
            fscvCategoria.show();
        }

        // Reapplies the selected tab after returning, so the pager page and the tab stay in step.
        viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
        tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).select();

        //Mostrar precio carrito
        mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
        //Mostrar cantidad carrito
        if (mainApplication.carrito.getTotalCantidad() > 99) {
            txtCarrito.setText("99+");
        } else {
            txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Mostrar precio carrito
        mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
        //Mostrar cantidad carrito
        if (mainApplication.carrito.getTotalCantidad() > 99) {
            txtCarrito.setText("99+");
        } else {
            txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
        }

        //Activity resultado de LoginActivity
        if (requestCode == Toolbar.LOGIN_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A successful login leads straight to the card picker, whose own result comes
                // back under SKIPASS_ACTIVITY_REQUEST.
                Intent intentSeleccionarSkipass = new Intent(this, SkipassSeleccionaActivity.class);
                //Ponemos true porque viene del inicio userLogin = false
                intentSeleccionarSkipass.putExtra("sin", true);
                //Si tarjetaScanQr vuelve con datos
                if (!Funciones.stringNullOrEmpty(tarjetaScanQr)) {
                    //Enviamos el texto de tarjetaScanQr a SkipassActivity
                    intentSeleccionarSkipass.putExtra("tarjetaScanQr", tarjetaScanQr);
                    // Cleared after forwarding, so a scanned card is passed on only once.
                    tarjetaScanQr = "";
                }
                startActivityForResult(intentSeleccionarSkipass, SKIPASS_ACTIVITY_REQUEST);
            }
        }

        //Activity resultado de SkipassActivity
        else if (requestCode == SKIPASS_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The alias is shown on the card button, and the number reaches the fragments when
                // seleccionadaCatCliente rebuilds the adapter.
                tarjetaAliasSel = data.getStringExtra("aliasTarjeta");
                tarjetaNumSel = data.getStringExtra("numTarjeta");
                mBtnSelTarjeta.setText(tarjetaAliasSel);
                tarjetaSeleccionada = true;
                seleccionadaCatCliente();
            } else {
                // A cancelled or failed card pick clears the flag.
                tarjetaSeleccionada = false;
            }
        }
        //Activity resultado de CategoriaActivity
        else if (requestCode == CATEGORIAS_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            //El índice de la categoría elegida viene en el extra "posicion"; al volver atrás no cambia
            catClienteIndexSel = data.getIntExtra("posicion", 0);
            seleccionadaCatCliente();
        }
    }

    private void seleccionarCatCliente() {
        Intent intentSeleccionarCategoria = new Intent(GrillaActivity.this, CategoriasClienteActivity.class);
        startActivityForResult(intentSeleccionarCategoria, CATEGORIAS_ACTIVITY_REQUEST);
    }

    private void seleccionadaCatCliente() {
        // -1 means no category is chosen, so the picker opens again, and its result calls this
        // method a second time.
        if (catClienteIndexSel == -1) {
            seleccionarCatCliente();
            mBtnCarrito.setText("0€");
        } else {
            mBtnSelCategoriaCliente.setText(clienteCategoriaList.get(catClienteIndexSel).nombre.toUpperCase());
            clienteCargado = true;
            // A new adapter on each call, so every fragment is recreated with the current category
            // id and card number.
            adapter = new grillaAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);

            //Listener para viewpager
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            //Listener para tabs
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting a tab moves the pager and tints its icon with the primary colour;
                    // unselecting turns it grey.
                    viewPager.setCurrentItem(tab.getPosition());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tab.getIcon().setTint(getResources().getColor(R.color.colorPrimary));
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tab.getIcon().setTint(getResources().getColor(R.color.gris_tienda));
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Both buttons are enabled once a category is shown.
            mBtnSelTarjeta.setEnabled(true);
            mBtnSelCategoriaCliente.setEnabled(true);

            // Con un código promocional, sus productos de la categoría van a la lista sobre las pestañas
            if (!Funciones.stringNullOrEmpty(codigo)) {
                // The category id is read before the thread starts, so the request uses the
                // category chosen at this moment.
                final int catId = clienteCategoriaList.get(catClienteIndexSel).id;
                // Clears the previous promotions list while the new request runs.
                mGrillaLista.setAdapter(null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final RespuestaProductos promociones = WebService.getProductosPromociones(mainApplication.getLoginPersist().ticket, catId, codigo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An error field of "0" marks success; otherwise the service's
                                // mensajeError is shown, or the generic error when there is no
                                // response.
                                if (promociones != null && promociones.error.equals("0")) {
                                    mGrillaLista.setLayoutManager(new LinearLayoutManager(GrillaActivity.this));
                                    mGrillaLista.setAdapter(new BeneficiosTiendaAdapter(mainApplication, GrillaActivity.this, promociones.resultado.productos, tarjetaNumSel, codigo));
                                } else {
                                    Toast.makeText(mainApplication, promociones != null ? promociones.mensajeError : getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Works through the static tabLayout and viewPager, so it needs onCreate to have assigned
     * them; fragmentIndex must be 0 to 5.
     */
    public static void cambiaFragment(int fragmentIndex) {
        tabLayout.getTabAt(fragmentIndex).select();
        viewPager.setCurrentItem(fragmentIndex);
    }

    /**
     * The login result comes back in onActivityResult, which then opens the skipass picker.
     */
    private void abrirLoginTarjeta() {
        Intent abrirLogin = new Intent(GrillaActivity.this, LoginActivity.class);
        //tarjetaScanQr solo se pasa a LoginActivity cuando esta vacio
        if (Funciones.stringNullOrEmpty(tarjetaScanQr)) {
            abrirLogin.putExtra("tarjetaScanQr", tarjetaScanQr);
        }
        // This request code must match the LOGIN_ACTIVITY_REQUEST check in onActivityResult.
        startActivityForResult(abrirLogin, Toolbar.LOGIN_ACTIVITY_REQUEST);
    }

    /**
     * An inner class, so getItem reads the activity's current category index, card number and
     * seguro product each time it creates a fragment; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
     * only the visible fragment reaches the resumed state.
     */
    public class grillaAdapter extends FragmentStatePagerAdapter {

        public grillaAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Six pages, one for each tab added in onCreate.
            return 6;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Every page gets the selected category id and card number; only the forfait
                    // page also gets clienteCargado and the seguro product.
                    return CompraForfaitFragment.newInstance(clienteCargado, clienteCategoriaList.get(catClienteIndexSel).id, resultadoProductoSeguro, tarjetaNumSel);
                case 1:
                    return CombosFragment.newInstance(tarjetaNumSel, clienteCategoriaList.get(catClienteIndexSel).id);
                case 2:
                    return AlquilerFragment.newInstance(tarjetaNumSel, clienteCategoriaList.get(catClienteIndexSel).id);
                case 3:
                    return EscuelaFragment.newInstance(clienteCategoriaList.get(catClienteIndexSel).id, tarjetaNumSel);
                case 4:
                    return TaquillaCalendarioFragment.newInstance(tarjetaNumSel, clienteCategoriaList.get(catClienteIndexSel).id);
                case 5:
                    return ParkingFragment.newInstance(clienteCategoriaList.get(catClienteIndexSel).id, tarjetaNumSel);
            }
            // Reached only for positions outside 0 to 5.
            return null;
        }
    }
}

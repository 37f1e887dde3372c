package com.peltario.appAstun.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.ContactoDatosActivity;
import com.peltario.appAstun.activities.CuantoMeQuedaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MisSkipassActivity;
import com.peltario.appAstun.activities.NotificacionesActivity;
import com.peltario.appAstun.activities.OpcionesActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Contacto;

import java.util.Calendar;

/**
 * Top bar helper: title or logo, back button, and the user button with its context menu. The
 * activity must pass on its context menu and result callbacks to this instance.
 */
public class Toolbar {

    //Indica si se mostrará o no el usuario que está registrado
    private static final boolean MOSTRAR_USUARIO = true;

    //identificadores usados en ActivityForResult
    public static final int LOGIN_ACTIVITY_REQUEST = 2252;
    /**
     * The activity's onActivityResult is routed by these codes, so they must not clash with other
     * request codes that activity uses.
     */
    public static final int CONTACTONUEVO_ACTIVITY_REQUEST = 2253;


    //listener usado que fue creado por algún activity que usó esta clase auxilar con el fin de escuchar
    //los cambios de usuario registrado
    private OnUserChangeListener onUserChangeListener;

    private Activity mActivity;

    private MainApplication mainApplication;

    private ImageView mImgLogo;

    private TextView mTxtTitle;
    private TextView mTxtTitleReg;
    private ImageButton mBtnAtras;
    private ImageButton mBtnUsuario;
    private TextView mTxtUsuario;

    private Calendar mCalendar;


    /**
     * Every call builds a new instance bound to the activity's current views.
     */
    public static Toolbar getToolbar(Activity activity) {
        return new Toolbar(activity);
    }

    private Toolbar(Activity activity) {
        mActivity = activity;
        mainApplication = (MainApplication) activity.getApplication();

        mBtnAtras = activity.findViewById(R.id.btn_atras);
        mImgLogo = activity.findViewById(R.id.img_logo);
        mTxtTitle = activity.findViewById(R.id.txt_toolbar_title);
        mTxtTitleReg = activity.findViewById(R.id.txt_toolbar_title_reg);
        mBtnUsuario = activity.findViewById(R.id.btn_usuario);
        mTxtUsuario = activity.findViewById(R.id.txt_usuario);

        mCalendar = Calendar.getInstance();

        inicializar();
    }


    //muestra u oculta el usuario
    public void setBtnUsuarioVisibility(int visibility) {

        //si me mandaron que se debe mostrar entonces reviso si hay usuario registrado y si lo hay lo muestro, caso contrario lo oculto
        if (visibility == View.VISIBLE) {

            Contacto contacto = mainApplication.getContactoPersist();

            if (contacto != null) {
                mTxtUsuario.setVisibility(View.VISIBLE);
                mTxtUsuario.setText(contacto.nombre);
            } else {
                mTxtUsuario.setVisibility(View.GONE);
            }
        } else {
            // Hiding also hides the user name, whether or not a contact is stored.
            mTxtUsuario.setVisibility(visibility);
        }

        mBtnUsuario.setVisibility(visibility);
    }

    public void setBtnAtrasVisibility(int visibility) {
        mBtnAtras.setVisibility(visibility);
    }


    /**
     * A null or empty title shows the logo. The secondary title view is always hidden.
     */
    public void setTitulo(String titulo) {

        if (Funciones.stringNullOrEmpty(titulo)) {
            //muestro logo
            mTxtTitle.setVisibility(View.GONE);
            mTxtTitleReg.setVisibility(View.GONE);
            mImgLogo.setVisibility(View.VISIBLE);
        } else {
            //muestro el titulo que me vino
            mTxtTitle.setText(titulo);

            mTxtTitle.setVisibility(View.VISIBLE);
            mTxtTitleReg.setVisibility(View.GONE);
            mImgLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Called again after login, data change and logout, so it must stay repeatable.
     * setOnClickListener replaces the earlier listeners.
     */
    private void inicializar() {

        mBtnUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //muestro opciones menu
                try {
                    // Registering on every click is harmless, because registerForContextMenu only
                    // sets this activity as the view's context menu listener.
                    mActivity.registerForContextMenu(v);
                    mActivity.openContextMenu(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //después de cerrado el menú reviso si hay usuario registrado, y si lo hay lo muestro, caso contrario lo oculto
                if (MOSTRAR_USUARIO) {
                    // Reads the stored contact twice; both reads must agree, or the name may come
                    // from a newer state than the check.
                    if (mainApplication.getContactoPersist() != null) {
                        mTxtUsuario.setVisibility(View.VISIBLE);
                        mTxtUsuario.setText(mainApplication.getContactoPersist().nombre);
                    } else {
                        mTxtUsuario.setVisibility(View.GONE);
                    }
                }
            }
        });


        // When MOSTRAR_USUARIO is false the name view keeps its layout visibility.
        if (MOSTRAR_USUARIO) {
            //si hay usuario registrado lo muestro, caso contrario lo oculto
            Contacto contactoPersist = mainApplication.getContactoPersist();

            if (contactoPersist != null) {
                mTxtUsuario.setVisibility(View.VISIBLE);
                mTxtUsuario.setText(contactoPersist.nombre);
            } else {
                mTxtUsuario.setVisibility(View.GONE);
            }
        }


        // Back goes through the activity's own onBackPressed handling.
        mBtnAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
    }


    // ********************** Opciones de Usuarios ****************************************


    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity must call this from its onCreateContextMenu, because only the user button
        // registers for a menu.
        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.menu_usuario, menu);

        //oculto o muestro el menu Cuanto me queda si está activo
        menu.findItem(R.id.menu_cuanto_me_queda).setVisible(mainApplication.resultadoConfiguracion.cuantoMeQuedaActivo);

        //oculto el menú Política de Privacidad si no hay url configurada
        if (Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.politicaPrivacidadUrl)) {
            // So the privacy policy handler below only runs with a non-empty URL.
            menu.findItem(R.id.menu_politica_privacidad).setVisible(false);
        }


        //si no hay contacto registrado muestro la opción para identificarse, caso contrario oculto el botón
        if (mainApplication.getContactoPersist() != null) {
            // A stored contact means a user is signed in. Items that need an identity are shown
            // only then.
            menu.findItem(R.id.menu_identificate).setVisible(false);
        } else {
            //sin usuario registrado oculto los botones que necesitan una identificacion
            menu.findItem(R.id.menu_mis_skipass).setVisible(false);
            menu.findItem(R.id.menu_modificar_datos).setVisible(false);
            menu.findItem(R.id.menu_cerrar_sesion).setVisible(false);
        }
    }


    /**
     * The activity must call this from its onContextItemSelected. Handled items return true.
     */
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_identificate: {

                //muestro pantalla de login
                Intent intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST);

                //Oculto usuario
                if (MOSTRAR_USUARIO) {
                    // The name stays hidden while login runs. Only a RESULT_OK result in
                    // onActivityResult shows it again.
                    mTxtUsuario.setVisibility(View.GONE);
                }

                return (true);
            }

            case R.id.menu_modificar_datos: {

                //muestro pantalla de datos actualizables
                Intent intent = new Intent(mActivity, ContactoDatosActivity.class);
                mActivity.startActivityForResult(intent, CONTACTONUEVO_ACTIVITY_REQUEST);

                return (true);
            }

            case R.id.menu_cerrar_sesion: {

                //borro datos del perfil
                mainApplication.setContactoPersist(null);

                //reinicializo el toolbar
                inicializar();

                //call back, escribo que se cerró la sesion
                if (onUserChangeListener != null) {
                    // Null tells the listener that no user is signed in any more.
                    onUserChangeListener.onUserChanged(null);
                }

                return (true);
            }

            case R.id.menu_mis_skipass: {

                //muestro pantalla de mis skipass
                Intent intent = new Intent(mActivity, MisSkipassActivity.class);
                mActivity.startActivity(intent);

                return (true);
            }

            case R.id.menu_cuanto_me_queda: {

                //muestro pantalla de cuanto me queda
                Intent intent = new Intent(mActivity, CuantoMeQuedaActivity.class);
                mActivity.startActivity(intent);

                return (true);
            }

            case R.id.menu_opciones: {

                //muestro pantalla de opciones
                Intent intent = new Intent(mActivity, OpcionesActivity.class);
                mActivity.startActivity(intent);

                return (true);
            }

            case R.id.menu_notificaciones: {

                //muestro pantalla de notificaciones pushs
                Intent intent = new Intent(mActivity, NotificacionesActivity.class);
                mActivity.startActivity(intent);

                return (true);
            }

            case R.id.menu_politica_privacidad: {
                // opens web browser at website.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opened with ACTION_VIEW, so any app that handles the URL can show it.
                intent.setData(Uri.parse(mainApplication.resultadoConfiguracion.politicaPrivacidadUrl));
                mActivity.startActivity(intent);

                return (true);
            }
        }

        // Items not handled here go to the activity's default handling.
        return mActivity.onContextItemSelected(item);
    }


    /**
     * Only one listener is kept. A new call replaces the previous one, and null removes it.
     */
    public void setOnUserChangeListener(OnUserChangeListener onUserChangeListener) {
        this.onUserChangeListener = onUserChangeListener;
    }

    /**
     * The activity must pass its results here. Cancelled or failed results leave the toolbar
     * unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == LOGIN_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                //reinicializo para actualizar datos en el toolbar
                inicializar();

                //aviso al listener del cambio de usuario
                if (onUserChangeListener != null) {
                    onUserChangeListener.onUserChanged(mainApplication.getContactoPersist());
                }
            }
        } else if (requestCode == CONTACTONUEVO_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                //reinicializo para actualizar datos en el toolbar
                inicializar();

                //aviso al listener del cambio de usuario
                if (onUserChangeListener != null) {
                    onUserChangeListener.onUserChanged(mainApplication.getContactoPersist());
                }
            }
        }
    }


    /**
     * Receives the stored contact after a login or data change, or null after logout.
     */
    public interface OnUserChangeListener {
        void onUserChanged(Contacto contacto);
    }
}

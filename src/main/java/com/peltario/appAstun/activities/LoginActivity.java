/*
 * Login screen that checks the email format, authenticates the email and password through the web
 * service on a background task, and on success stores the returned contact in the shared
 * MainApplication, reloads that contact's cards into the application's cart and closes with
 * RESULT_OK. If a contact is already stored when the screen opens, it closes at once with
 * RESULT_OK. The "new account" button opens ContactoDatosActivity under request code 2253, and a
 * successful return from it runs the same card reload and close. The login ticket, the stored
 * contact and the cart live in MainApplication and are read and written from both the UI thread
 * and worker threads.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaContactoAutentifica;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetas;

public class LoginActivity extends BaseActivity {

    /**
     * Shared application object that supplies the login ticket and the stored contact, and owns
     * the cart whose card list this screen refills.
     */
    private MainApplication mainApplication;
    private String tarjetaScanQr;

    private EditText mEdtEmail;
    private EditText mEdtPass;

    private TextView mTxtPassOlvidada;

    private Button mBtnLogin;
    private Button mBtnNuevo;

    /**
     * Loading overlay, made visible when authentication starts and hidden again on both the error
     * and the success path.
     */
    private View vwCargando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_login);

        mainApplication = (MainApplication) getApplication();
        mainApplication.reloadIdNeeded(this);

        //Si ya hay un contacto logueado, cerramos
        if (mainApplication.getContactoPersist() != null) {
            // The caller treats an existing stored contact as a finished login; the return skips
            // the view setup for an activity that is already closing.
            this.setResult(RESULT_OK);
            this.finish();
            return;
        }
        tarjetaScanQr = getIntent().getStringExtra("tarjetaScanQr");

        //configuramos la toolbar
        Toolbar toolbar = Toolbar.getToolbar(this);
        toolbar.setBtnUsuarioVisibility(View.GONE);

        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        mEdtPass = (EditText) findViewById(R.id.edt_pass);
        mTxtPassOlvidada = (TextView) findViewById(R.id.txt_pass_olvidada);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnNuevo = (Button) findViewById(R.id.btn_nuevo);
        vwCargando = findViewById(R.id.vw_cargando);

        // enviamos desde el teclado al pulsar la acción de envío en la contraseña
        mEdtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action is handled; with a valid email it returns true
                // to consume the action, otherwise the error dialog is shown and control falls
                // through to return false.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    //validamos el email
                    if (Funciones.validarEmail(mEdtEmail.getText().toString())) {
                        enviar();
                        return true;
                    } else {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dlg_error_title)
                                .setMessage(R.string.dlg_error_email)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    // Empty handler: the accept button only dismisses the dialog.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                })
                                .show();
                    }
                }
                return false;
            }
        });

        mTxtPassOlvidada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, RecuperarPassActivity.class);
                startActivity(i);
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //validamos el email
                if (Funciones.validarEmail(mEdtEmail.getText().toString()))
                    enviar();
                else {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dlg_error_title)
                            .setMessage(R.string.dlg_error_email)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            })
                            .show();
                }
            }
        });

        mBtnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ContactoDatosActivity.class);
                // 2253 is the request code that onActivityResult matches to detect a completed
                // registration.
                startActivityForResult(i, 2253);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated here so the call runs each time the screen comes back to the foreground, not
        // only on creation.
        mainApplication.reloadIdNeeded(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful registration closes this screen; cancelling it leaves the login form
        // open.
        if (requestCode == 2253 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            // The list is emptied first so the fetched cards replace earlier ones instead of being
            // appended to them.
            mainApplication.carrito.tarjetas.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread because it is a network call; it uses the login
                    // ticket and the id of the contact stored in MainApplication.
                    RespuestaContactoTarjetas resTar = WebService.getContactoTarjetas(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id);

                    // A null response, a null result or an empty list adds nothing, so the cart
                    // stays empty; for example, two returned cards add two TarjetasCarrito entries
                    // with their number and alias, in the order received.
                    if (resTar != null && resTar.resultado != null && resTar.resultado.tarjetas.size() != 0) {
                        for (int i = 0; i < resTar.resultado.tarjetas.size(); i++) {
                            TarjetasCarrito tc = new TarjetasCarrito(resTar.resultado.tarjetas.get(i).numero, resTar.resultado.tarjetas.get(i).alias);
                            mainApplication.carrito.tarjetas.add(tc);
                        }
                    }
                }
            }).start();
            // finish does not wait for the worker thread, so the cart may be filled after this
            // screen has closed.
            this.finish();
        }
    }


    /**
     * Shows the loading overlay and starts an AsyncTask that authenticates in the background and
     * handles the response on the UI thread.
     */
    private void enviar() {
        vwCargando.setVisibility(View.VISIBLE);

        // Field values are read on the UI thread and captured as finals so the background task
        // does not touch the views.
        final String email = mEdtEmail.getText().toString();
        final String pass = mEdtPass.getText().toString();

        AsyncTask<Object, Void, RespuestaContactoAutentifica> mAuthTask = new AsyncTask<Object, Void, RespuestaContactoAutentifica>() {
            @Override
            protected RespuestaContactoAutentifica doInBackground(Object... params) {
                try {
                    // Any exception is turned into a null result, which onPostExecute reports with
                    // the generic error message.
                    return WebService.contactoAutentifica(mainApplication.getLoginPersist().ticket, email, pass);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final RespuestaContactoAutentifica result) {
                // Nothing is shown if the activity is already closing, so no dialog is opened over
                // a closing window.
                if (LoginActivity.this.isFinishing()) {
                    return;
                }
                String error = null;
                if (result != null && result.error != null) {
                    // Success needs error equal to "0" plus a non-null result and contact; error
                    // then stays null. For example, error "3" with a message shows that message,
                    // error "3" with an empty message shows the generic text, and a null response
                    // shows the generic text.
                    if (result.error.equals("0") && result.resultado != null && result.resultado.contacto != null) {

                    } else if (result.mensajeError != null && result.mensajeError.length() != 0) {
                        error = result.mensajeError;
                    } else {
                        error = getString(R.string.error_generico);
                    }
                } else
                    error = getString(R.string.error_generico);
                if (error != null) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dlg_error_title)
                            .setMessage(error)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            })
                            .show();
                    // Hiding the overlay on failure leaves the form usable for another attempt.
                    vwCargando.setVisibility(View.INVISIBLE);
                    return;
                }
                // The contact is stored before the card thread starts because that thread reads
                // its id from MainApplication.
                mainApplication.setContactoPersist(result.resultado.contacto);
                vwCargando.setVisibility(View.INVISIBLE);
                setResult(RESULT_OK);
                mainApplication.carrito.tarjetas.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RespuestaContactoTarjetas resTar = WebService.getContactoTarjetas(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id);

                        if (resTar != null && resTar.resultado != null && resTar.resultado.tarjetas.size() != 0) {
                            for (int i = 0; i < resTar.resultado.tarjetas.size(); i++) {
                                TarjetasCarrito tc = new TarjetasCarrito(resTar.resultado.tarjetas.get(i).numero, resTar.resultado.tarjetas.get(i).alias);
                                mainApplication.carrito.tarjetas.add(tc);
                            }
                        }
                    }
                }).start();

                finish();
            }
        };
        // The single null argument is ignored by doInBackground.
        mAuthTask.execute((Void) null);
    }


}

/*
 * Checks the e-mail locally, then sends it with the stored login ticket in an AsyncTask while a
 * loading view is shown. The server's answer selects one of three dialogs. Only the success dialog
 * closes the activity. It cannot be cancelled, so it can only be left through its button.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaRecuperarPass;

/**
 * Asks the server to send the password reset for an e-mail and shows its answer. Accepting the
 * success message closes the screen.
 */
public class RecuperarPassActivity extends BaseActivity {

    private MainApplication mainApplication;

    private EditText mEdtEmail;
    private View vwCargando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_recuperar_pass);

        mainApplication = (MainApplication) getApplication();
        // When reloadIdNeeded reports true, setup stops before any view is bound.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        Toolbar.getToolbar(this).setBtnUsuarioVisibility(View.GONE);

        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        vwCargando = findViewById(R.id.vw_cargando);

        findViewById(R.id.btn_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid address shows an error dialog and makes no request.
                if (Funciones.validarEmail(mEdtEmail.getText().toString())) {
                    enviar();
                } else {
                    mostrarDialogo(getString(R.string.dlg_error_email), false);
                }
            }
        });
    }

    private void enviar() {
        // Shown before the task starts and hidden again in onPostExecute.
        vwCargando.setVisibility(View.VISIBLE);

        // The text is read on the UI thread before the background work starts.
        final String email = mEdtEmail.getText().toString();

        new AsyncTask<Object, Void, RespuestaRecuperarPass>() {
            @Override
            protected RespuestaRecuperarPass doInBackground(Object... params) {
                try {
                    // Any exception becomes a null result, which leads to the generic error
                    // message.
                    return WebService.recuperarPass(mainApplication.getLoginPersist().ticket, email);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RespuestaRecuperarPass result) {
                // No UI work is done once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                vwCargando.setVisibility(View.INVISIBLE);

                // error "0" means success. Otherwise a non-empty server message is shown, else the
                // generic one; for example, error "3" with an empty mensajeError gives
                // error_generico.
                if (result != null && "0".equals(result.error)) {
                    mostrarDialogo(getString(R.string.recuperar_pass_enviado), true);
                } else if (result != null && !Funciones.stringNullOrEmpty(result.mensajeError)) {
                    mostrarDialogo(result.mensajeError, false);
                } else {
                    mostrarDialogo(getString(R.string.error_generico), false);
                }
            }
        }.execute();
    }

    /**
     * With cerrar true the dialog has no title or icon, cannot be cancelled, and its button
     * finishes the activity. With cerrar false it gets the error title and alert icon, can be
     * cancelled, and the button only dismisses it.
     */
    private void mostrarDialogo(String mensaje, final boolean cerrar) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this).setMessage(mensaje);
        if (!cerrar) {
            dialogo.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dlg_error_title);
        }
        dialogo.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cerrar) {
                    finish();
                }
            }
        }).setCancelable(!cerrar).show();
    }
}

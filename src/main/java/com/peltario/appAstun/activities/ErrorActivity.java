/*
 * Shows an error message passed in the "mensajeError" extra, falling back to
 * R.string.error_generico when it is missing or empty. One button acts according to the message.
 * When the message equals the mandatory-update string, the button opens the app's store listing;
 * for any other message it closes this screen.
 */
package com.peltario.appAstun.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Toolbar;

public class ErrorActivity extends AppCompatActivity {

    private TextView mTxtError;
    private Button mBtnError;

    private boolean errorActualizacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_error);

        Toolbar toolbar = Toolbar.getToolbar(this);
        // With back hidden, the error button is the screen's own way out.
        toolbar.setBtnAtrasVisibility(View.GONE);
        toolbar.setBtnUsuarioVisibility(View.GONE);

        Intent intent = getIntent();
        String mensajeError = intent.getStringExtra("mensajeError");

        // The update case is recognised only by exact equality with
        // R.string.actualizacion_obligatoria, so the caller must pass that same string. A null
        // extra simply gives false.
        errorActualizacion = getString(R.string.actualizacion_obligatoria).equals(mensajeError);

        mTxtError = (TextView)findViewById(R.id.txt_error);
        mBtnError = (Button)findViewById(R.id.btn_error);

        String texto = TextUtils.isEmpty(mensajeError) ? getString(R.string.error_generico) : mensajeError;
        mTxtError.setText(texto);

        mBtnError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorActualizacion) {
                    final String appPackageName = getPackageName();
                    try {
                        // Tries the store app's market URI first. If no activity handles it, the
                        // ActivityNotFoundException branch opens the same listing on the web.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                } else {
                    finish();
                }
            }
        });

    }
}

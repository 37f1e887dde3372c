package com.peltario.appAstun.activities;

import android.content.Intent;

/**
 * Camera scanner of a ski-pass QR: returns RESULT_OK with the text read in "resultadoqr". Back
 * returns no result.
 */
public class QrScanSkipassActivity extends QRScanActivity {

    @Override
    protected void codigoLeido(String texto) {
        setResult(RESULT_OK, new Intent().putExtra("resultadoqr", texto));
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

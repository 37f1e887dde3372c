package com.peltario.appAstun.skipasscamera;

import android.content.Intent;

import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.QRScanActivity;

/**
 * Camera scanner of the ski-pass card code: returns RESULT_OK with the text read in "card-number".
 * Back returns no result.
 */
public class ScanSkipassActivity extends QRScanActivity {

    @Override
    protected int getTextoEstado() {
        return R.string.scan_skipass_texto;
    }

    @Override
    protected void codigoLeido(String texto) {
        setResult(RESULT_OK, new Intent().putExtra("card-number", texto));
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

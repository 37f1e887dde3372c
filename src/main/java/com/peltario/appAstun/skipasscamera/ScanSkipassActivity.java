package com.peltario.appAstun.skipasscamera;

import android.content.Intent;
import android.widget.Toast;

import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.QRScanActivity;
import com.peltario.appAstun.funciones.TarjetaSkidata;

/**
 * Camera scanner of the ski-pass card code: returns RESULT_OK with the card's digits in
 * "card-number". A code that is not a card number is refused and the scan goes on. Back returns
 * no result.
 */
public class ScanSkipassActivity extends QRScanActivity {

    @Override
    protected int getTextoEstado() {
        return R.string.scan_skipass_texto;
    }

    @Override
    protected void codigoLeido(String texto) {
        if (!TarjetaSkidata.valida(texto)) {
            Toast.makeText(this, R.string.nfc_tarjeta_no_valida, Toast.LENGTH_SHORT).show();
            leer();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("card-number", TarjetaSkidata.tarjetaPlana(texto)));
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

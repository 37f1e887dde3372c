/*
 * Binds a DecoratedBarcodeView to a CaptureManager and decodes a single code. Subclasses change
 * the status text with getTextoEstado, the handling of the text read with codigoLeido, and the
 * back behaviour with onBackPressed. Every lifecycle and permission callback is forwarded to
 * CaptureManager, which uses them to start and stop the camera.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.peltario.appAstun.R;

/**
 * Camera scanner of the QR game: the text read is handed to a new VisaQRActivity in the
 * "resultadoqr" extra. Back reopens VisaQRActivity without a result, since the caller closed it.
 * CaptureManager asks for the camera permission and runs the camera with the activity.
 */
public class QRScanActivity extends AppCompatActivity {

    /**
     * Protected so subclasses can reach the scanner view.
     */
    protected DecoratedBarcodeView mBarcodeView;
    private CaptureManager mCaptureManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_codigo);

        mBarcodeView = findViewById(R.id.vw_scanner);
        // Called during onCreate, so a subclass override sets the text before scanning starts.
        mBarcodeView.setStatusText(getString(getTextoEstado()));
        mCaptureManager = new CaptureManager(this, mBarcodeView);
        // Reads the scan options from the launching intent and any saved state before decoding is
        // started.
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        leer();
    }

    protected int getTextoEstado() {
        return R.string.scan_qr_texto;
    }

    /**
     * Waits for one code; codigoLeido receives its text.
     */
    protected void leer() {
        // decodeSingle reports just one result; no further codes are read unless leer runs again.
        mBarcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                codigoLeido(result.getText());
            }
        });
    }

    /**
     * Hook for subclasses; by default the text goes to VisaQRActivity.
     */
    protected void codigoLeido(String texto) {
        abrirVisaQR(texto);
    }

    private void abrirVisaQR(String resultadoQr) {
        Intent intent = new Intent(this, VisaQRActivity.class);
        intent.putExtra("resultadoqr", resultadoQr);
        startActivity(intent);
        // Finishing removes the scanner, so back from VisaQRActivity does not return to the
        // camera.
        finish();
    }

    @Override
    public void onBackPressed() {
        // A null extra tells VisaQRActivity that nothing was scanned.
        abrirVisaQR(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera follows the activity: it resumes here and is paused in onPause.
        mCaptureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the CaptureManager state so initializeFromIntent can restore it on recreation.
        mCaptureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the camera permission outcome on, so CaptureManager can react to it.
        mCaptureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

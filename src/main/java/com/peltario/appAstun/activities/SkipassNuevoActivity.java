/*
 * A form that adds a ski pass card to the cart by number and alias. The number can arrive in the
 * tarjetaScanQr extra, or from a QR scan whose link prefix is stripped. It can also come from the
 * NFC or camera capture screen, which onCreate picks from Configuracion.SKIPASS_MODO_CAPTURA and
 * may open at once. Both scanners report back through onActivityResult. enviar checks that both
 * fields are filled and that the number is valid, then sends the card to the web service on a
 * background task; on success it adds the card to the application's cart and finishes with
 * RESULT_OK.
 */
package com.peltario.appAstun.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.constantes.Configuracion;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.funciones.TarjetaSkidata;
import com.peltario.appAstun.funciones.TarjetaSkidataTextWatcher;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.skipasscamera.ScanSkipassActivity;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaNuevoContactoTarjeta;

public class SkipassNuevoActivity extends BaseActivity {

    private EditText mEdtNumero;
    private EditText mEdtAlias;
    private Button mBtnAceptar;
    private MainApplication mainApplication;
    private View vwCargando;
    private ImageButton btnQrScan;
    /**
     * Number passed in by the caller; when present it fills the field and stops the capture screen
     * from opening.
     */
    private String tarjetaScanQr;
    /**
     * Request code for the QR scanner; the capture screen uses 1.
     */
    public static final int QR_CODE_MODE = 2;
    private static final String TAG = "SkipassNuevoActivity";
    /**
     * Capture screen chosen in onCreate; it stays null in every case where the scan button is
     * hidden, so showScanSkipass only runs once a class is set.
     */
    private Class claseActivityCapturaSkipass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_skipass_nuevo);
        tarjetaScanQr = getIntent().getStringExtra("tarjetaScanQr");
        mainApplication = (MainApplication) getApplication();
        mainApplication.reloadIdNeeded(SkipassNuevoActivity.this);

        Toolbar toolbar = Toolbar.getToolbar(SkipassNuevoActivity.this);
        toolbar.setBtnUsuarioVisibility(View.GONE);

        mEdtNumero = (EditText) findViewById(R.id.edt_numero);
        mEdtAlias = (EditText) findViewById(R.id.edt_alias);
        mBtnAceptar= (Button) findViewById(R.id.btn_aceptar);
        vwCargando = findViewById(R.id.vw_cargando);

        btnQrScan = (ImageButton) findViewById(R.id.btn_qr_scan);
        btnQrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent qrScanIntent = new Intent(SkipassNuevoActivity.this, QrScanSkipassActivity.class);
                // The result comes back under QR_CODE_MODE and is parsed as a link in
                // onActivityResult.
                startActivityForResult(qrScanIntent, QR_CODE_MODE);
            }
        });

        if (!Funciones.stringNullOrEmpty(tarjetaScanQr)){
            mEdtNumero.setText(tarjetaScanQr);
        }

        mEdtNumero.addTextChangedListener(new TarjetaSkidataTextWatcher());
        mEdtAlias.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send on the keyboard triggers the same submit as the button; returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    enviar();
                    return true;
                }
                return false;
            }
        });
        mBtnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }

        });


        final View btnScanSkipass = findViewById(R.id.btn_scan_skipass);
        btnScanSkipass.setOnClickListener(v -> showScanSkipass());

        vwCargando.setVisibility(View.INVISIBLE);

        // An incoming number means no capture is needed, so the scan button is hidden.
        if(!Funciones.stringNullOrEmpty(tarjetaScanQr)){
            btnScanSkipass.setVisibility(View.GONE);
        }else {

            if(Configuracion.SKIPASS_MODO_CAPTURA == Configuracion.ModoCaputraSkipass.SOLO_MANUAL){
                btnScanSkipass.setVisibility(View.GONE);
            }else if(Configuracion.SKIPASS_MODO_CAPTURA == Configuracion.ModoCaputraSkipass.NFC){
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // Without an NFC adapter the button is hidden and no capture screen opens;
                // otherwise the NFC screen opens right away.
                if(nfcAdapter == null){
                    btnScanSkipass.setVisibility(View.GONE);
                }else{
                    claseActivityCapturaSkipass = SkipassNfcActivity.class;
                    showScanSkipass();
                }
            }else if(Configuracion.SKIPASS_MODO_CAPTURA == Configuracion.ModoCaputraSkipass.CAMARA){
                // The camera capture screen opens right away, with the button kept for later
                // scans.
                claseActivityCapturaSkipass = ScanSkipassActivity.class;
                showScanSkipass();
            }else{
                btnScanSkipass.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen as well, including after a capture screen closes.
        mainApplication.reloadIdNeeded(SkipassNuevoActivity.this);
    }

    private void enviar(){
        // Both fields are required; if either is empty a dialog is shown and nothing is sent.
        if (Funciones.stringNullOrEmpty(mEdtNumero.getText().toString())|| Funciones.stringNullOrEmpty(mEdtAlias.getText().toString())){
            AlertDialog.Builder builder = new AlertDialog.Builder(SkipassNuevoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.forfait_nuevo_dlg_val_title)
                    .setMessage(R.string.forfait_nuevo_dlg_val_datos_obligatorios)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
            return;
        }

        // The number format is checked locally by TarjetaSkidata.valida before any network call.
        if (!TarjetaSkidata.valida(mEdtNumero.getText().toString())){
            AlertDialog.Builder builder = new AlertDialog.Builder(SkipassNuevoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.forfait_nuevo_dlg_val_title)
                    .setMessage(R.string.forfait_nuevo_dlg_val_numero_no_valido)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            builder.show();
            return;
        }

        // The loading view stays up until an error hides it; on success the activity finishes with
        // it still shown.
        vwCargando.setVisibility(View.VISIBLE);
        // The field values are read on the main thread and captured as finals for the background
        // task.
        final String numero;
        numero = mEdtNumero.getText().toString();
        final String alias = mEdtAlias.getText().toString();
        new AsyncTask<Object, Void, RespuestaNuevoContactoTarjeta>() {

            @Override
            protected RespuestaNuevoContactoTarjeta doInBackground(Object... voids) {
                try {
                    // The server receives the tarjetaPlana form of the number, while the cart
                    // below stores it as typed; any exception becomes a null result that is
                    // handled as a generic error.
                    return WebService.nuevoContactoTarjeta(mainApplication.getLoginPersist().ticket,
                            mainApplication.getContactoPersist().id, TarjetaSkidata.tarjetaPlana(numero), alias);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final RespuestaNuevoContactoTarjeta respuestaNuevoContactoTarjeta) {
                // No dialog is shown and the cart is not changed once the activity is finishing.
                if (isFinishing())
                    return;
                String error = null;
                // An error code of "0" means success; any other code uses the server message, or
                // the generic text when that message is empty.
                if (respuestaNuevoContactoTarjeta == null || respuestaNuevoContactoTarjeta.error == null)
                    error = getString(R.string.error_generico);
                else {
                    if (!respuestaNuevoContactoTarjeta.error.equals("0")){
                         if (respuestaNuevoContactoTarjeta.mensajeError == null || respuestaNuevoContactoTarjeta.mensajeError.length() == 0){
                            error = getString(R.string.error_generico);
                        }else {
                             error = respuestaNuevoContactoTarjeta.mensajeError;

                        }

                    }
                }
                if (error != null){
                    // This exact server message is replaced by the app's own wrong-number text.
                    if (error.equals("Numero de tarjeta no válido")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(SkipassNuevoActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dlg_error_title)
                                .setMessage(getString(R.string.numero_forfait_erroneo))
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.show();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SkipassNuevoActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dlg_error_title)
                                .setMessage(error)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.show();
                    }

                    // Hiding the loader lets the user correct the data and send again.
                    vwCargando.setVisibility(View.INVISIBLE);
                    return;
                }
                // The card joins the shared cart only after the server accepted it.
                setResult(Activity.RESULT_OK);
                TarjetasCarrito skipassSelected = new TarjetasCarrito(numero, alias);
                mainApplication.carrito.tarjetas.add(skipassSelected);
                finish();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the NFC or camera capture screen, which returns the number in
        // card-number; a cancelled capture leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data == null || data.getExtras() == null) {
                return;
            }
            String result = data.getExtras().getString("card-number");
            Log.d(TAG, String.format("Skipass result: %s", result));
            mEdtNumero.setText(result);
        }else if (resultCode == Activity.RESULT_OK && requestCode == QR_CODE_MODE){
            // The QR text must start with the expected link prefix; replace drops every occurrence
            // of that prefix, and what remains is taken as the card number.
            String qrResult = data.getStringExtra("resultadoqr");
            Log.d(TAG, "QR result: " + qrResult);
            if (qrResult.startsWith("https://www.pistas.example/qr/kc?key=")){
                String aux = qrResult.replace("https://www.pistas.example/qr/kc?key=", "");
                if (!Funciones.stringNullOrEmpty(aux)){
                    mEdtNumero.setText(aux);

                }else {
                    // A link carrying nothing after the prefix gives a generic error toast.
                    Toast toast = Toast.makeText(mainApplication, getString(R.string.error_generico), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }else{

                // Any other QR content is rejected with a toast and the field is left alone.
                Toast toast = Toast.makeText(mainApplication, getString(R.string.qr_no_valido), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    private void showScanSkipass() {

        Intent scanSkipass = new Intent(SkipassNuevoActivity.this, claseActivityCapturaSkipass);
        // Request code 1 routes the answer to the card-number branch of onActivityResult;
        // tarjetaScanQr is cleared afterwards.
        startActivityForResult(scanSkipass, 1);
        tarjetaScanQr = "";
    }
}

/*
 * Reads a contactless ski pass over NFC and returns its card number to the calling activity. Once
 * the NFC permission is held, PermisosAceptados resolves the launching intent, gets the default
 * adapter and builds a single-top PendingIntent. onResume then routes any tag to this activity
 * through foreground dispatch and onPause turns that off, so later taps arrive through
 * onNewIntent. Both paths go through resolveIntent into readTagData. It turns the tag id into a
 * decimal number, queries NfcV tags with a Get System Information command and appends a check
 * digit, then finishes with the number in the "card-number" extra, or shows an error text and
 * keeps waiting.
 */
package com.peltario.appAstun.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.TarjetaSkidata;
import com.peltario.appAstun.views.Toolbar;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class SkipassNfcActivity extends AppCompatActivity {

    private TextView txtMensajeNfc;
    private Button btnEntradaManual;
    private static final String TAG = "NFCReader";
    private NfcAdapter nfc;
    private Tag currentTag;
    /**
     * Created only in PermisosAceptados; it relaunches this class single-top, so a dispatched tag
     * reaches onNewIntent of the running instance instead of starting a new one.
     */
    private PendingIntent mPendingIntent;
    private MainApplication mainApplication;
    private String numeroTarjeta;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 5848;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_skipass_nfc);
        mainApplication = (MainApplication) getApplication();
        mainApplication.reloadIdNeeded(SkipassNfcActivity.this);

        Toolbar toolbar = Toolbar.getToolbar(SkipassNfcActivity.this);
        toolbar.setBtnUsuarioVisibility(View.GONE);

        txtMensajeNfc = (TextView) findViewById(R.id.txt_mensaje_nfc);
        btnEntradaManual = (Button) findViewById(R.id.btn_entrada_manual);
        // Leaving for manual entry finishes without setResult, so the caller receives
        // RESULT_CANCELED and its number field is left as it was.
        btnEntradaManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Tag handling and adapter setup wait for the permission; when it has to be requested,
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.NFC},
                    PERMISSIONS_REQUEST);
        } else {
            PermisosAceptados();
        }

    }

    /**
     * The launching intent is resolved first, so an activity started by a tag read handles that
     * tag at once; the adapter and pending intent set here are what onResume needs to enable
     * dispatch.
     */
    private void PermisosAceptados(){

        resolveIntent(getIntent());
        nfc = NfcAdapter.getDefaultAdapter(this);
        txtMensajeNfc.setText(R.string.scan_forfait_nfc_acerca_forfait);
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "Called onNewIntent");
        // setIntent makes getIntent return this tag intent from now on instead of the launch
        // intent.
        setIntent(intent);
        resolveIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Called onResume");
        // nfc is null when the device has no adapter or the permission has not yet been granted;
        // both cases show the activate-NFC message.
        if (nfc == null){
            txtMensajeNfc.setText(R.string.scan_forfait_nfc_error_activar);
        }else{
            // With NFC switched off the message is shown, but dispatch is still registered below.
            if (!nfc.isEnabled()) {
                txtMensajeNfc.setText(R.string.scan_forfait_nfc_error_activar);
            }
            // Null filters and tech lists make foreground dispatch hand any tag to this activity
            // while it is resumed.
            nfc.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Called onPause");
        // Dispatch has to be disabled before the activity leaves the foreground; the null check
        // covers devices without an adapter.
        if (nfc != null)
        nfc.disableForegroundDispatch(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "Called onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Called onStart");
    }

    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "Called onRestart");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST : {
                // An empty results array counts as refused; otherwise every entry must be granted.
                boolean permisosAceptados = (grantResults != null && grantResults.length != 0);
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permisosAceptados = false;
                        break;
                    }
                }
                if (permisosAceptados) {
                    PermisosAceptados();
                } else {

                    // On refusal the user can open this app's system settings page to grant the
                    // permission, or cancel, which returns RESULT_CANCELED to the caller.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SkipassNfcActivity.this);
                    builder.setTitle(getString(R.string.permisos_titulo));
                    builder.setMessage(getString(R.string.permisos_nfc_mensaje));
                    builder.setPositiveButton(getString(R.string.activar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent result = new Intent();
                            setResult(Activity.RESULT_CANCELED, result);
                            finish();
                        }
                    });

                    builder.show();
                }
            }
        }
    }


    //Comprobamos si la intent tiene una etiqueta
    private void resolveIntent(Intent intent) {
        final String action = intent.getAction();
        // Only tag and tech discovery intents carry a tag; other actions, such as a normal launch,
        // are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            readTagData(currentTag);
        }
    }

    //Se lee el tag y se intenta llegar a los datos
    private void readTagData(Tag tag) {

        byte[] uidQR = tag.getId();
        // Overwritten on success; if a conversion fails, this text is never used because nfcValido
        // stays false.
        String restoTarjetaTemporal = getString(R.string.nfc_error);
        String numTarjetaQR = "";
        boolean nfcValido = false;

        // If either conversion throws, nfcValido stays false, numTarjetaQR stays empty and the
        // card type check below still runs.
        try
        {
            restoTarjetaTemporal = TarjetaSkidata.bytesToHex(uidQR);

            //Si ha ido bien, es una tarjeta de esas y transponemos
            restoTarjetaTemporal = TarjetaSkidata.trasponer(restoTarjetaTemporal);

            nfcValido = true;
        }
        catch(Exception ex)
        {
            Log.i(TAG, "Error");

        }

        if (nfcValido){
            // The hex string is parsed in base 16, printed in decimal and left-justified to 20
            // characters with trailing spaces; a longer number is not cut. For example, hex 1F
            // becomes 31 followed by 18 spaces.
            numTarjetaQR = String.format ("%1$-20s", new java.math.BigInteger(restoTarjetaTemporal ,16).toString());
        }

        //E0 16
        if (uidQR.length == 8 && uidQR[7] == -32 && uidQR[6] == 22){

            // Set only by a matching Get System Information reply; it decides between returning a
            // number and showing the not-valid text.
            boolean isValid = false;


            // Prefix put before the number; it becomes 01 only when the card answers as valid, and
            // it is never used while isValid is false.
            String cardLower = "??";

            // Comando ISO 15693 direccionado con el UID de la tarjeta
            byte[] systemInfoCommand = new byte[10];
            systemInfoCommand[0] = (byte) 0x22; // Flags
            systemInfoCommand[1] = (byte) 0x2B; // Get System Information
            systemInfoCommand[2] = 0x00;
            systemInfoCommand[3] = 0x00;
            systemInfoCommand[4] = 0x00;
            systemInfoCommand[5] = 0x00;
            systemInfoCommand[6] = 0x00;
            systemInfoCommand[7] = 0x00;
            systemInfoCommand[8] = 0x00;
            systemInfoCommand[9] = 0x00;

            System.arraycopy(uidQR, 0, systemInfoCommand, 2, 8);

            List<String> techList = Arrays.asList(tag.getTechList());
            // Only the NfcV technology is queried; a tag without it leaves isValid false and ends
            // in the not-valid message.
            for (String tech : techList) {
                if (tech.equals(NfcV.class.getName())) {
                    NfcV nfcV = NfcV.get(tag);

                    // Tags whose id byte 5 is 0x04 skip the query, so isValid stays false for
                    // them.
                    if (uidQR[5] != 0x04)
                    {
                        try {
                            // A failed connect shows an Error toast and abandons this read without
                            // a result, leaving the screen waiting for another tap.
                            nfcV.connect();
                        }
                        catch (Exception exr)
                        {
                            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                            {
                                Toast toast = Toast.makeText(mainApplication, "Error", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(mainApplication, "Error", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            return;
                        }
                        try {
                            //--- performs transceive command using the given byte-array.
                            int transLength = nfcV.getMaxTransceiveLength();
                            byte[] systemInfoResponse = nfcV.transceive(systemInfoCommand);

                            // Only the second reply byte is checked; 0x0F there marks the card
                            // valid, and a reply shorter than two bytes throws into the catch
                            // below.
                            if (systemInfoResponse[1] == 0x0F)
                                isValid = true;

                        } catch (Exception ex) {
                            // A transceive failure only shows a toast; isValid stays false and the
                            // tag is still closed below.
                            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                                Toast toast = Toast.makeText(mainApplication, "Error", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {

                                Toast toast = Toast.makeText(mainApplication, "Error", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }

                        if (isValid)
                            cardLower = "01";

                    }


                    try {
                        // Close runs whether or not the query was attempted; a failure here also
                        // abandons the read.
                        nfcV.close();


                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                            Toast toast = Toast.makeText(mainApplication, "Error", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {

                            Toast toast = Toast.makeText(mainApplication, "Error", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        return;
                    }

                }
            }

            if (isValid) {
                // The prefix plus the padded number gives 22 characters when the decimal part fits
                // in 20. Only that length gets a check digit; otherwise the number is returned as
                // it is, and if the conversion failed it is just 01.
                numTarjetaQR = cardLower + numTarjetaQR;

                if (numTarjetaQR != null && numTarjetaQR.length() == 22){
                    String numcontrol = "";
                    int strlen = numTarjetaQR.length();
                    // Characters at odd indexes are doubled and appended as decimal text, so a 7
                    // adds 14 and contributes two digits, while even indexes are copied unchanged.
                    // For 0123 this gives 0226.
                    for (int i = 0; i < strlen; i++) {
                        if (i % 2 == 1) {
                            int valor = 0;
                            String aux = String.valueOf(numTarjetaQR.charAt(i));
                            valor = Integer.valueOf(aux).intValue();
                            numcontrol = numcontrol + String.valueOf(valor * 2);
                        } else {
                            numcontrol = numcontrol + String.valueOf(numTarjetaQR.charAt(i));
                        }
                    }

                    int sumaDigitos = 0;
                    strlen = numcontrol.length();
                    // Every digit of the expanded string is summed, so 0226 sums to 10.
                    for (int i = 0; i < strlen; i++) {

                        String aux = String.valueOf(numcontrol.charAt(i));
                        sumaDigitos = sumaDigitos + Integer.valueOf(aux).intValue();
                    }
                    // Dígito de control: lo que falta hasta la siguiente decena
                    int digitoControl = ((sumaDigitos / 10 + 1) * 10 - sumaDigitos) % 10;
                    // A sum of 47 gives 50 minus 47, which is 3; a sum of 50 gives 60 minus 50,
                    // which the modulo turns into 0.
                    numTarjetaQR = numTarjetaQR + String.valueOf(digitoControl);
                }

                // The number goes back in the card-number extra that SkipassNuevoActivity reads
                // for request code 1.
                Intent result = new Intent();
                result.putExtra("card-number", numTarjetaQR);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
            else{

                // The activity stays open so the user can tap another card.
                txtMensajeNfc.setText(getString(R.string.nfc_tarjeta_no_valida));
            }
        }
        else{

            // reached when the tag id does not have the expected length and trailing bytes.
            txtMensajeNfc.setText(R.string.scan_forfait_nfc_error_lectura);
        }

    }


}

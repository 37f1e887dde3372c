/*
 * Static helpers shared across the app. It checks connectivity, checks the stored ticket or logs
 * in again through WebService and keeps the result in MainApplication, and opens the error screen.
 * It also provides string and equality helpers, deep copying through Java serialization, HTML
 * parsing across API levels, SHA-256 hex digests with salted URL hashes, the device id, a "coming
 * soon" dialog, currency formatting and email checking. The methods keep no state of their own;
 * only loginAppWS writes shared state, into MainApplication.
 */
package com.peltario.appAstun.funciones;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.ErrorActivity;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaCheckTicket;
import com.peltario.appAstun.webservice.model.RespuestaLogin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Funciones
{
    /**
     * Returns true as soon as any known network reports CONNECTED, and false when none does.
     */
    public static boolean checkConexionInternet(Context context)
    {
        ConnectivityManager conectividadManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //Nueva forma de comprobar las conexiones activas
        {
            for (Network network : conectividadManager.getAllNetworks())
            {
                NetworkInfo networkinfo = conectividadManager.getNetworkInfo(network);
                // Only the CONNECTED state is checked; no server is contacted. A network gone since
                // getAllNetworks has no info and is skipped.
                if (networkinfo != null && networkinfo.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    return true;
                }
            }
        }
        else if(conectividadManager != null) //Forma antigua (depracated)
        {
            NetworkInfo info[] = conectividadManager.getAllNetworkInfo();
            if (info != null)
            {
                for (NetworkInfo networkinfo : info)
                {
                    if (networkinfo.getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reuses the persisted login when its ticket still passes checkTicket; otherwise it logs in
     * with the fixed app credentials. Returns true when a usable login result exists afterwards.
     */
    public static boolean loginAppWS(MainApplication mainApplication)
    {
        final RespuestaLogin.Resultado loginPersistOld = mainApplication.getLoginPersist();

        //Se comprueba el ticket y se actualiza en carrito
        RespuestaLogin.Resultado resultadoLogin = null;



        //Se checkea el ticket para comprobar si esta autentificado y si no lo está hacer login
        if(loginPersistOld != null
                && loginPersistOld.ticket != null && loginPersistOld.tpvId != null && loginPersistOld.usuarioId != null)
        {
            // The cart contact is set from the stored login before the ticket is checked, so it is
            // set even when the ticket has expired.
            MainApplication.carrito.contactoId = loginPersistOld.tpvId;
            // A check that gets no answer counts as an expired ticket, so a fresh login follows.
            RespuestaCheckTicket respuestaCheckTicket = WebService.checkTicket(loginPersistOld.ticket);
            // An error code of "0" is the only answer taken as success.
            boolean sigueLogueado = respuestaCheckTicket != null && respuestaCheckTicket.error.equals("0");

            if(sigueLogueado)
                resultadoLogin = loginPersistOld;
        }


        //Si no hay ticket válido se hace login
        if( resultadoLogin == null )
        {
            RespuestaLogin respuestaLogin = WebService.login("TPVAPP_MOVIL", "CLAVE_PLACEHOLDER", "PIN_PLACEHOLDER");
            // No answer, or any error code other than "0", leaves the stored login untouched and
            // the method returns false.
            if (respuestaLogin != null && respuestaLogin.error.equals("0"))
            {
                resultadoLogin = respuestaLogin.resultado;

                // Persisting the new result lets the next call reuse its ticket instead of logging
                // in again.
                mainApplication.setLoginPersist(resultadoLogin);
            }
        }


        return resultadoLogin != null;
    }

    /**
     * The error message is added only when it is not empty. FLAG_ACTIVITY_CLEAR_TOP brings an
     * existing ErrorActivity forward and closes the activities above it in the task.
     */
    public static void abrirActivityError(Activity rootActivity, String mensajeError)
    {
        Intent intent = new Intent(rootActivity, ErrorActivity.class);
        if (!TextUtils.isEmpty(mensajeError))
            intent.putExtra("mensajeError", mensajeError);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rootActivity.startActivity(intent);
    }

    public static boolean stringNullOrEmpty(String texto)
    {
        // Text made only of whitespace counts as empty.
        return texto == null || texto.trim().isEmpty();
    }

    /**
     * Upper-cases only the first character, so "xyz" becomes "Xyz". Null or blank text is returned
     * as it is.
     */
    public static String stringFirstCase(String texto)
    {
        if(Funciones.stringNullOrEmpty(texto) || texto.length() == 0)
            return texto;
        return texto.substring(0, 1).toUpperCase() + texto.substring(1);
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return stringFirstCase(manufacturer) + " " + model;
    }

    /**
     * Copies by serializing and reading back, so o and everything it references must be
     * Serializable. On any failure the stack trace is printed and null is returned.
     */
    public static <T> T deepClone(T o){
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (T) ois.readObject();
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Null-safe: two nulls are equal, and a null never equals a non-null value.
     */
    public static boolean equals(Object object1, Object object2)
    {
        if(object1 == null)
            return object2 == null;
        return object1.equals(object2);
    }

    public static Spanned fromHtml(String html)
    {
        // The flags overload exists from API 24; older devices use the single-argument form.
        if(Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Returns 64 lowercase hex characters. Each byte is padded to two digits, so 0x0a gives "0a",
     * not "a". Any exception, including a null str, is printed and null is returned.
     */
    public static String sha256(String str)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Null is treated as empty, and a fixed salt is appended before hashing.
     */
    private static String getHashUrl(String texto)
    {
        if(texto == null)
            texto = "";
        texto += "SALT_PLACEHOLDER";
        return sha256(texto);
    }
    public static String getHashUrlPaso1(String valor)
    {
        return getHashUrl(valor);
    }
    /**
     * Hashes fecha followed by hash, with nulls treated as empty; swapping the two gives a
     * different digest.
     */
    public static String getHashUrlPaso2(String fecha, String hash)
    {
        if(fecha == null)
            fecha = "";
        if(hash == null)
            hash = "";
        return getHashUrl(fecha + hash);
    }

    public static String getHardwareDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static void mostrarDialogProximamente(Context context)
    {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dlg_proximamente_title)
                .setMessage(R.string.dlg_proximamente_message)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
                {
                    // Empty handler: the button click itself closes the dialog.
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    /**
     * Uses grouping, up to four decimals and the default locale's separators. For example 1234.5
     * gives "1,234.5€" with English separators and "1.234,5€" with Spanish ones.
     */
    public static String formatoMoneda(BigDecimal numero)
    {
        DecimalFormatSymbols separator = DecimalFormatSymbols.getInstance(Locale.getDefault());
        DecimalFormat formato = new DecimalFormat( "#,###.####" , separator );
        return formato.format(numero) + "€";
    }

    /**
     * @param email address to check
     * @return boolean true for valid false for invalid
     */
    public static boolean validarEmail(String email)
    {
        Pattern pattern = Pattern
                .compile("^[a-zA-Z0-9\\._-]+@[a-zA-Z0-9-]{2,}([.][a-zA-Z0-9-]+)*[.][a-zA-Z]{2,}$");
        Matcher mather = pattern.matcher(email);
        if ( mather.matches())
            return true;
        else
            return false;
    }
}

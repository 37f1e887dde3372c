/*
 * Shows a payment page in a WebView and turns its final redirect into an outcome for the app.
 * onCreate loads the "url" extra with the page hidden behind a loading animation. MyWebViewClient
 * reveals the page three seconds after each page finishes, and only then enables back navigation
 * through the shared backPermitido flag. Every navigation passes through shouldOverrideUrlLoading,
 * which matches result pages against the "ventaId" extra. On success pages, RequestTask fetches
 * the same URL off the UI thread, and its onPostExecute, overridden per case, parses the JSON body
 * and then either opens ResultadoPagoActivity or finishes.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.GsonBuilder;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.model.RespuestaPagoFinal;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class WebViewActivity extends AppCompatActivity {

    private MainApplication	mainApplication;
    private String			url;
    private int             ventaId;
    private Pie 			mPie;
    private Toolbar 		mToolbar;
    private WebView         webView;
    /**
     * Holds the last body delivered to a RequestTask callback; it is null when that request failed
     * or did not answer 200.
     */
    private        String contenido = "";
    /**
     * Stays false until the first page has been revealed, so the user cannot leave while the
     * loading animation covers the page.
     */
    private boolean 		backPermitido;
    private GifImageView	cargando;
    private TextView		txtCargando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_web_view);

        backPermitido = false;

        mainApplication = (MainApplication)this.getApplication();

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);
        mToolbar.setBtnAtrasVisibility(View.INVISIBLE);

        url = getIntent().getStringExtra("url");
        // Falls back to -1 when the extra is missing. The value is built into the result-page
        // patterns: ventaId 42 makes "/appFinalizadoOk.aspx?o=42" the success pattern.
        ventaId = getIntent().getIntExtra("ventaId", -1);

        webView = (WebView) findViewById(R.id.web_view);
        cargando = (GifImageView) findViewById(R.id.webview_cargando);
        txtCargando = (TextView) findViewById(R.id.txt_cargando);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);

        // The WebView stays GONE while the animation and its text show; the runnable posted from
        // MyWebViewClient.onPageFinished swaps them.
        webView.setVisibility(View.GONE);
        cargando.setVisibility(View.VISIBLE);
        txtCargando.setVisibility(View.VISIBLE);

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed until that delayed runnable sets backPermitido, so the
        // Toolbar back button and the system back key become usable together.
        if(backPermitido) {
            super.onBackPressed();
        }
    }

    /**
     * Performs a GET of its first argument in the background and hands the body, or null, to
     * onPostExecute on the UI thread. The base onPostExecute does nothing, so each caller
     * subclasses it anonymously to consume the result.
     */
    class RequestTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... uri) {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            // Set the default socket timeout (SO_TIMEOUT)
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(uri[0]);
            HttpResponse response;
            try {
                response = httpclient.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than exactly 200, such as 404 or 500, yields null, and the
                // callers treat that the same as a network exception.
                if(statusCode != 200){
                    Log.w("MyApp", "Download Error: " + statusCode + "| for URL: " + uri[0]);
                    return null;
                }
                StringBuilder builder = new StringBuilder();
                HttpEntity entity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line;
                // readLine strips line terminators, so the lines are joined without newlines
                // before being returned as one string.
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
                return builder.toString();
            } catch (Exception e) {
                Log.w("MyApp", "Download Exception : " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    private class MyWebViewClient extends WebViewClient	{

        @Override
        public void onPageFinished(WebView view, String url) {
            // The pause runs on its own thread so the UI thread is not blocked for three seconds.
            // The view changes are posted back with runOnUiThread because views may only be
            // touched on the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // If the sleep is interrupted, the stack trace is printed and the page is
                        // revealed at once.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // hide the loading indicator and show the page
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cargando.setVisibility(View.GONE);
                            txtCargando.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                            // Each finished page starts its own thread, so later pages simply
                            // repeat this same state change.
                            backPermitido = true;
                            mToolbar.setBtnAtrasVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is loaded here, and the method always returns true, so every navigation,
            // result pages included, is loaded by this call before the checks below inspect it.
            view.loadUrl(url);
            Log.wtf("prueba","url: " + url);

            // The "?o=" forms are matched with contains and the bare paths with endsWith, so a URL
            // with the sale query can only reach the first two branches. With ventaId 42,
            // ".../appFinalizadoOk.aspx?o=42" takes the second branch, while
            // ".../appFinalizadoOk.aspx" takes the fourth.
            if(url.contains("/appFinalizadoError.aspx?o=" + ventaId)) {
                Toast toast = Toast.makeText(mainApplication, getString(R.string.error_pago), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // On a failed payment no request is made: the toast shows and the activity closes.
                finish();
            } else if(url.contains("/appFinalizadoOk.aspx?o=" + ventaId)) {
                Toast toast = Toast.makeText(mainApplication, getString(R.string.pago_exitoso), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // The result URL is requested again through RequestTask, and its body is parsed
                // in onPostExecute, so the UI thread does not wait for it.
                new RequestTask() {
                    @Override
                    protected void onPostExecute(String result) {
                        contenido = result;
                        JSONObject json = null;

                        try {
                            // JSONObject serves as a check that the body is a JSON object. A JSON
                            // array or plain text throws, which is caught and leaves json null.
                            json = contenido == null ? null : new JSONObject(contenido);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // No body, or one that is not JSON: the generic error, and back to the
                        // payment methods.
                        if (json == null) {
                            Toast toastError = Toast.makeText(mainApplication, getString(R.string.error_generico), Toast.LENGTH_SHORT);
                            toastError.setGravity(Gravity.CENTER, 0, 0);
                            toastError.show();
                            finish();
                            return;
                        }

                        // Gson parses the text again into the model, and the date format applies
                        // to its Date fields. The extras below read rpf.resultado.pago, so the
                        // response must contain that nested object.
                        RespuestaPagoFinal rpf = new GsonBuilder().setDateFormat("dd/MM/yyyy").create().fromJson(json.toString(), RespuestaPagoFinal.class);

                        Intent irResultadoPago = new Intent(WebViewActivity.this, ResultadoPagoActivity.class);
                        irResultadoPago.putExtra("ventaId", rpf.resultado.pago.ventaId);
                        irResultadoPago.putExtra("fecha", rpf.resultado.pago.fecha);
                        // The amount travels as its toString text rather than as a number.
                        irResultadoPago.putExtra("importe", rpf.resultado.pago.importe.toString());
                        irResultadoPago.putExtra("numeroOperacion", rpf.resultado.pago.numeroOperacion);
                        irResultadoPago.putExtra("localizador", rpf.resultado.pago.localizador);
                        // In this branch the activity is not finished, so it stays on the back
                        // stack behind ResultadoPagoActivity.
                        startActivity(irResultadoPago);
                    }
                }.execute(url);
            } else if(url.endsWith("/appFinalizadoError.aspx")) {
                Toast toast = Toast.makeText(mainApplication, getString(R.string.error_pago), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            } else if(url.endsWith("/appFinalizadoOk.aspx")) {
                // For the bare success path no toast is shown up front; the fetched body decides
                // what the user sees.
                new RequestTask() {
                    @Override
                    protected void onPostExecute(String result) {
                        contenido = result;
                        JSONObject json = null;

                        try {
                            json = contenido == null ? null : new JSONObject(contenido);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (json == null) {
                            Toast toastError = Toast.makeText(mainApplication, getString(R.string.error_generico), Toast.LENGTH_SHORT);
                            toastError.setGravity(Gravity.CENTER, 0, 0);
                            toastError.show();
                            finish();
                            return;
                        }

                        RespuestaPagoFinal rpf = new GsonBuilder().setDateFormat("dd/MM/yyyy").create().fromJson(json.toString(), RespuestaPagoFinal.class);

                        // Any error code other than "0" shows mensajeError as a toast. The
                        // activity finishes in every case, returning to the previous screen.
                        if(!rpf.error.equals("0")) {
                            Toast toast = Toast.makeText(mainApplication, rpf.mensajeError, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        finish();
                    }
                }.execute(url);
            }

            return true; //Indicates WebView to NOT load the url;
        }
    }
}

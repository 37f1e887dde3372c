// Stand-in for the JSON-RPC client library the app was built with (no registry serves it): only what WebService calls.
// A JSON-RPC call over HTTP POST: sends {"id", "method", "params"} with named params and returns the answer's
// "result"; a transport failure, an unreadable answer or a non-null "error" throws JSONRPCException.
package org.alexd.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONRPCClient {

    private static final AtomicInteger ID = new AtomicInteger();

    private final String uri;
    private int connectionTimeout = 15000;
    private int soTimeout = 15000;

    private JSONRPCClient(String uri) {
        this.uri = uri;
    }

    /**
     * The version argument is ignored in this stub, so no "jsonrpc" member is ever sent. The
     * library's VERSION_2 client adds "jsonrpc": "2.0" to each request.
     */
    public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
        return new JSONRPCClient(uri);
    }

    public void setConnectionTimeout(int milisegundos) {
        connectionTimeout = milisegundos;
    }

    public void setSoTimeout(int milisegundos) {
        soTimeout = milisegundos;
    }

    public JSONObject callJSONObject(String method, JSONObject params) throws JSONRPCException {
        Object resultado = call(method, params);
        if (!(resultado instanceof JSONObject)) {
            throw new JSONRPCException("La respuesta de " + method + " no es un objeto");
        }
        return (JSONObject) resultado;
    }

    private Object call(String method, JSONObject params) throws JSONRPCException {
        HttpURLConnection conexion = null;
        try {
            JSONObject peticion = new JSONObject();
            peticion.put("id", ID.incrementAndGet());
            peticion.put("method", method);
            peticion.put("params", params);

            conexion = (HttpURLConnection) new URL(uri).openConnection();
            conexion.setConnectTimeout(connectionTimeout);
            conexion.setReadTimeout(soTimeout);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(peticion.toString().getBytes(StandardCharsets.UTF_8));
            }
            int codigo = conexion.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new JSONRPCException("HTTP " + codigo + " en " + method);
            }
            ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
            try (InputStream entrada = conexion.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = entrada.read(buffer)) != -1; ) {
                    cuerpo.write(buffer, 0, n);
                }
            }
            JSONObject respuesta = new JSONObject(new String(cuerpo.toByteArray(), StandardCharsets.UTF_8));
            if (respuesta.has("error") && !respuesta.isNull("error")) {
                throw new JSONRPCException(respuesta.get("error").toString());
            }
            return respuesta.get("result");
        } catch (java.io.IOException | JSONException e) {
            throw new JSONRPCException("Error en la llamada " + method + ": " + e.getMessage(), e);
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }
}
